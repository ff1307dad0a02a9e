package com.bm.sc.util.format;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Indonesian number and text formats: "." groups thousands and "," starts the fraction, so
 * money(1250000) gives "Rp 1.250.000" and money(12.75) gives "Rp 12,75".
 */
public class Locales {

    private static final String MONEY_PREFIX = "Rp ";
    private static final String MONEY_PATTERN = "#,##0.##";

    public static String money(double value) {
        return money(value, MONEY_PATTERN, MONEY_PREFIX);
    }

    public static String money(double value, String prefix) {
        return money(value, MONEY_PATTERN, prefix);
    }

    public static String money(double value, String pattern, String prefix) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        symbols.setGroupingSeparator('.');
        symbols.setDecimalSeparator(',');
        return prefix + new DecimalFormat(pattern, symbols).format(value);
    }

    /**
     * Reads the amounts the app stores as text: "150000.0", "1250000", "-5000" and the grouped
     * form "1.250.000,00" (an optional "Rp" in front is dropped). An empty text gives "Rp 0";
     * any other text that is not a number is returned as it is.
     */
    public static String money(String value) {
        if (value == null) return money(0);
        String v = value.trim().replaceFirst("^(?i)rp\\.?\\s*", "");
        if (v.isEmpty()) return money(0);
        // a "," or "." before groups of exactly three digits ("1.250", "1.250.000") marks the
        // grouped form; Java's own text ("150000.0") never has that shape
        if (v.contains(",") || v.matches("-?\\d{1,3}(\\.\\d{3})+")) {
            v = v.replace(".", "").replace(',', '.');
        }
        try {
            return money(Double.parseDouble(v));
        } catch (NumberFormatException e) {
            return value;
        }
    }

    /** Whole number with "." grouping, e.g. 1250 gives "1.250". */
    public static String number_format(int value) {
        return money(value, "#,##0", "");
    }

    /** Upper-cases the first letter of the text; the rest is kept. */
    public static String capitalize(String text) {
        if (text == null || text.isEmpty()) return text;
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    /** Upper-cases the first letter of every word, e.g. "go pay" gives "Go Pay". */
    public static String UcWords(String text) {
        if (text == null) return null;
        StringBuilder sb = new StringBuilder(text.length());
        boolean start = true;
        for (char c : text.toCharArray()) {
            sb.append(start ? Character.toUpperCase(c) : c);
            start = Character.isWhitespace(c);
        }
        return sb.toString();
    }

    /** Groups the text in blocks of four, e.g. ("12345678901", "-") gives "1234-5678-901". */
    public static String formatCreditCard(String text, String separator) {
        if (text == null) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            if (i > 0 && i % 4 == 0) sb.append(separator);
            sb.append(text.charAt(i));
        }
        return sb.toString();
    }

    /**
     * Size with a unit, e.g. 1500 gives "1.5 kB" (si, steps of 1000) or "1.5 KiB" (steps of
     * 1024); below one step it is "999 B".
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int step = si ? 1000 : 1024;
        if (bytes < step) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(step));
        String unit = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(step, exp), unit);
    }
}
