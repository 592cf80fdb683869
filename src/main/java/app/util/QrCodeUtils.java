package app.util;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * The app's QR helper: encodes a text as a QR code with zxing. The caller passes each byte of its
 * UTF-8 text as one char, which zxing's default byte mode (ISO-8859-1) writes back as those bytes.
 */
public final class QrCodeUtils {
    /** Side of the square matrix in pixels; the quiet zone is included and modules are scaled up. */
    private static final int QR_SIZE = 512;

    public static BitMatrix encodeQrCode(String text) throws WriterException {
        return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE);
    }
}
