/*
 * Registering builds one Information per server, keeps it in a weak map for of(), and routes four
 * paths to it. handle dispatches on the request path, and any path that the first three checks do
 * not match gets the fixed SMS format listing. Each known service method and each promotion file
 * that is found adds a line to the synchronized served list, which served() copies while holding
 * its lock.
 */
package standin;

/*
 * Stand-in server part: the app's information jobs: files
 * made by the invoice service, promotion material and the text (SMS) transaction formats. Files
 * the service made and promotion files fetched are kept (served()) so tests can see what the
 * agent took away.
 *
 *   POST mp/index.php/services/rpc_invoice  ServiceMessage {service, mid, method, request_method,
 *                                            data{…}} -> response_code "00", description = the
 *                                            file as Base64: contact_vcf (vCard of the config's
 *                                            contact center), info_komisi_invoice (commissions of
 *                                            Catalog, cashback or affiliate), info_harga_pulsa_game
 *                                            (prices), info_list_produk (SMS formats); each a
 *                                            small text document
 *   GET  api/merchants/toolpromosi           {id, tipe 1 e-book | 2 panduan | 3 brosur} ->
 *                                            data{result[{list_tools[{file_path, file_name,
 *                                            file_desc "desc{{break}}bytes"}]}]}
 *   GET  web/promosi/<file>                  the file itself
 *   GET  api/products/infotext               {id, appid} -> data{CENTER{…}, <category>[…]}
 */

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class Information implements StandInServer.Handler {

    /** Promotion files by type (1 e-book, 2 panduan, 3 brosur): name, description. */
    private static final String[][][] TOOLS = {
            {{"ebook-sukses-agen.pdf", "E-book: kiat sukses menjadi agen"}, {"ebook-pemasaran.pdf", "E-book: pemasaran di media sosial"}},
            {{"panduan-transaksi.pdf", "Panduan transaksi pembayaran dan pembelian"}},
            {{"brosur-agen.pdf", "Brosur ajakan menjadi agen"}, {"brosur-pulsa.pdf", "Brosur harga pulsa"}},
    };

    private static final Map<StandInServer, Information> ALL = new WeakHashMap<>();

    private final StandInServer server;
    private final List<String> served = Collections.synchronizedList(new ArrayList<String>());

    static void register(StandInServer s) {
        Information info = new Information(s);
        synchronized (ALL) {
            ALL.put(s, info);
        }
        s.route("mp/index.php/services/rpc_invoice", info);
        s.route("api/merchants/toolpromosi", info);
        s.route("web/promosi/*", info);
        s.route("api/products/infotext", info);
    }

    /** The information part of a server (for tests and tools). */
    public static Information of(StandInServer s) {
        synchronized (ALL) {
            return ALL.get(s);
        }
    }

    private Information(StandInServer server) {
        this.server = server;
    }

    /** Every file handed out so far: "method:<service method> <first line>" or "file:<name>". */
    public List<String> served() {
        synchronized (served) {
            return new ArrayList<>(served);
        }
    }

    @Override
    public Object handle(Req r) {
        if (r.path.startsWith("index.php/services/")) return service(r);
        if (r.path.equals("merchants/toolpromosi")) return tools(r);
        if (r.path.startsWith("promosi/")) return file(r.path.substring("promosi/".length()));
        return infotext();
    }

    // ------------------------------------------------------------------ invoice service

    @SuppressWarnings("unchecked")
    private Object service(Req r) {
        Object d = r.params.get("data");
        Map<String, Object> data = d instanceof Map ? (Map<String, Object>) d : Json.map();
        String method = r.str("method"), text;
        switch (method) {
            case "contact_vcf":
                text = vcard();
                break;
            case "info_komisi_invoice":
                text = commissions(Req.text(data.get("userid")), "1".equals(Req.text(data.get("is_cashback"))));
                break;
            case "info_harga_pulsa_game":
                text = prices(Req.text(data.get("userid")));
                break;
            case "info_list_produk":
                text = "Format SMS Transaksi untuk " + Req.text(data.get("userid")) + "\nCek saldo: SAL.PIN\n";
                break;
            default:
                return Json.map("response_code", "12", "description", "");
        }
        served.add("method:" + method + " " + text.split("\n", 2)[0]);
        return Json.map("response_code", "00", "description",
                Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)));
    }

    private String vcard() {
        @SuppressWarnings("unchecked")
        Map<String, Object> c = (Map<String, Object>) server.config().get("prop:conf:contact:center");
        return "BEGIN:VCARD\nVERSION:3.0\nFN:BebasBayar\nORG:BebasBayar\n"
                + "TEL;TYPE=WORK,VOICE:" + c.get("telephone") + "\nTEL;TYPE=CELL:" + c.get("handphone")
                + "\nTEL;TYPE=FAX:" + c.get("fax") + "\nEMAIL;TYPE=WORK:" + c.get("support")
                + "\nEMAIL;TYPE=WORK:" + c.get("marketing") + "\nEND:VCARD\n";
    }

    private static String commissions(String user, boolean cashback) {
        StringBuilder b = new StringBuilder(cashback ? "Info Cashback Transaksi " : "Info Komisi Afiliasi ").append(user).append('\n');
        for (Catalog.Product p : Catalog.PRODUCTS) {
            b.append(p.code).append('\t').append(p.name).append('\t')
                    .append(cashback ? p.cashback : p.cashback / 5).append('\n');
        }
        return b.toString();
    }

    private static String prices(String user) {
        StringBuilder b = new StringBuilder("Info Harga Pulsa dan Game ").append(user).append('\n');
        for (Catalog.Product p : Catalog.PRODUCTS) {
            if (!p.isBill()) b.append(p.code).append('\t').append(p.name).append('\t').append(p.price).append('\n');
        }
        return b.toString();
    }

    // ------------------------------------------------------------------ promotion material

    private Object tools(Req r) {
        r.apiAccount("id");
        int type = (int) r.num("tipe", 1);
        if (type < 1 || type > TOOLS.length) return Req.api("05", "Tipe materi promosi " + r.str("tipe") + " tidak dikenal");
        List<Object> list = new ArrayList<>();
        for (String[] t : TOOLS[type - 1]) {
            list.add(Json.map("file_path", r.baseUrl() + "/web/promosi/" + t[0], "file_name", t[0],
                    "file_desc", t[1] + "{{break}}" + content(t[0]).length));
        }
        return Req.api("00", Json.map("result", Json.list(Json.map("list_tools", list))));
    }

    private Object file(String name) {
        for (String[][] type : TOOLS) {
            for (String[] t : type) {
                if (t[0].equals(name)) {
                    served.add("file:" + name);
                    return new StandInServer.Reply(200, "application/pdf", content(name));
                }
            }
        }
        return StandInServer.Reply.json(404, Req.api("404", "Berkas " + name + " tidak ada"));
    }

    private static byte[] content(String name) {
        StringBuilder b = new StringBuilder("%PDF-1.4\n% ").append(name).append('\n');
        for (int i = 0; i < 40; i++) b.append("% materi promosi BebasBayar baris ").append(i).append('\n');
        return b.append("%%EOF\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    // ------------------------------------------------------------------ text (SMS) formats

    private static Object infotext() {
        Map<String, Object> data = Json.map(
                "CENTER", Json.map("sms.center", "081200001111", "sms.center.1", "085700002222",
                        "sms.center.2", "081900003333", "gtalk.center", "cs@contoh.co.id", "telegram.center", "@bebasbayar_bot"),
                "PULSA", Json.list(Json.map("data1", Json.list(
                        Json.map("grup_produk", "TELKOMSEL", "grup_produk_list", Json.list(
                                Json.map("produk_id", "S10", "produk", "Simpati 10.000"),
                                Json.map("produk_id", "S20", "produk", "Simpati 20.000"))),
                        Json.map("grup_produk", "INDOSAT", "grup_produk_list", Json.list(
                                Json.map("produk_id", "I10", "produk", "IM3 10.000")))),
                        "payment_text", "KODE.NOMORHP.PIN", "payment_text_contoh", "S10.081234567890.123456")),
                "PLN PRABAYAR", Json.list(Json.map("data1", "PLNPRA",
                        "inquiry_text", "PLNPRA.IDPEL.PIN", "inquiry_text_contoh", "PLNPRA.530000000001.123456",
                        "payment_text", "PLNPRA.IDPEL.NOMINAL.PIN", "payment_text_contoh", "PLNPRA.530000000001.20000.123456")));
        return Req.api("00", data);
    }
}
