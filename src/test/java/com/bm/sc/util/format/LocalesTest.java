/*
 * Checks how Locales formats rupiah from strings and from numbers, and checks its smaller text
 * helpers.
 */
package com.bm.sc.util.format;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class LocalesTest {

    @Test
    public void moneyReadsEveryStoredBalanceShape() {
        // login stores String.valueOf(double), the quick news "1250000", some replies the grouped form
        assertEquals("Rp 150.000", Locales.money("150000.0"));
        assertEquals("Rp 1.250.000", Locales.money("1250000"));
        assertEquals("Rp 1.250.000", Locales.money("1.250.000,00"));
        assertEquals("Rp 1.250", Locales.money("Rp 1.250"));
        assertEquals("Rp 0", Locales.money(""));
        assertEquals("-", Locales.money("-"));
    }

    @Test
    public void moneyGroupsWithDotsAndKeepsFractions() {
        assertEquals("Rp 1.250.000", Locales.money(1250000d));
        assertEquals("Rp 12,75", Locales.money(12.75));
        assertEquals("Rp -5.000", Locales.money(-5000));
        // NominalEditText and the quantity fields use an empty prefix
        assertEquals("50.000", Locales.money(50000, ""));
        assertEquals("1.500", Locales.money(1500d, "#,###,###", ""));
        assertEquals("1.250", Locales.number_format(1250));

        // PesawatFormActivity/InvoiceViewFragment split the text without spaces at the last "."
        String price = Locales.money("1250000").replaceAll("\\s", "");
        assertEquals("Rp", price.substring(0, 2));
        assertEquals("1.250", price.substring(2, price.lastIndexOf(".")));
        assertEquals(".000", price.substring(price.lastIndexOf(".")));
    }

    @Test
    public void textFormats() {
        assertEquals("1234-5678-9012-3", Locales.formatCreditCard("1234567890123", "-"));
        assertEquals("Go Pay Saldo", Locales.UcWords("go pay saldo"));
        assertEquals("Samsung", Locales.capitalize("samsung"));
        // With true the unit is 1000, so 1500 gives 1.5 kB. With false the unit is 1024 with
        // binary prefixes, so 2097152 gives 2.0 MiB. Values below one unit print as whole bytes.
        assertEquals("1.5 kB", Locales.humanReadableByteCount(1500, true));
        assertEquals("2.0 MiB", Locales.humanReadableByteCount(2 * 1024 * 1024, false));
        assertEquals("999 B", Locales.humanReadableByteCount(999, true));
        // the reward badge strips the unit
        assertEquals("1.5k", Locales.humanReadableByteCount(1500, true).replaceAll("[B\\s]", ""));
    }
}
