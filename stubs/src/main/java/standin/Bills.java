/*
 * Wires one shared Bills instance into the server. Each of the four API paths goes through call by
 * its short name. Each bill product gets both an INQ and a PAY handler, and each other product
 * with a non-empty ubp gets only PAY. An inquiry stores a Bill under a fresh reff id in the
 * instance map. payBill must follow it with that reff, and removes the Bill once the debit
 * succeeds, so a second PAY with the same reff is refused. buy and payBill both end in paid, which
 * keeps the receipt and voucher amount on the transaction for savedIds and pdf to read later.
 */
package standin;

/*
 * Stand-in server part: the calls of bill payments and purchases: the phone
 * credit list by number, bill inquiries (amount, admin fee and the customer's name computed from
 * the customer id and product), payments that take the price plus admin fee (less a voucher) from
 * the agent's balance and log the transaction with its receipt, voucher checks, the customer ids
 * saved from earlier transactions, and a receipt as PDF.
 *
 * MP messages (hosts 1 and 7, path "") are routed per product code: "mp#INQ:CODE" for bills and
 * "mp#PAY:CODE" for bills (with the inquiry's reff_id) and prepaid products (paid at once).
 * None of these bodies arrives encrypted: the MP messages are longer than 245 bytes, the API calls
 * are GETs, and pdf_stream is sent unencrypted.
 */

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class Bills {

    private static final String[][] ROUTES = {
            {"api/products/productspulsa", "pulsa_list"},
            {"api/voucher/check", "voucher"},
            {"api/im/listid", "saved_ids"},
            {"mp/index.php/services/pdf_stream", "pdf"},
    };

    /** Phone prefixes (4 digits) of each credit provider of the catalogue. */
    private static final String[][] PREFIXES = {
            {"TELKOMSEL", "0811 0812 0813 0821 0822 0823 0851 0852 0853"},
            {"ISAT", "0814 0815 0816 0855 0856 0857 0858"},
            {"XL", "0817 0818 0819 0859 0877 0878"},
            {"AXIS", "0831 0832 0833 0838"},
            {"KARTU3", "0895 0896 0897 0898 0899"},
    };

    /** Names of bill holders, picked by the customer id. */
    private static final String[] NAMES = {"BUDI SANTOSO", "SITI RAHAYU", "AGUS SETIAWAN", "DEWI LESTARI",
            "HENDRA WIJAYA", "RINA MARLINA", "JOKO PRASETYO", "NUR HIDAYAH", "ANDI SAPUTRA", "YULIA SARI"};

    /** Vouchers: code -> {fixed amount, percentage (fraction), max discount, minimum amount}. */
    private static final String[][] VOUCHERS = {
            {"HEMAT5000", "5000", "0", "0", "10000"},
            {"DISKON10", "0", "0.1", "10000", "20000"},
    };

    /** Qurban prices (the amount comes from the inquiry). */
    private static final Map<String, Long> QURBAN = new LinkedHashMap<>();

    static {
        QURBAN.put("RZQS", 17500000L);
        QURBAN.put("RZQS17", 2600000L);
        QURBAN.put("RZQK", 2300000L);
    }

    /** An inquiry awaiting its payment, by reff_id. */
    private static final class Bill {
        String reff, account, product, customer, customer2, name;
        long amount, admin;
        List<String> lines = new ArrayList<>();
    }

    private final Map<String, Bill> bills = new LinkedHashMap<>();
    private long nextInquiry = 700001;

    static void register(StandInServer s) {
        final Bills area = new Bills();
        for (final String[] r : ROUTES) {
            s.route(r[0], new StandInServer.Handler() {
                @Override
                public Object handle(Req req) {
                    return area.call(r[1], req);
                }
            });
        }
        for (final Catalog.Product p : Catalog.PRODUCTS) {
            if (p.isBill()) {
                s.mp("INQ:" + p.code, new StandInServer.Handler() {
                    @Override
                    public Object handle(Req req) {
                        return area.inquiry(req, p);
                    }
                });
                s.mp("PAY:" + p.code, new StandInServer.Handler() {
                    @Override
                    public Object handle(Req req) {
                        return area.payBill(req, p);
                    }
                });
            } else if (!p.ubp.isEmpty()) {
                s.mp("PAY:" + p.code, new StandInServer.Handler() {
                    @Override
                    public Object handle(Req req) {
                        return area.buy(req, p);
                    }
                });
            }
        }
    }

    private Object call(String call, Req r) {
        switch (call) {
            case "pulsa_list": return pulsaList(r);
            case "voucher": return voucher(r);
            case "saved_ids": return savedIds(r);
            case "pdf": return pdf(r);
            default: throw new IllegalStateException(call);
        }
    }

    // ------------------------------------------------------------------ API

    /** GET {id, number} -> data[{provider, products[{idproduk, namaproduk, hargajual, denom, cashback}]}]. */
    private Object pulsaList(Req r) {
        String number = Accounts.normPhone(r.str("number"));
        String provider = provider(number);
        if (provider == null) return Req.api("14", "Nomor " + r.str("number") + " tidak dikenali operatornya");
        List<Object> products = new ArrayList<>();
        for (Catalog.Product p : Catalog.PRODUCTS) {
            if (p.ubp.equals("pulsa") && p.group.equals(provider)) products.add(Catalog.productRow(p));
        }
        return Req.apiList(Json.list(Json.map("provider", provider, "products", products)));
    }

    static String provider(String phone) {
        if (phone.length() < 4) return null;
        for (String[] p : PREFIXES) if (p[1].contains(phone.substring(0, 4))) return p[0];
        return null;
    }

    /**
     * GET {kode_voucher, id_outlet, via, channel (product code), nominal} -> data{nominal_voucher,
     * nominal, is_prosentase, max_nominal_diskon, detail_voucher{kode_voucher, nama_voucher}};
     * refused with a top-level `keterangan`.
     */
    private Object voucher(Req r) {
        // One route for every product's vouchers: the train's and the shop's own are answered
        // by their areas.
        if (Trains.findVoucher(r.str("kode_voucher")) != null) return Trains.voucher(r);
        for (String[] v : Shopping.VOUCHERS) if (v[0].equalsIgnoreCase(r.str("kode_voucher").trim())) return Shopping.voucher(r);
        String code = r.str("kode_voucher").trim().toUpperCase(Locale.US);
        long nominal = r.num("nominal", 0);
        String[] v = voucherOf(code);
        if (v == null) return Json.map("rc", "14", "keterangan", "Kode voucher " + r.str("kode_voucher") + " tidak berlaku");
        if (nominal < Long.parseLong(v[4])) {
            return Json.map("rc", "14", "keterangan", "Voucher " + code + " berlaku untuk transaksi minimal Rp "
                    + Accounts.rupiah(Long.parseLong(v[4])).replace(",00", ""));
        }
        Map<String, Object> data = Json.map("nominal_voucher", String.valueOf(discount(code, nominal)),
                "nominal", String.valueOf(nominal), "is_prosentase", v[2], "max_nominal_diskon", v[3],
                "detail_voucher", Json.map("kode_voucher", code, "nama_voucher", "Voucher " + code, "channel", r.str("channel")));
        return Json.map("rc", "00", "keterangan", "Voucher dapat digunakan", "data", data);
    }

    private static String[] voucherOf(String code) {
        for (String[] v : VOUCHERS) if (v[0].equals(code)) return v;
        return null;
    }

    /** The discount a voucher gives on an amount (0 for an unknown code or an amount under its minimum). */
    static long discount(String code, long nominal) {
        String[] v = voucherOf(code == null ? "" : code.trim().toUpperCase(Locale.US));
        if (v == null || nominal < Long.parseLong(v[4])) return 0;
        double pct = Double.parseDouble(v[2]);
        // A percentage voucher is capped by its max, and a fixed one gives its amount. DISKON10 on
        // 150000 gives min(15000, 10000) = 10000. HEMAT5000 on 12000 gives 5000, and on 8000 gives
        // 0 because 8000 is under its 10000 minimum.
        long d = pct > 0 ? Math.min((long) (pct * nominal), Long.parseLong(v[3])) : Long.parseLong(v[1]);
        return Math.min(d, nominal);
    }

    /** The voucher code of `includes.jenis_struk` ("0;CODE"; "1", "0;" or absent: none). */
    private static String voucherCode(Req r) {
        String js = r.inc("jenis_struk");
        return js.startsWith("0;") ? js.substring(2).trim() : "";
    }

    /**
     * GET {from, idproduk, idpel (1 = main id, 2 = second id), sort, trx} -> data[{id, nama}]: the
     * customer ids of the agent's earlier transactions of that product (of any product of its
     * provider for phone credit and vouchers, which the app asks with one code per provider).
     */
    private Object savedIds(Req r) {
        Accounts.Account a = r.apiAccount("from");
        String product = r.str("idproduk");
        Catalog.Product asked = Catalog.product(product);
        boolean second = "2".equals(r.str("idpel"));
        Set<String> seen = new LinkedHashSet<>();
        List<Object> data = new ArrayList<>();
        for (Accounts.Trx t : r.accounts().history(a)) {
            Catalog.Product p = Catalog.product(t.product);
            boolean sameProvider = asked != null && !asked.ubp.isEmpty() && p != null && p.group.equals(asked.group);
            if (!t.product.equalsIgnoreCase(product) && !sameProvider) continue;
            String id = second ? Req.text(t.extra.get("customer2")) : t.customer;
            if (id.isEmpty() || !seen.add(id)) continue;
            String name = Req.text(t.extra.get("name"));
            data.add(Json.map("id", id, "nama", name.isEmpty() ? id : name, "label", name));
        }
        if (data.isEmpty()) return Req.api("14", "Belum ada ID pelanggan tersimpan untuk produk " + product);
        return Req.apiList(data);
    }

    /**
     * host 1 POST index.php/services/pdf_stream {service, mid (reff id), data (URL-encoded receipt
     * HTML)} -> response_code "00", description = the receipt as a PDF in Base64.
     */
    private Object pdf(Req r) {
        String html = StandInServer.decode(r.str("data"));
        String text = html.replaceAll("(?i)</tr>|<br\\s*/?>", "\n").replaceAll("<[^>]*>", " ")
                .replace("&nbsp;", " ").replaceAll("[ \t]+", " ").replaceAll("(?m)^ | $", "").trim();
        if (text.isEmpty()) return Json.map("response_code", "05", "description", "Data struk kosong");
        Accounts.Trx t = r.accounts().findTrx(r.str("mid"));
        if (t != null) t.extra.put("pdf", "1");
        String b64 = java.util.Base64.getEncoder().encodeToString(StandInServer.utf8(pdfOf(text)));
        return Json.map("response_code", "00", "description", b64, "mid", r.str("mid"));
    }

    /**
     * Builds a one-page A4 PDF in Courier 10 by hand. It puts each receipt line in its own Tj with
     * backslashes and parentheses escaped, and T* moves down by the 12-point leading.
     */
    private static String pdfOf(String text) {
        StringBuilder content = new StringBuilder("BT /F1 10 Tf 40 800 Td 12 TL\n");
        for (String line : text.split("\n")) {
            content.append('(').append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*\n");
        }
        content.append("ET");
        return "%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n"
                + "2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n"
                + "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 595 842]/Contents 4 0 R"
                + "/Resources<</Font<</F1 5 0 R>>>>>>endobj\n"
                + "4 0 obj<</Length " + content.length() + ">>stream\n" + content + "\nendstream endobj\n"
                + "5 0 obj<</Type/Font/Subtype/Type1/BaseFont/Courier>>endobj\n"
                + "trailer<</Root 1 0 R>>\n%%EOF\n";
    }

    // ------------------------------------------------------------------ MP: prepaid (phone credit, games, top-ups)

    /** PAY of a prepaid product: the price (less a voucher) is taken at once; the receipt comes back in `struks`. */
    private Object buy(Req r, Catalog.Product p) {
        int slots = r.adds().size();
        Accounts.Account a = r.mpAccount(slots);
        String customer = r.inc("customer_id_1").isEmpty() ? r.add(0) : r.inc("customer_id_1");
        if (customer.trim().isEmpty()) return r.mp("14", "Nomor tujuan belum diisi", slots);
        if (p.ubp.equals("pulsa")) {
            String provider = provider(Accounts.normPhone(customer));
            if (!p.group.equals(provider)) {
                return r.mp("14", "Nomor " + customer + " bukan nomor " + p.group + " (" + p.name + ")", slots);
            }
        }
        String voucher = voucherCode(r);
        long off = discount(voucher, p.price);
        Accounts.Trx t = r.accounts().debit(a, p.code, customer, p.price - off, 0, p.name + " ke " + customer);
        if (t == null) return short_(r, a, p.price - off, slots);
        // The hash modulo 10^12 plus 10^12 is always a 13-digit number starting with 1. Dropping
        // that 1 leaves a 12-digit serial with leading zeros kept. The serial is fixed for a given
        // transaction id, customer and product.
        String sn = String.valueOf(Math.abs((t.id + customer + p.code).hashCode()) % 1000000000000L + 1000000000000L).substring(1);
        List<String> lines = new ArrayList<>();
        lines.add("STRUK PEMBELIAN " + (p.ubp.equals("pulsa") ? "PULSA" : "VOUCHER"));
        lines.add("TANGGAL     : " + Accounts.format(t.time, "dd-MM-yyyy HH:mm"));
        lines.add("NO. REF     : " + t.id);
        lines.add("PRODUK      : " + p.name);
        lines.add((p.ubp.equals("pulsa") ? "NO. HP      : " : "ID PELANGGAN: ") + customer);
        lines.add("SN          : " + sn);
        lines.add("HARGA       : Rp " + money(p.price));
        if (off > 0) {
            lines.add("VOUCHER     : -Rp " + money(off) + " (" + voucher.toUpperCase(Locale.US) + ")");
        }
        lines.add("TOTAL BAYAR : Rp " + money(p.price - off));
        lines.add("Terima kasih");
        Map<String, Object> m = paid(r, a, t, p, p.price, 0, off, lines, slots);
        List<String> add = Req.addOf(m);
        if (add.size() > 14) add.set(14, sn);
        return m;
    }

    // ------------------------------------------------------------------ MP: bills

    /** INQ: the bill of the customer id for this product; the reply's reff_id is what the payment must send. */
    private Object inquiry(Req r, Catalog.Product p) {
        int slots = r.adds().size();
        Accounts.Account a = r.mpAccount(slots);
        Bill b = new Bill();
        b.product = p.code;
        b.account = a.id;
        b.admin = p.admin;
        String code = p.code;
        if (code.startsWith("RZ")) {
            b.name = r.add(12).trim().toUpperCase(Locale.US);
            b.customer = Accounts.normPhone(r.add(11));
            if (b.name.isEmpty() || b.customer.isEmpty()) return r.mp("14", "Nama dan nomor HP donatur wajib diisi", slots);
            Long qurban = QURBAN.get(code);
            b.amount = qurban != null ? qurban : amount(r);
            if (b.amount <= 0) return r.mp("13", "Jumlah donasi " + r.inc("amount") + " tidak valid", slots);
            if (b.amount < 10000) return r.mp("13", "Jumlah donasi minimal Rp 10.000", slots);
            b.lines.add("PRODUK      : " + p.name);
            b.lines.add("NAMA        : " + b.name);
            b.lines.add("NO. HP      : " + b.customer);
            b.lines.add("ALAMAT      : " + r.add(13));
            b.lines.add((qurban != null ? "HARGA QURBAN" : "JUMLAH DONASI") + ": Rp " + money(b.amount));
        } else {
            b.customer = first(r.inc("customer_id_1"), r.add(0), r.add(1), r.inc("customer_id_2"));
            b.customer2 = r.inc("customer_id_2");
            if (code.equals("PLNPRA") && b.customer.isEmpty()) {
                return r.mp("14", "Nomor meter atau ID pelanggan harus 11 atau 12 digit", slots);
            }
            String digits = b.customer.replaceAll("[\\s-]", "");
            if (digits.isEmpty()) return r.mp("14", "ID pelanggan belum diisi", slots);
            if (!code.equals("ASRJWS") && !digits.matches("[0-9]{6,20}")) {
                return r.mp("14", "ID pelanggan " + b.customer + " tidak ditemukan", slots);
            }
            b.customer = digits;
            int h = Math.abs((code + ":" + digits).hashCode());
            b.name = code.startsWith("ASRBINT") || code.equals("ASREQJLN") ? r.add(14).trim().toUpperCase(Locale.US) : "";
            // The holder's name is picked from NAMES by a hash of the id, not looked up, so the
            // same id always shows the same name.
            if (b.name.isEmpty()) b.name = NAMES[Math.abs(digits.hashCode()) % NAMES.length];
            // h % 476 is 0 to 475, so the default bill runs from 25000 to 262500 in steps of 500.
            // It is the same on every inquiry of one code and id. The product-specific lines below
            // then override it.
            b.amount = 25000 + (h % 476) * 500L;
            if (code.equals("PLNPRA") || code.startsWith("KK")) b.amount = amount(r);
            if (code.equals("ASRBPJSKS")) b.amount = 42000L * Math.max(1, digits(r.add(11)));
            if (code.equals("ASREQJLN")) {
                if (!r.add(28).matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}") || !r.add(24).matches("\\d{4}-\\d{2}-\\d{2}")) {
                    return r.mp("13", "Tanggal lahir atau tanggal keberangkatan tidak valid", slots);
                }
                b.amount = 25000;
            }
            if (code.equals("ASRBINT1")) b.amount = 2500;
            if (code.equals("ASRBINT2")) b.amount = 5000;
            if (b.amount <= 0) return r.mp("13", "Nominal pembayaran belum diisi", slots);
            b.lines.add((code.startsWith("PLN") ? "IDPEL       : " : code.startsWith("KK") ? "NO. KARTU   : " : "ID PELANGGAN: ") + b.customer);
            if (b.customer2 != null && !b.customer2.isEmpty()) b.lines.add("ID PELANGGAN 2: " + b.customer2);
            b.lines.add("NAMA        : " + b.name);
            b.lines.add("PRODUK      : " + p.name);
            if (code.startsWith("PLN")) b.lines.add("TARIF/DAYA  : R1/" + (900 + (h % 4) * 400) + " VA");
            if (code.equals("ASRBPJSKS")) b.lines.add("PERIODE     : " + Math.max(1, digits(r.add(11))) + " BULAN");
            if (code.equals("ASREQJLN")) b.lines.add("BERANGKAT   : " + r.add(28) + "*TGL LAHIR   : " + r.add(24));
            if (!code.equals("PLNPRA") && !code.startsWith("KK") && !code.startsWith("ASR")) {
                b.lines.add("PERIODE     : " + Accounts.format(new java.util.Date(), "MMM yyyy").toUpperCase(Locale.US));
            }
            b.lines.add((code.equals("PLNPRA") ? "NOMINAL TOKEN: Rp " : "TAGIHAN     : Rp ") + money(b.amount));
        }
        b.reff = String.valueOf(nextInquiry++);
        bills.put(b.reff, b);

        List<String> lines = new ArrayList<>(b.lines);
        lines.add("ADMIN BANK  : Rp " + money(b.admin));
        lines.add("TOTAL BAYAR : Rp " + money(b.amount + b.admin));
        Map<String, Object> m = r.mp("00", "Tagihan " + b.customer + " a.n. " + b.name + " sebesar Rp " + money(b.amount + b.admin), slots);
        m.put("outlet_id", a.id);
        Map<String, Object> inc = Req.incOf(m);
        inc.put("reff_id", b.reff);
        inc.put("amount", String.valueOf(b.amount));
        inc.put("admin", String.valueOf(b.admin));
        inc.put("balance", String.valueOf(a.balance));
        inc.put("biller_product_code", p.name);
        inc.put("customer_name", b.name);
        m.put("struks", join(lines));
        m.put("inbox", String.valueOf(a.unread()));
        return m;
    }

    /** PAY of a bill: only with the reff_id of this agent's inquiry of this product; charges amount + admin - voucher. */
    private Object payBill(Req r, Catalog.Product p) {
        int slots = r.adds().size();
        Accounts.Account a = r.mpAccount(slots);
        Bill b = bills.get(r.inc("reff_id"));
        if (b == null || !b.product.equals(p.code) || !b.account.equals(a.id)) {
            return r.mp("14", "Data tagihan tidak ditemukan. Silakan ulangi cek tagihan.", slots);
        }
        String voucher = voucherCode(r);
        long off = discount(voucher, b.amount + b.admin);
        // The voucher comes off the bill amount first, and any remainder comes off the admin fee.
        // For example, amount 3000, admin 2500 and off 5000 debit 0 plus 500. The total still
        // equals amount + admin - off.
        Accounts.Trx t = r.accounts().debit(a, p.code, b.customer, b.amount - Math.min(off, b.amount),
                b.admin - Math.max(0, off - b.amount), p.name + " " + b.customer + " a.n. " + b.name);
        if (t == null) return short_(r, a, b.amount + b.admin - off, slots);
        bills.remove(b.reff);
        t.extra.put("name", b.name);
        if (b.customer2 != null && !b.customer2.isEmpty()) t.extra.put("customer2", b.customer2);

        List<String> lines = new ArrayList<>();
        lines.add("STRUK PEMBAYARAN " + p.name.toUpperCase(Locale.US));
        lines.add("TANGGAL     : " + Accounts.format(t.time, "dd-MM-yyyy HH:mm"));
        lines.add("NO. REF     : " + t.id);
        lines.addAll(b.lines);
        if (p.code.equals("PLNPRA")) {
            String token = String.format(Locale.US, "%020d", Math.abs((t.id + b.customer).hashCode()) * 7919L);
            lines.add("TOKEN       : " + token.replaceAll("(\\d{4})(?=\\d)", "$1-"));
        }
        lines.add("ADMIN BANK  : Rp " + money(b.admin));
        if (off > 0) lines.add("VOUCHER     : -Rp " + money(off) + " (" + voucher.toUpperCase(Locale.US) + ")");
        lines.add("TOTAL BAYAR : Rp " + money(b.amount + b.admin - off));
        lines.add("Simpan struk ini sebagai bukti pembayaran yang sah");
        return paid(r, a, t, p, b.amount, b.admin, off, lines, slots);
    }

    // ------------------------------------------------------------------ shared

    private Map<String, Object> paid(Req r, Accounts.Account a, Accounts.Trx t, Catalog.Product p, long amount, long admin,
                                     long off, List<String> lines, int slots) {
        String struk = join(lines);
        t.extra.put("struk", struk);
        t.extra.put("voucher", String.valueOf(off));
        Map<String, Object> m = r.mp("00", "Transaksi " + p.name + " berhasil. No. Ref " + t.id, slots);
        m.put("outlet_id", a.id);
        Map<String, Object> inc = Req.incOf(m);
        inc.put("reff_id", t.id);
        inc.put("amount", String.valueOf(amount));
        inc.put("admin", String.valueOf(admin));
        inc.put("balance", String.valueOf(a.balance));
        inc.put("biller_product_code", p.name);
        m.put("struks", struk);
        m.put("inbox", String.valueOf(a.unread()));
        return m;
    }

    /** rc 06: the balance is short of the total. */
    private static Map<String, Object> short_(Req r, Accounts.Account a, long total, int slots) {
        return r.mp("06", "Saldo Anda Rp " + money(a.balance) + " tidak mencukupi untuk transaksi sebesar Rp " + money(total), slots);
    }

    private static String first(String... values) {
        for (String v : values) if (v != null && !v.trim().isEmpty()) return v.trim();
        return "";
    }

    /** includes.amount as plain digits (anything else, e.g. "50.000", is no amount: 0). */
    private static long amount(Req r) {
        String s = r.inc("amount").trim();
        return s.matches("[0-9]{1,15}") ? Long.parseLong(s) : 0;
    }

    private static long digits(String s) {
        String d = s == null ? "" : s.replaceAll("[^0-9]", "");
        try {
            return d.isEmpty() ? 0 : Long.parseLong(d);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** 1250000 -> "1.250.000" */
    static String money(long v) {
        return Accounts.rupiah(v).replace(",00", "");
    }

    private static String join(List<String> lines) {
        StringBuilder b = new StringBuilder();
        for (String l : lines) {
            if (b.length() > 0) b.append('*');
            b.append(l);
        }
        return b.toString();
    }
}
