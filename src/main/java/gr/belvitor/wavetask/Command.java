package gr.belvitor.wavetask;

/**
 * ESC/POS command bytes for the receipt printer. ESC_Align is shared: callers set its last byte
 * (0x00 left, 0x01 centre, 0x02 right) in place before sending it.
 */
public class Command {

    // ESC @: reset the printer
    public static byte[] ESC_Init = new byte[]{0x1B, 0x40};

    // line feed
    public static byte[] LF = new byte[]{0x0A};

    // ESC a n: justification
    public static byte[] ESC_Align = new byte[]{0x1B, 0x61, 0x00};

    // GS V 66 0: feed to the cutter and cut (printers without a cutter just feed)
    public static byte[] EOF = new byte[]{0x1D, 0x56, 0x42, 0x00};
}
