package br.com.quatelio.cv.color.yuv;

import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;

/**
 * Reflected class of the RenderScript YUV_420_888 decoder, in the shape llvm-rs-cc generates,
 * loading the bitcode held by {@link Yuv420888DecoderBitCode}. Exports the global
 * {@code rs_allocation yuvInput} and the kernel {@code uchar4 yuv2rgbFrames(uint32_t x, uint32_t y)}.
 */
public class ScriptC_Yuv420888Decoder extends ScriptC {
    private static final String __rs_resource_name = "yuv420888decoder";

    public ScriptC_Yuv420888Decoder(RenderScript rs) {
        super(rs, __rs_resource_name, Yuv420888DecoderBitCode.getBitCode32(), Yuv420888DecoderBitCode.getBitCode64());
        __U8_4 = Element.U8_4(rs);
    }

    private Element __U8_4;

    private final static int mExportVarIdx_yuvInput = 0;
    private Allocation mExportVar_yuvInput;

    public synchronized void set_yuvInput(Allocation v) {
        setVar(mExportVarIdx_yuvInput, v);
        mExportVar_yuvInput = v;
    }

    private final static int mExportForEachIdx_yuv2rgbFrames = 1;

    public void forEach_yuv2rgbFrames(Allocation aout) {
        forEach_yuv2rgbFrames(aout, null);
    }

    public void forEach_yuv2rgbFrames(Allocation aout, Script.LaunchOptions sc) {
        if (!aout.getType().getElement().isCompatible(__U8_4)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        forEach(mExportForEachIdx_yuv2rgbFrames, (Allocation) null, aout, null, sc);
    }
}
