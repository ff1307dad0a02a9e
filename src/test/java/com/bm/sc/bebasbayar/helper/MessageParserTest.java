/*
 * Feeds MessageParser's catalogue helpers short strings in the formats they read and checks the
 * maps they build. Most formats split records on # or | and fields on ;, :, = or /. The JSON-based
 * pulsa catalogue is written by formatProduk and read back by parseProduk, so its test is a round
 * trip.
 */
package com.bm.sc.bebasbayar.helper;

import com.bm.sc.util.format.Mapper;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The catalogue strings stored at login (DataSession bank, province, city, payment, ...).
 */
public class MessageParserTest {

    @Test
    public void regionsAreReadFromHashSeparatedRecords() {
        // Each # record is id;name and is keyed by id, which gives two provinces.
        HashMap<String, String> provinces = MessageParser.getProvinces("11;Aceh#32;Jawa Barat");
        assertEquals("Jawa Barat", provinces.get("32"));
        assertEquals(2, provinces.size());

        // City records are province;city;name, and getCities keeps those whose first field
        // matches, so province 32 keeps two of the three.
        String cities = "32;3273;Kota Bandung#32;3204;Kab. Bandung#31;3171;Jakarta Selatan";
        HashMap<String, String> west = MessageParser.getCities(cities, "32");
        assertEquals(2, west.size());
        assertEquals("Kab. Bandung", west.get("3204"));
        // The name matches even with a parenthesised suffix, and the province id comes back as an
        // int, 31 here; an unknown city gives 0.
        assertEquals(31, MessageParser.getProvinceByCity(cities, "Jakarta Selatan (Kota)"));
        assertEquals(0, MessageParser.getProvinceByCity(cities, "Surabaya"));
    }

    @Test
    public void productsAndBanksPairKeysWithValuesByPosition() {
        // Codes sit before the | and names after it, both grouped by the prefix before the colon.
        // Entries separated by ; pair up by position, so the second code, PLNPASC, takes the
        // second name.
        HashMap<String, HashMap<String, String>> payment =
                MessageParser.parseProduk("PLN:PLNPRA;PLNPASC#PDAM:PDAMBDG|PLN:PLN Prabayar;PLN Pascabayar#PDAM:PDAM Bandung");
        assertEquals("PLN Pascabayar", payment.get("PLN").get("PLNPASC"));
        assertEquals("PDAM Bandung", payment.get("PDAM").get("PDAMBDG"));

        // Codes and names pair the same way, but the result is one flat map with no group prefix.
        HashMap<String, String> banks = MessageParser.parseBank("X:BCA;BNI|X:Bank BCA;Bank BNI");
        assertEquals("Bank BNI", banks.get("BNI"));

        // A label with only its text gets colour white, background red and size 12; p2 sets its
        // own text, colour, background and size, in that order.
        HashMap<String, HashMap<String, String>> labels = MessageParser.parseThumbnailLabel("p1:NEW|p2:PROMO:black:yellow:10");
        assertEquals(Arrays.asList("NEW", "white", "red", "12"), Arrays.asList(
                labels.get("p1").get("l"), labels.get("p1").get("c"), labels.get("p1").get("bg"), labels.get("p1").get("s")));
        assertEquals("yellow", labels.get("p2").get("bg"));
    }

    @Test
    public void airlineAndRouteConfigs() {
        // Entries are code=flag=x=name, and a 0 flag leaves the airline out of the map.
        HashMap<String, String> airlines = MessageParser.parseMaskapai("GA=1=x=Garuda|JT=0=x=Lion");
        assertEquals("Garuda", airlines.get("GA"));
        assertTrue(!airlines.containsKey("JT"));
        // The three flags 1, 0, 1 come back after a leading false, four booleans in all.
        ArrayList<Boolean> config = MessageParser.parseMaskapaiConfig("GA=1=0=1").get("GA");
        assertEquals(Arrays.asList(false, true, false, true), config);

        // Routes are code/name pairs split on ;.
        assertEquals("Jakarta", MessageParser.parsePesawatRoute("CGK/Jakarta;DPS/Denpasar;/x").get("CGK"));
        // Each region holds a JSON array of stations; the title string next to them adds no entry.
        HashMap<String, String> stations = MessageParser.parseKeretaRoute(
                "{\"title\":\"x\",\"Jawa\":[{\"city_code\":\"BD\",\"city_name\":\"Bandung\"}]}");
        assertEquals("Bandung", stations.get("BD"));
    }

    @Test
    public void pulsaCatalogueIsGroupedByProviderAndReadBack() {
        HashMap<String, Object> data = Mapper.jsonToMap("{\"0\":{\"provider\":\"TELKOMSEL\",\"products\":"
                + "[{\"idproduk\":\"S10\",\"nominal\":\"10000\"},{\"idproduk\":\"S20\",\"nominal\":\"20000\"}]},"
                + "\"1\":{\"provider\":\"\",\"products\":[]}}");

        // formatProduk drops the entry with an empty provider, so only one provider survives the
        // round trip.
        String stored = MessageParser.PulsaGame.formatProduk(data);
        HashMap<String, HashMap<String, HashMap<String, String>>> parsed = MessageParser.PulsaGame.parseProduk(stored);

        assertEquals(1, parsed.size());
        assertEquals("20000", parsed.get("TELKOMSEL").get("S20").get("nominal"));
        // Text that is not JSON parses to an empty map rather than throwing.
        assertTrue(MessageParser.PulsaGame.parseProduk("not json").isEmpty());
    }

    @Test
    public void receiptLinesBecomeHtml() {
        // An asterisk becomes a line break and a space becomes a non-breaking space inside tt, so
        // HTML does not collapse runs of spaces.
        assertEquals("<tt>A&nbsp;B<br/>C</tt>", MessageParser.formatStruk("A B*C"));
        // Each key:value line becomes a table row of key, colon and value, with the spaces in the
        // value made non-breaking.
        String html = MessageParser.formatStrukHtml("NAMA:Budi*TOTAL:Rp 5.000");
        assertTrue(html.contains("<td>NAMA</td><td>:</td><td>Budi</td>"));
        assertTrue(html.contains("<td>TOTAL</td><td>:</td><td>Rp&nbsp;5.000</td>"));
    }
}
