/*
 * Covers Mapper's conversions between org.json values, Java maps and lists, and URL query strings.
 * It also checks how empty or malformed input turns into empty results instead of exceptions.
 */
package com.bm.sc.util.format;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MapperTest {

    @Test
    public void jsonObjectsBecomeHashMapsAndArraysBecomeArrayLists() throws Exception {
        // The input holds an array containing an object, an object containing an array, and a
        // plain string, so each container type is seen at two depths.
        HashMap<String, Object> map = Mapper.jsonToMap(new JSONObject(
                "{\"list\":[\"a\",{\"id\":\"7\"}],\"obj\":{\"inner\":[1,2]},\"rc\":\"00\"}"));

        // ConfigSession.importMap and the screens test these exact types
        assertTrue(map.get("list") instanceof ArrayList);
        assertTrue(((List) map.get("list")).get(1) instanceof HashMap);
        // Nested objects come back as LinkedHashMap, a HashMap subclass, so the HashMap check on
        // the list element above passes for such maps as well.
        assertTrue(map.get("obj") instanceof LinkedHashMap);
        // JSON numbers stay Integer here, so the inner array equals Arrays.asList(1, 2).
        assertEquals(Arrays.asList(1, 2), ((Map) map.get("obj")).get("inner"));
        assertEquals("00", map.get("rc"));
        // key order of the JSON text is kept
        assertEquals(Arrays.asList("list", "obj", "rc"), new ArrayList<>(map.keySet()));
    }

    @Test
    public void textThatIsNotAnObjectGivesAnEmptyMap() {
        // MessageSender relies on this to pass additional_datas arrays through untouched
        assertTrue(Mapper.jsonToMap("[\"0\",\"1\"]").isEmpty());
        assertTrue(Mapper.jsonToMap("").isEmpty());
        assertTrue(Mapper.jsonToMap("not json").isEmpty());
        assertTrue(Mapper.jsonToMap((String) null).isEmpty());
        assertEquals("b", Mapper.jsonToMap("{\"a\":\"b\"}").get("a"));
    }

    @Test
    public void jsonToListReadsArraysAndGivesEmptyListOnBadText() throws Exception {
        ArrayList<Object> list = Mapper.jsonToList("[{\"cashback\":\"500\"},[\"x\"]]");
        assertEquals("500", ((Map) list.get(0)).get("cashback"));
        assertTrue(list.get(1) instanceof ArrayList);
        // Lists mirror the map case: text holding an object gives an empty list.
        assertTrue(Mapper.jsonToList("{\"a\":1}").isEmpty());
        assertTrue(Mapper.jsonToList("").isEmpty());
        assertEquals(2, Mapper.jsonToList(new JSONArray("[1,2]")).size());
    }

    @Test
    public void mapToJsonWritesNestedValuesAndRoundTrips() {
        Map<String, Object> inner = new LinkedHashMap<>();
        inner.put("kota", "Bandung");
        Map<Object, Object> map = new LinkedHashMap<>();
        // The map mixes an int[], a list that holds a map, a StringBuilder and an Integer key, so
        // each of these must be turned into JSON.
        map.put("groups", new int[]{1, 4, 5});
        map.put("list", new ArrayList<>(Arrays.asList("a", inner)));
        map.put("typed", new StringBuilder("teks"));
        map.put(7, "numeric key");

        JSONObject json = Mapper.mapToJSON(map);
        // After the round trip through text, int[] returns as a list of Integers, the
        // StringBuilder as its string, and key 7 as the string "7", since JSON keys are strings.
        HashMap<String, Object> back = Mapper.jsonToMap(json.toString());

        // TicketingHelper reads int[] values back as ArrayList
        assertEquals(Arrays.asList(1, 4, 5), back.get("groups"));
        assertEquals("Bandung", ((Map) ((List) back.get("list")).get(1)).get("kota"));
        assertEquals("teks", back.get("typed"));
        assertEquals("numeric key", back.get("7"));
        // collectionToJSON applies the same map conversion inside an array, and the compact output
        // has no spaces.
        assertEquals("[\"x\",{\"a\":1}]", Mapper.collectionToJSON(Arrays.asList("x", map("a", 1))).toString());
    }

    @Test
    public void queryStringRoundTripEncodesEveryPart() throws Exception {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("nama", "Budi Santoso");
        map.put("q", "a&b=c/d?");
        map.put("kota tujuan", "Jakarta");

        // Space, &, =, / and ? in keys and values are all percent-encoded. That is why the query
        // splits into exactly three pairs and decodes back to an equal map.
        String query = Mapper.mapToQueryString(map);
        assertFalse(query.contains(" "));
        assertEquals(3, query.split("&").length);
        assertEquals(map, Mapper.queryStringToMap(query));

        // A part without = is kept with an empty value rather than dropped.
        Map<String, String> referrer = Mapper.queryStringToMap("utm_source=12345&utm_medium=cpc&flag");
        assertEquals("12345", referrer.get("utm_source"));
        assertEquals("cpc", referrer.get("utm_medium"));
        assertEquals("", referrer.get("flag"));
    }

    @Test
    public void sanitizeToStringTurnsValuesIntoText() throws Exception {
        // JSON null becomes "" and numbers and booleans become their text. The map is changed in
        // place, not copied.
        HashMap<String, Object> map = Mapper.jsonToMap(new JSONObject("{\"n\":12,\"b\":true,\"z\":null}"));
        Mapper.sanitizeToString(map);
        assertEquals("12", map.get("n"));
        assertEquals("true", map.get("b"));
        assertEquals("", map.get("z"));
    }

    private static Map<String, Object> map(String key, Object value) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put(key, value);
        return m;
    }
}
