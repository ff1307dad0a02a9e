package com.bm.sc.bebasbayar.setting;

/**
 * ESC/POS commands sent to the receipt printer.
 */
public class PrinterCommands {
    /** LF: print the buffer and feed one line. */
    public static final byte[] FEED_LINE = {0x0A};
    /** ESC a 0: left-justify what follows. */
    public static final byte[] ESC_ALIGN_LEFT = {0x1B, 0x61, 0x00};
    /** ESC ! 1: the small font (font B). */
    public static final byte[] SELECT_FONT_SMALL = {0x1B, 0x21, 0x01};
}
