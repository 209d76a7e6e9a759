package gr.belvitor.wavetask;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Builds ESC/POS barcode commands. Empty or over-long content gives an empty array, never null,
 * so callers can always write the result.
 */
public class PrinterCommand {

    /**
     * One-dimensional barcode in the GS k m n form. barcodeType 73 is CODE128, for which the
     * content is sent in code set B ("{B" prefix); characters outside ASCII become '?'. width is the module width (GS w), height the
     * bar height in dots (GS h), hriFont the font of the printed text (GS f) and hriPosition where
     * that text goes (GS H: 0 none, 1 above, 2 below, 3 both).
     */
    public static byte[] getCodeBarCommand(String content, int barcodeType, int width, int height,
                                           int hriFont, int hriPosition) {
        if (content == null || content.isEmpty()) return new byte[0];
        byte[] data = ((barcodeType == 73 ? "{B" : "") + content).getBytes(StandardCharsets.US_ASCII);
        if (data.length > 255) return new byte[0];
        ByteArrayOutputStream cmd = new ByteArrayOutputStream();
        cmd.write(0x1D); cmd.write(0x77); cmd.write(width);
        cmd.write(0x1D); cmd.write(0x68); cmd.write(height);
        cmd.write(0x1D); cmd.write(0x66); cmd.write(hriFont);
        cmd.write(0x1D); cmd.write(0x48); cmd.write(hriPosition);
        cmd.write(0x1D); cmd.write(0x6B); cmd.write(barcodeType); cmd.write(data.length);
        cmd.write(data, 0, data.length);
        return cmd.toByteArray();
    }

    /**
     * QR code (model 2) of the UTF-8 content through GS ( k: module size, error correction level
     * (0 L, 1 M, 2 Q, 3 H), store, print. The printer sizes the symbol itself, so version is not
     * sent.
     */
    public static byte[] getBarCommand(String content, int version, int errorLevel, int moduleSize) {
        if (content == null || content.isEmpty()) return new byte[0];
        byte[] data = content.getBytes(StandardCharsets.UTF_8);
        int storeLen = data.length + 3;
        if (storeLen > 0xFFFF) return new byte[0];
        int level = (errorLevel < 0 || errorLevel > 3) ? 0 : errorLevel;
        ByteArrayOutputStream cmd = new ByteArrayOutputStream();
        // model 2
        cmd.write(new byte[]{0x1D, 0x28, 0x6B, 0x04, 0x00, 0x31, 0x41, 0x32, 0x00}, 0, 9);
        // module size
        cmd.write(new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, (byte) moduleSize}, 0, 8);
        // error correction level, 48 + level
        cmd.write(new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, (byte) (48 + level)}, 0, 8);
        // store the data
        cmd.write(new byte[]{0x1D, 0x28, 0x6B, (byte) (storeLen & 0xFF), (byte) (storeLen >> 8), 0x31, 0x50, 0x30}, 0, 8);
        cmd.write(data, 0, data.length);
        // print the stored symbol
        cmd.write(new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30}, 0, 8);
        return cmd.toByteArray();
    }
}
