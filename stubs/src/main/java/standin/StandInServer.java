package standin;

/*
 * Stand-in for the app's servers (config, payment hosts MP/MP2, API, MSI, SPI, MSI-SSN, token,
 * blog, web pages), which can't be had here. One small HTTP server on the JDK's
 * com.sun.net.httpserver, bound to 127.0.0.1, holding accounts, balances and transactions in
 * memory. Started in-process by the app's start command and the tests (StandInServer.start(0)),
 * or alone: java -cp <classes> standin.StandInServer [port].
 *
 * Paths (the config reply points every host here):
 *   /conf            host 0  GET: the config map IntroActivity imports
 *   /mp              host 1  POST JSON MP messages, dispatched on processing_code + includes.product_code
 *   /mp2             host 7  the same MP messages; /mp2/<path> (stations, survey, …) by path
 *   /api/<path>      host 2  by path (GET query or POST JSON/form)
 *   /msi/<path>      host 3, /spi/<path> host 4, /msissn/<path> host 6: by path
 *   /token           host 5  POST form grant_type=client_credentials -> access_token
 *   /blog/…          the blog (host 99, WordPress-style posts), /web/… pages and images for WebViews/Glide
 * Unknown paths answer 404 {"rc":"404","data":…} and are logged to stderr.
 *
 * Encrypted bodies: MessageSender RSA-encrypts a POST body (is_encrypted, the default) with the key
 * of the system property bb.server.key (Encrypt) and sends the URL-encoded Base64 of the block when
 * the body fits one (245 bytes or less with RSA-2048). The server makes its own RSA key pair when it
 * starts (publicKey(): Base64 X.509, handed to the app as bb.server.key the way url() is handed as
 * bb.server.url) and decrypts such a body with its private key before any route reads it.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.crypto.Cipher;

public final class StandInServer {

    /** One call's answer: a Map/List (sent as JSON, status 200) or a Reply. */
    public interface Handler {
        Object handle(Req r) throws Exception;
    }

    /** A reply with its own status and content type. */
    public static final class Reply {
        public final int status;
        public final String contentType;
        public final byte[] body;

        public Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Reply json(int status, Object value) {
            return new Reply(status, "application/json; charset=utf-8", utf8(Json.write(value)));
        }

        public static Reply html(String html) {
            return new Reply(200, "text/html; charset=utf-8", utf8(html));
        }
    }

    /** SC-Token of the config (`prop:conf:app:token`), also the token call's client_secret. */
    public static final String APP_TOKEN = "standin-sc-token";

    private static final String[] HOSTS = {"conf", "mp", "mp2", "api", "msi", "spi", "token", "msissn", "blog", "web"};
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");

    public final Accounts accounts = new Accounts();
    private final Map<String, Handler> routes = new LinkedHashMap<>();
    private final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
    private final KeyPair keys;
    private HttpServer http;
    private ExecutorService pool;

    private StandInServer() throws NoSuchAlgorithmException {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        keys = gen.generateKeyPair();
        route("conf/", new Handler() {
            @Override
            public Object handle(Req r) {
                return config();
            }
        });
        route("token/", new Handler() {
            @Override
            public Object handle(Req r) {
                return token(r);
            }
        });
        route("web/*", new Handler() {
            @Override
            public Object handle(Req r) {
                return web(r);
            }
        });
        Start.register(this);
        Reports.register(this);
        News.register(this);
        Bpjs.register(this);
        Information.register(this);
        Trains.register(this);
        // after Trains: its customers route hands non-flight groups to the train's
        Flights.register(this);
        Mail.register(this);
        Bills.register(this);
        Cash.register(this);
        AccountMenu.register(this);
        Shopping.register(this);
    }

    /** Starts on the port (0 = a free one), bound to 127.0.0.1 only. */
    public static StandInServer start(int port) throws IOException {
        StandInServer s;
        try {
            s = new StandInServer();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        s.pool = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable run) {
                Thread t = new Thread(run, "standin-http");
                t.setDaemon(true);
                return t;
            }
        });
        s.http.setExecutor(s.pool);
        final StandInServer self = s;
        s.http.createContext("/", new com.sun.net.httpserver.HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                self.exchange(ex);
            }
        });
        s.http.start();
        return s;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** The server's public key, Base64 X.509: the app encrypts short bodies with it (bb.server.key). */
    public String publicKey() {
        return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    }

    public void stop() {
        if (http != null) http.stop(0);
        if (pool != null) pool.shutdownNow();
    }

    /** Adds or replaces a path route: "api/login", "mp2/stations", "blog/*" (prefix), "conf/" (no path). */
    public void route(String key, Handler h) {
        routes.put(key, h);
    }

    /** The handler of a route key, or null: lets an area hand on what it doesn't answer. */
    public Handler route(String key) {
        return routes.get(key);
    }

    /** Adds or replaces an MP message route: "PROCESSING_CODE:PRODUCT_CODE", or "PROCESSING_CODE" for any product. */
    public void mp(String codes, Handler h) {
        routes.put("mp#" + codes, h);
    }

    /** Every call answered so far, as "host/path" (MP messages as "mp#PC:PRODUCT"), for tests. */
    public List<String> seen() {
        synchronized (seen) {
            return new ArrayList<>(seen);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StandInServer s = start(port);
        System.out.println(s.url());
        System.out.println("config: " + s.url() + "/conf");
        System.out.println("key: " + s.publicKey());
        for (Accounts.Account a : s.accounts.all()) {
            System.out.println("account " + a.id + " PIN " + a.pin + " HP " + a.phone + " (" + a.owner + ")"
                    + (a.needsOtp ? " OTP " + Accounts.OTP : ""));
        }
    }

    // ---------------------------------------------------------------- dispatch

    private void exchange(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req r = parse(ex);
            synchronized (this) {
                reply = dispatch(r);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.json(500, Req.api("05", "Kesalahan server: " + e));
        }
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        OutputStream os = ex.getResponseBody();
        os.write(reply.body);
        os.close();
    }

    private Reply dispatch(Req r) throws Exception {
        if (r.host == null) return missing(r, r.path);
        String key = r.host + "/" + r.path;
        Handler h = routes.get(key);
        if (h == null && (r.host.equals("mp") || r.host.equals("mp2")) && r.path.isEmpty()) {
            String pc = r.str("processing_code"), prod = r.inc("product_code");
            key = "mp#" + pc + ":" + prod;
            h = routes.get(key);
            if (h == null) h = routes.get(key = "mp#" + pc);
            if (h == null) key = "mp#" + pc + ":" + prod;
        }
        for (String p = key; h == null && p.lastIndexOf('/') > 0; ) {
            p = p.substring(0, p.lastIndexOf('/'));
            h = routes.get(p + "/*");
        }
        if (h == null) return missing(r, key);
        seen.add(key);
        Object out;
        try {
            out = h.handle(r);
        } catch (Req.Refused refused) {
            out = refused.reply;
        }
        if (out instanceof Reply) return (Reply) out;
        return Reply.json(200, out);
    }

    /** 404 {"rc":"404","data":…}, logged to stderr: a call (or a variant of one) no route answers. */
    public Reply missing(Req r, String key) {
        System.err.println("[standin] 404 no route for " + key + " (" + r + ")");
        seen.add("404 " + key);
        return Reply.json(404, Req.api("404", "Layanan tidak tersedia di server pengganti: " + key));
    }

    private Req parse(HttpExchange ex) throws IOException {
        String raw = ex.getRequestURI().getRawPath();
        String[] seg = raw.replaceFirst("^/+", "").split("/", 2);
        String host = null;
        for (String h : HOSTS) if (h.equals(seg[0])) host = h;
        String path = seg.length > 1 ? decode(seg[1]).replaceAll("/+$", "") : "";

        Map<String, Object> params = new LinkedHashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        if (query != null && !query.isEmpty()) {
            Object j = Json.tryParse(decode(query));
            if (j instanceof Map) putAll(params, j);
            else params.putAll(form(query));
        }

        String body = readBody(ex.getRequestBody());
        String t = body.trim();
        String plain = t.isEmpty() || t.startsWith("{") || t.contains("=") ? null : decrypt(t);
        boolean encrypted = plain != null;
        if (encrypted) t = (body = plain).trim();
        if (!t.isEmpty()) {
            Object j = t.startsWith("{") ? Json.tryParse(t) : null;
            if (j instanceof Map) {
                putAll(params, j);
            } else if (t.contains("=")) {
                params.putAll(form(t));
            }
        }

        Map<String, String> headers = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> e : ex.getRequestHeaders().entrySet()) {
            if (!e.getValue().isEmpty()) headers.put(e.getKey().toLowerCase(), e.getValue().get(0));
        }
        return new Req(this, host, host == null ? raw : path, ex.getRequestMethod(), params, headers, encrypted, body);
    }

    /** The text of an encrypted body (URL-encoded Base64 of one RSA/ECB/PKCS1Padding block), null when it is none. */
    private String decrypt(String body) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
            return new String(cipher.doFinal(Base64.getMimeDecoder().decode(decode(body))), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static void putAll(Map<String, Object> params, Object map) {
        params.putAll((Map<String, Object>) map);
    }

    /** key=value&… with URL-decoding; a value that is JSON text (a nested map or list) is parsed. */
    static Map<String, Object> form(String s) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq));
            String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
            Object j = (v.startsWith("{") || v.startsWith("[")) ? Json.tryParse(v) : null;
            m.put(k, j != null ? j : v);
        }
        return m;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
        return new String(b.toByteArray(), "UTF-8");
    }

    static byte[] utf8(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- host 0, host 5, web pages

    /** GET /conf: the flat map of full property names that ConfigSession.importMap stores. */
    public Map<String, Object> config() {
        String u = url();
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("BBMAXIPAY", "1");
        m.put("prop:conf:list:api:url", Json.list(u + "/api"));
        m.put("prop:conf:list:mp:url", Json.list(u + "/mp"));
        m.put("prop:conf:list:mp2:url", Json.list(u + "/mp2"));
        m.put("prop:conf:list:msi:url", Json.list(u + "/msi"));
        m.put("prop:conf:list:msi:ssn:url", Json.list(u + "/msissn"));
        m.put("prop:conf:list:spi:url", Json.list(u + "/spi"));
        m.put("prop:conf:list:token:url", Json.list(u + "/token"));
        m.put("prop:conf:app:token", APP_TOKEN);
        m.put("prop:conf:app:defid", Accounts.DEMO_DEF_ID);
        m.put("prop:conf:app:minversioncode", "73");
        m.put("prop:conf:app:minversionname", "1.2");
        m.put("prop:conf:app:master:id", "BB0001");
        m.put("prop:conf:app:reg:guide:index", "1");
        m.put("prop:conf:app:insecure:ssl", "0");
        m.put("prop:conf:list:sms:center", Json.list("080000000001"));
        m.put("prop:conf:list:intro:images", Json.list());
        m.put("prop:conf:list:latest:feature", Json.list("Tampilan beranda baru", "Masuk dengan akun Google atau Facebook"));
        m.put("prop:conf:list:start:carousel", Json.list(u + "/web/img/carousel_1.png", u + "/web/img/carousel_2.png"));
        m.put("prop:conf:list:promotion:splash", Json.list("promo::splash_1.png"));
        m.put("prop:conf:list:promotion:banner", Json.list("banner_1.png"));
        m.put("prop:conf:list:complaint:placeholder", Json.list("Transaksi gagal|Transaksi saya gagal tetapi saldo terpotong",
                "Saldo belum masuk|Deposit saya belum masuk ke saldo"));
        m.put("prop:conf:list:qr:ssn", Json.list());
        m.put("prop:conf:list:bt:printer", Json.list("Printer Thermal::(MTP|RPP|BlueTooth Printer).*::" + u + "/web/img/printer.png"));
        m.put("prop:conf:api:blog", Json.list(u + "/blog"));
        m.put("prop:conf:url", Json.map("landing", u + "/web/", "favicon", u + "/web/img/favicon.png",
                "regguide", u + "/web/panduan-daftar", "dashboard", u + "/web/dashboard/", "invoice", u + "/web/invoice/",
                "qrsticker", u + "/web/qrsticker/", "rabbitmq", Cash.brokerUri(this),
                "livechat", u + "/web/livechat", "static_landing", u + "/web/static/", "static_dashboard", u + "/web/static/",
                "ssn", u + "/web/ssn/", "ssn_product", u + "/web/ssn/produk/"));
        m.put("prop:conf:order", Json.map("maskapai", "TPGA;TPQG;TPJT;TPQZ;TPSJ", "autodebit", "TAGIHAN;PULSA"));
        m.put("prop:conf:exitshare", Json.map("commission", "Rp 10.000", "url", u + "/web/daftar?ref=%s", "timing", "7"));
        m.put("prop:conf:preference", Json.map("pesawat", "CGK::DPS", "kereta", "GMR::BD"));
        m.put("prop:conf:contact:center", Json.map("telephone", "021-50000001", "handphone", "081200009000",
                "fax", "021-50000002", "marketing", "pemasaran@contoh.co.id", "support", "bantuan@contoh.co.id"));
        m.put("prop:conf:custom:config", Json.map("1levelinvite", "0"));
        // the help wiki (DokuWiki under /wiki/, build/wiki.sh); base is its site root, to which HelpActivity adds /wiki/help/…
        String w = System.getProperty("bb.wiki.url", u);
        m.put("prop:conf:wiki", Json.map("path", w + "/wiki/lib/exe/xmlrpc.php", "user", "tamu", "pass", "tamu",
                "base", w));
        return m;
    }

    /** POST /token (form): grant_type=client_credentials [+ username/password] -> bearer token. */
    private Object token(Req r) {
        if (!"client_credentials".equals(r.str("grant_type"))) {
            return Reply.json(400, Json.map("error", "unsupported_grant_type"));
        }
        Accounts.Account a = accounts.find(r.str("username"));
        if (a != null && !accounts.pinOk(a, r.str("password"))) a = null;
        return Json.map("access_token", accounts.newToken(a), "token_type", "bearer", "expires_in", 3600);
    }

    /** /web/…: a tiny PNG for image paths, else a small HTML page naming the path (for WebViews). */
    private Object web(Req r) {
        if (r.path.matches("(?i).*\\.(png|jpe?g|gif|webp)$")) return new Reply(200, "image/png", PNG);
        String title = r.path.replace("web/", "").replaceAll("[/_-]+", " ").trim();
        return Reply.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>"
                + "<body><h3>" + (title.isEmpty() ? "Beranda" : title) + "</h3><p>Halaman dari server pengganti.</p></body></html>");
    }
}
