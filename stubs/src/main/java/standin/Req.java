package standin;

/*
 * Stand-in server part: one request to the stand-in of the app's servers, parsed (query string,
 * JSON or form body, headers), with the reply builders shared by every route (MP style and API
 * style).
 */

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Req {

    /** host prefix: conf, mp, mp2, api, msi, spi, token, msissn, blog, web */
    public final String host;
    /** path after the host prefix, without leading slash ("" for none) */
    public final String path;
    public final String method;
    /** query parameters and body fields together (body wins) */
    public final Map<String, Object> params;
    /** header names in lower case */
    public final Map<String, String> headers;
    /** true when the body came RSA-encrypted by the app (read with the server's key) */
    public final boolean encrypted;
    public final String body;
    public final StandInServer server;

    Req(StandInServer server, String host, String path, String method, Map<String, Object> params,
        Map<String, String> headers, boolean encrypted, String body) {
        this.server = server;
        this.host = host;
        this.path = path;
        this.method = method;
        this.params = params;
        this.headers = headers;
        this.encrypted = encrypted;
        this.body = body;
    }

    public Accounts accounts() {
        return server.accounts;
    }

    /** A field as text ("" when absent; numbers without a trailing ".0"). */
    public String str(String key) {
        return text(params.get(key));
    }

    /** The first non-empty of several fields. */
    public String first(String... keys) {
        for (String k : keys) {
            String v = str(k);
            if (!v.isEmpty()) return v;
        }
        return "";
    }

    public static String text(Object v) {
        if (v == null) return "";
        if (v instanceof Double && ((Double) v) == Math.rint((Double) v)) return String.valueOf(((Double) v).longValue());
        return String.valueOf(v);
    }

    public long num(String key, long def) {
        try {
            return (long) Double.parseDouble(str(key).replace(",", ""));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> includes() {
        Object o = params.get("includes");
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<String, Object>();
    }

    public String inc(String key) {
        return text(includes().get(key));
    }

    /** additional_datas as a list of strings (a JSON array, or an object keyed "0", "1", …). */
    public List<String> adds() {
        List<String> l = new ArrayList<>();
        Object o = params.get("additional_datas");
        if (o instanceof List) {
            for (Object x : (List<?>) o) l.add(text(x));
        } else if (o instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) o;
            for (int i = 0; m.containsKey(String.valueOf(i)); i++) l.add(text(m.get(String.valueOf(i))));
        }
        return l;
    }

    public String add(int i) {
        List<String> l = adds();
        return i < l.size() ? l.get(i) : "";
    }

    /** The token of the `Authorization: Bearer …` header ("" when none). */
    public String bearer() {
        String a = headers.get("authorization");
        if (a == null) return "";
        return a.regionMatches(true, 0, "Bearer ", 0, 7) ? a.substring(7).trim() : "";
    }

    /**
     * The account a call is about: the first of the given fields that names one (id, phone or
     * e-mail); when none of them is sent, the account bound to the bearer token, else the account
     * that last logged in.
     */
    public Accounts.Account account(String... keys) {
        for (String k : keys) {
            Accounts.Account a = accounts().find(str(k));
            if (a != null) return a;
        }
        boolean named = false;
        for (String k : keys) named |= !str(k).isEmpty();
        if (named) return null;
        Accounts.Account a = accounts().byToken(bearer());
        return a != null ? a : accounts().lastLogin;
    }

    /**
     * The account of an MP message (outlet_id + pin); refuses with response_code "14" (unknown id)
     * or "55" (wrong PIN) in the MP shape with `slots` additional_datas.
     */
    public Accounts.Account mpAccount(int slots) {
        Accounts.Account a = accounts().find(str("outlet_id"));
        if (a == null) throw new Refused(mp("14", "ID Agen " + str("outlet_id") + " tidak terdaftar", slots));
        if (!accounts().pinOk(a, str("pin"))) throw new Refused(mp("55", "PIN yang Anda masukkan salah", slots));
        return a;
    }

    /** Like account(keys), but refuses with an API reply rc "14" when no account is found. */
    public Accounts.Account apiAccount(String... keys) {
        Accounts.Account a = account(keys);
        if (a == null) throw new Refused(api("14", "ID Agen " + first(keys) + " tidak terdaftar"));
        return a;
    }

    /** Thrown by a handler to answer at once with `reply` (a Map, List or StandInServer.Reply). */
    public static final class Refused extends RuntimeException {
        private static final long serialVersionUID = 1L;
        public final transient Object reply;

        public Refused(Object reply) {
            super(null, null, false, false);
            this.reply = reply;
        }
    }

    public String baseUrl() {
        return server.url();
    }

    /**
     * MP-style reply: echoes msg_type, processing_code, outlet_id, transmission_datetime, includes and
     * additional_datas (padded to `slots`) of the request, plus response_code and description.
     */
    public Map<String, Object> mp(String rc, String description, int slots) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("msg_type", str("msg_type"));
        m.put("processing_code", str("processing_code"));
        m.put("response_code", rc);
        m.put("description", description);
        m.put("outlet_id", str("outlet_id"));
        m.put("transmission_datetime", Accounts.format(new java.util.Date(), "yyyyMMddHHmmss"));
        Map<String, Object> inc = new LinkedHashMap<>(includes());
        m.put("includes", inc);
        List<String> add = adds();
        while (add.size() < slots) add.add("");
        m.put("additional_datas", add);
        return m;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> incOf(Map<String, Object> mpReply) {
        return (Map<String, Object>) mpReply.get("includes");
    }

    @SuppressWarnings("unchecked")
    public static List<String> addOf(Map<String, Object> mpReply) {
        return (List<String>) mpReply.get("additional_datas");
    }

    /** API-style reply {"rc": rc, "data": data}. */
    public static Map<String, Object> api(String rc, Object data) {
        return Json.map("rc", rc, "data", data);
    }

    /** The rows of a list from offset, at most limit of them (a list request's offset and limit). */
    public static List<Object> page(List<?> l, long offset, long limit) {
        int from = (int) Math.min(Math.max(offset, 0), l.size());
        int to = (int) Math.min(l.size(), from + Math.max(limit, 0));
        return new ArrayList<Object>(l.subList(from, to));
    }

    /** API-style list reply {"rc":"00", "data":[…], "total":"n"}. */
    public static Map<String, Object> apiList(List<?> data) {
        return Json.map("rc", "00", "data", data, "total", String.valueOf(data.size()));
    }

    @Override
    public String toString() {
        String where = host == null ? path : "/" + host + (path.isEmpty() ? "" : "/" + path);
        return method + " " + where + (encrypted ? " [encrypted body]" : "");
    }
}
