/*
 * Turns the server's delimited text and JSON payloads into maps for regions, products, banks,
 * airlines, routes and labels. Receipts are rendered as HTML. Most parsers split on "#", "|", ";",
 * ":", "=" or "/" and index into the pieces without checking their count, so a malformed record
 * throws ArrayIndexOutOfBoundsException. The comparators sort map keys, and PulsaGame converts
 * product data between maps and JSON.
 */
package com.bm.sc.bebasbayar.helper;

import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.Mapper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageParser {

    /**
     * Records are split on "#" and fields on ";"; field 0 becomes the key and field 1 the value.
     * For example, "11;A#12;B" gives {11=A, 12=B}, and a repeated id keeps its last value.
     */
    public static HashMap<String, String> getProvinces(String pinput) {

        HashMap<String, String> result = new HashMap<>();

        String[] region = pinput.split("#");

        for (String p : region) {
            String[] pf = p.split(";");
            result.put(pf[0], pf[1]);
        }

        return result;

    }

    public static int getProvinceByCity(String pinput, String cityName) {

        int result = 0;

        // Strips any parenthesised part and lowercases the name, so "Kota X (Y)" becomes "kota x".
        cityName = cityName.toLowerCase().replaceAll("\\([\\w\\s]*\\)", "").trim();

        String[] region = pinput.split("#");

        for (String p : region) {
            String[] pf = p.toLowerCase().split(";");

            // The first record whose third field contains the name wins. 0 is returned when none
            // matches, and an empty name matches the first record.
            if (pf[2].trim().contains(cityName)) {
                result = Integer.parseInt(pf[0]);
                break;
            }
        }

        return result;

    }

    /**
     * Keeps only records whose field 0 equals provinsi, ignoring case, and maps field 1 to field
     * 2.
     */
    public static HashMap<String, String> getCities(String pinput, String provinsi) {

        HashMap<String, String> result = new HashMap<>();

        String[] region = pinput.split("#");

        for (String p : region) {
            String[] pf = p.split(";");
            if (pf[0].equalsIgnoreCase(provinsi)) {
                result.put(pf[1], pf[2]);
            }
        }

        return result;

    }

    /**
     * Input is "keys|values", and both sides hold "#" groups aligned by index. For example,
     * "A:x;y|A:1;2" gives {A={x=1, y=2}}. The group name is taken from the keys side only.
     */
    public static HashMap<String, HashMap<String, String>> parseProduk(String input) {

        HashMap<String, HashMap<String, String>> result = new HashMap<>();

        String[] ginput = input.split("\\|");

        String[] ic = ginput[0].split("#");
        String[] vc = ginput[1].split("#");


        for (int n = 0; n < ic.length; n++) {
            String[] cc = ic[n].split(":");
            String[] cv = vc[n].split(":");

            HashMap<String, String> c_obj = null;
            // A repeated group name merges its pairs into the existing inner map instead of
            // replacing it.
            if (result.containsKey(cc[0])) {
                c_obj = result.get(cc[0]);
            } else {
                c_obj = new HashMap<>();
                result.put(cc[0], c_obj);
            }

            String[] k = cc[1].split(";");
            String[] v = cv[1].split(";");

            for (int i = 0; i < k.length; i++) {
                c_obj.put(k[i], v[i]);
            }
        }

        return result;

    }

    /**
     * Get list Bank
     *
     * @param input raw data
     * @return HashMap
     */
    public static HashMap<String, String> parseBank(String input) {

        // Same layout as parseProduk, but only the first "#" group of each side is read.
        HashMap<String, String> result = new HashMap<>();

        String[] ginput = input.split("\\|");

        String[] ic = ginput[0].split("#");
        String[] vc = ginput[1].split("#");

        String[] cc = ic[0].split(":");
        String[] cv = vc[0].split(":");

        String[] k = cc[1].split(";");
        String[] v = cv[1].split(";");

        for (int i = 0; i < k.length; i++) {
            result.put(k[i], v[i]);
        }

        return result;
    }


    public static HashMap<String, HashMap<String, String>> parseThumbnailLabel(String v) {
        HashMap<String, HashMap<String, String>> vr = new HashMap<String, HashMap<String, String>>();

        if (v == null || v.isEmpty()) {
            return vr;
        }

        // Each "|" entry reads id:label:color:background:size. Fields an entry lacks take the
        // defaults given to getIgnoreBound.
        String[] spv = v.split("\\|");
        for (String vp : spv) {

            String[] vpr = vp.split(":");
            HashMap<String, String> vmap = new HashMap<>();
            vmap.put("l", Var.getIgnoreBound(vpr, 1, "HOT"));
            vmap.put("c", Var.getIgnoreBound(vpr, 2, "white"));
            vmap.put("bg", Var.getIgnoreBound(vpr, 3, "red"));
            vmap.put("s", Var.getIgnoreBound(vpr, 4, "12"));
            vr.put(vpr[0], vmap);
        }

        return vr;
    }

    /**
     * Format struk belanja
     *
     * @param structline baris struk
     * @return String formatted
     */
    public static String formatStruk(String structline) {

        // "*" marks a line break. Tabs and spaces become &nbsp; so the columns stay aligned inside
        // <tt>.
        return "<tt>" + structline.replace("*", "<br/>")
                .replace("\t", "&nbsp;")
                .replace("\\s", "&nbsp;")
                .replace(" ", "&nbsp;") + "</tt>";
    }

    /**
     * Format struk belanja ke HTML
     *
     * @param structline baris struk
     * @return String html
     */
    public static String formatStrukHtml(String structline) {

        // Builds a three-column table: a label, a colon, then a value.
        StringBuilder html = new StringBuilder("<table style=\"border: none; font-family: monospace;\">");

        // Double quotes are removed first, and lines break on "*" or a newline.
        for (String sline : structline.replaceAll("\"", "").split("[*\n]")) {

            String[] p = sline.split(":");
            html.append("<tr>");
            // A line counts as "label: value" only when it has a colon and the label is under 20
            // characters. p[1] holds just the text up to the next colon.
            if (p.length > 1 && p[0].length() < 20) {

                p[1] = p[1].replace("\t", "&nbsp;")
                        .replace("\\s", "&nbsp;")
                        .replace(" ", "&nbsp;");

                html.append("<td>");
                html.append(p[0].trim());
                html.append("</td><td>:</td><td>");
                html.append(ltrim(p[1]));
                html.append("</td>");
            } else if (sline.trim().startsWith("--")) {
                html.append("<td colspan=\"2\">&nbsp;</td><td style=\"padding-left: 10px;\">");
                html.append(sline.trim());
                html.append("</td>");
            } else {
                // Any other line spans all three columns.
                html.append("<td colspan=\"3\">");
                html.append(sline.trim());
                html.append("</td>");
            }
            html.append("</tr>");
        }

        html.append("</table>");

        return html.toString();
    }

    /**
     * Trim space di awal
     *
     * @param s original string
     * @return String trimmed
     */
    public static String ltrim(String s) {
        // Advances past leading whitespace, so an all-whitespace string gives "".
        int i = 0;
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
            i++;
        }
        return s.substring(i);
    }

    /**
     * Parse konfigurasi maskapai
     *
     * @param input raw data
     * @return the object
     */
    public static HashMap<String, String> parseMaskapai(String input) {

        HashMap<String, String> result = new HashMap<String, String>();

        String[] ginput = input.split("\\|");

        // Entries are split on "|" and fields on "="; only entries whose field 1 is "1" are kept,
        // mapping field 0 to field 3. For example, "AB=1=0=N" gives AB=N.
        for (String mi : ginput) {
            String[] mik = mi.split("=");
            if (mik[1].equals("1")) {
                result.put(mik[0], mik[3]);
            }
        }

        return result;
    }

    /**
     * Parse konfigurasi maskapai
     *
     * @param input raw data
     * @return the object
     */
    public static HashMap<String, ArrayList<Boolean>> parseMaskapaiConfig(String input) {

        HashMap<String, ArrayList<Boolean>> result = new HashMap<String, ArrayList<Boolean>>();

        String[] ginput = input.split("\\|");

        for (String mi : ginput) {
            String[] mik = mi.split("=");
            ArrayList<Boolean> configItem = new ArrayList<>();
            // Every field becomes one flag, including field 0, which is the key itself. So
            // "AB=1=0" gives AB=[false, true, false], and index i matches field i.
            for (int c = 0; c < mik.length; c++) {
                configItem.add(mik[c].equals("1"));
            }
            result.put(mik[0], configItem);
        }

        return result;
    }

    /**
     * Parse konfigurasi rute maskapai
     *
     * @param json raw data (string)
     * @return the object
     */
    public static HashMap<String, String> parsePesawatRoute(String json) {

        HashMap<String, String> result = new HashMap<String, String>();

        String[] ginput = json.split(";");

        // Entries are "code/name" separated by ";". An entry with either part empty is skipped.
        for (String mi : ginput) {
            String[] mik = mi.split("/");

            if (!mik[0].isEmpty() && !mik[1].isEmpty()) {
                result.put(mik[0], mik[1]);
            }
        }

        return result;
    }

    /**
     * Parse konfigurasi rute KA
     *
     * @param json raw data (string)
     * @return the object
     */
    public static HashMap<String, String> parseKeretaRoute(String json) {

        HashMap<String, String> result = new HashMap<String, String>();

        HashMap<String, Object> data = Mapper.jsonToMap(json);

        // Top-level string values are skipped. Every other value is cast to a list of city maps,
        // and each city adds city_code mapped to city_name, with "" for a missing field.
        for (String key : data.keySet()) {

            if (data.get(key) instanceof String) {
                continue;
            }

            for (HashMap<String, Object> city : (ArrayList<HashMap<String, Object>>) data.get(key)) {
                result.put(Var.toString(city.get("city_code"), ""), Var.toString(city.get("city_name"), ""));
            }
        }

        return result;
    }

    /**
     * Orders keys by their values in base, such as when sorting codes by display name.
     */
    public static class ValueComparator implements Comparator<String> {

        HashMap<String, String> base;

        public ValueComparator(HashMap<String, String> base) {
            this.base = base;
        }


        @Override
        public int compare(String arg0, String arg1) {
            return base.get(arg0).compareTo(base.get(arg1));
        }

    }

    /**
     * Compares the keys themselves in natural order; base is stored but never read.
     */
    public static class IndexComparator implements Comparator<String> {

        HashMap<String, String> base;

        public IndexComparator(HashMap<String, String> base) {
            this.base = base;
        }


        @Override
        public int compare(String arg0, String arg1) {
            return arg0.compareTo(arg1);
        }

    }

    /**
     * Parsing input HP, Game dan listrik
     */
    public static final class PulsaGame {

        /**
         * Ubah produk listrik ke JSON
         *
         * @param produk map produk
         * @return string produk dalam json
         */
        public static String formatProduk(HashMap<String, Object> produk) {
            // Regroups each entry that has a non-empty provider by provider, with products keyed
            // by idproduk. A later entry with the same provider replaces an earlier one, and the
            // result is serialised as JSON.
            HashMap<String, Object> preProcess = new HashMap<>();

            for (String pk : produk.keySet()) {
                HashMap<String, Object> prodata = (HashMap<String, Object>) produk.get(pk);
                String provider = Var.toString(prodata.get("provider"), "");
                if (!provider.isEmpty()) {
                    ArrayList<HashMap<String, Object>> prod = (ArrayList<HashMap<String, Object>>) prodata.get("products");

                    HashMap<Object, Object> d_obj = new HashMap<>();

                    for (HashMap<String, Object> prd : prod) {
                        d_obj.put(prd.get("idproduk"), prd);
                    }

                    preProcess.put(provider, d_obj);
                }
            }

            return Mapper.mapToJSON(preProcess).toString();
        }

        /**
         * Parse produk pulsa/game
         *
         * @param json data produk
         * @return product series
         */
        public static HashMap<String, HashMap<String, HashMap<String, String>>> parseProduk(String json) {
            HashMap<String, HashMap<String, HashMap<String, String>>> result = new HashMap<>();

            HashMap<String, Object> produk = null;

            // Malformed JSON yields an empty map instead of an exception.
            try {
                produk = Mapper.jsonToMap(new JSONObject(json));
            } catch (JSONException je) {
                produk = new HashMap<>();
            }

            for (String pk : produk.keySet()) {

                // Only values that are maps are kept; their inner shape is cast without being
                // checked.
                if (!(produk.get(pk) instanceof HashMap<?, ?>)) {
                    continue;
                }

                result.put(pk, (HashMap<String, HashMap<String, String>>) produk.get(pk));

            }

            return result;
        }

    }

}
