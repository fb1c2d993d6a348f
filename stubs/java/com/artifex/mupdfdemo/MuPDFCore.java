// Small working replacement for the MuPDF viewer's MuPDFCore, handing on to Apache PDFBox: opens a
// PDF from a path or from bytes, tells whether it needs a password and takes one, gives page
// count and sizes (in points), and draws a patch of a page, scaled to a given page size, into an
// android.graphics.Bitmap's pixels.
package com.artifex.mupdfdemo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class MuPDFCore {

    /** Handed to a drawing; drawing here runs to its end at once, so there is nothing to abort. */
    public class Cookie {
    }

    private final byte[] data;
    private PDDocument document;

    public MuPDFCore(Context context, String filename) throws Exception {
        this(context, Files.readAllBytes(new File(filename).toPath()), null);
    }

    public MuPDFCore(Context context, byte[] buffer, String magic) throws Exception {
        data = buffer;
        try {
            document = PDDocument.load(buffer);
        } catch (InvalidPasswordException e) {
            document = null;
        }
    }

    public boolean needsPassword() {
        return document == null;
    }

    public boolean authenticatePassword(String password) {
        if (document != null) {
            return true;
        }
        try {
            document = PDDocument.load(data, password);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public int countPages() {
        return document == null ? 0 : document.getNumberOfPages();
    }

    /** The page's size in points, as shown (turned by its rotation). */
    public PointF getPageSize(int page) {
        PDPage p = document.getPage(page);
        PDRectangle box = p.getCropBox();
        boolean turned = p.getRotation() % 180 != 0;
        return new PointF(turned ? box.getHeight() : box.getWidth(), turned ? box.getWidth() : box.getHeight());
    }

    /**
     * Renders the page scaled to pageW x pageH and copies the patch at (patchX, patchY) of size
     * patchW x patchH into the bitmap's top left corner.
     */
    public synchronized void drawPage(Bitmap bm, int page, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH, Cookie cookie) {
        int w = Math.min(patchW, bm.getWidth());
        int h = Math.min(patchH, bm.getHeight());
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            PointF size = getPageSize(page);
            g.setBackground(Color.WHITE);
            g.clearRect(0, 0, w, h);
            g.translate(-patchX, -patchY);
            new PDFRenderer(document).renderPageToGraphics(page, g, pageW / size.x, pageH / size.y);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot draw page " + page, e);
        } finally {
            g.dispose();
        }
        bm.setPixels(image.getRGB(0, 0, w, h, null, 0, w), 0, w, 0, 0, w, h);
    }

    public synchronized void onDestroy() {
        if (document != null) {
            try {
                document.close();
            } catch (IOException e) {
                // nothing more to free
            }
            document = null;
        }
    }
}
