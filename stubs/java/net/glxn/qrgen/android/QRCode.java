// Stand-in for the Android part of QRGen, which no registry serves. It builds on the served
// net.glxn.qrgen:core (size, hints and the zxing writer) and paints zxing's BitMatrix into a
// Bitmap.
package net.glxn.qrgen.android;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import net.glxn.qrgen.core.AbstractQRCode;
import net.glxn.qrgen.core.exception.QRGenerationException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class QRCode extends AbstractQRCode {

    private final String text;

    private QRCode(String text) {
        this.text = text;
        qrWriter = new QRCodeWriter();
    }

    public static QRCode from(String text) {
        return new QRCode(text);
    }

    public Bitmap bitmap() {
        BitMatrix matrix;
        try {
            matrix = createMatrix(text);
        } catch (WriterException e) {
            throw new QRGenerationException("Failed to create QR code bitmap", e);
        }
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    // The three members below are abstract in AbstractQRCode; the app itself only calls bitmap().
    @Override
    protected void writeToStream(OutputStream stream) throws IOException, WriterException {
        bitmap().compress(Bitmap.CompressFormat.PNG, 100, stream);
    }

    @Override
    public File file() {
        return file("QRCode");
    }

    @Override
    public File file(String name) {
        try {
            File file = createTempFile(name);
            FileOutputStream out = new FileOutputStream(file);
            writeTo(out);
            out.close();
            return file;
        } catch (IOException e) {
            throw new QRGenerationException("Failed to create QR code file", e);
        }
    }
}
