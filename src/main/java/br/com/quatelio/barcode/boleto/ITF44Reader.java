/*
 * Decodes ITF barcodes through zxing's ITFReader while accepting only 44-digit results; the
 * caller's hints are copied and the allowed-length hint is replaced on every call.
 */
package br.com.quatelio.barcode.boleto;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.oned.ITFReader;

import java.util.EnumMap;
import java.util.Map;

/**
 * Leitor do código de barras de boletos: ITF (2 de 5 intercalado) de 44 dígitos. Delega ao
 * ITFReader do zxing com o único tamanho permitido 44.
 */
public class ITF44Reader implements Reader {
    private static final int[] LENGTHS = {44};
    private final ITFReader reader = new ITFReader();

    @Override
    public Result decode(BinaryBitmap image) throws NotFoundException, FormatException {
        return decode(image, null);
    }

    @Override
    public Result decode(BinaryBitmap image, Map<DecodeHintType, ?> hints) throws NotFoundException, FormatException {
        // Copying into a fresh map leaves the caller's hints unchanged, and the put after putAll
        // overrides any ALLOWED_LENGTHS the caller passed.
        Map<DecodeHintType, Object> itfHints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        if (hints != null) {
            itfHints.putAll(hints);
        }
        itfHints.put(DecodeHintType.ALLOWED_LENGTHS, LENGTHS);
        return reader.decode(image, itfHints);
    }

    @Override
    public void reset() {
        // Forwards the reset to the wrapped reader, which holds this object's decoding state.
        reader.reset();
    }
}
