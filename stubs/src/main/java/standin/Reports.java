package standin;

/*
 * Stand-in server part: the reports for a date range and the
 * sharing of a past receipt, all read from the agent's transactions in
 * Accounts.
 *
 *   MP :REPMERC  [0] table, [1]..[2] yyyy-MM-dd range, [4] option (handed on by Cash, which
 *                keeps the cash area's "payment" + "PRODUCT:ID:IN" case):
 *                mutasi_saldo          aaData [id, time, product, note, credit, debit, balance]
 *                payment               aaData [no, reff, time, product, note, nominal, status]
 *                bonus_komisi_trx      aaData [id, time, "", reff, nominal, "Poin transaksi <product> [<customer>]"]
 *                bonus_komisi_afiliasi aaData [id, time, "", reff, nominal, "Bonus upline dari <id> untuk trx <product> [<customer>]"]
 *                list_transfer         data_detail[{id_outlet, id_transaksi, waktu_transaksi, keterangan,
 *                                      nominal, nama_pemilik, id_produk, struk}] ([4] receive / send)
 *                cu_transfer           [5] transfer id -> struks
 *   MP ADMTRASI:CU  includes.reff_id -> struks ("*" line breaks); a flight ticket answers its carrier
 *                as product_code and the booking code as customer_id_1; a train ticket its booking slots
 *                as additional_datas and the e-ticket URL as e_tiket
 *   GET mp/index.php/qrpayment/omzet_harian {id_outlet, date_start, date_end} -> result[{tanggal, omzet_transaksi}]
 *   POST api/crypter {data "<merchantid>,<reff>,bb,fb"} -> data = a share id; web/share?id= shows it.
 */

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Reports implements StandInServer.Handler {

    private static final int SLOTS = 6;
    /** share id -> {agent, reff} */
    private final Map<String, String[]> shares = new LinkedHashMap<>();

    static void register(StandInServer s) {
        Reports h = new Reports();
        s.mp("ADMTRASI:CU", h);
        s.route("mp/index.php/qrpayment/omzet_harian", h);
        s.route("api/crypter", h);
        s.route("web/share", h);
    }

    /** The REPMERC tables other than the cash area's (handed on by Cash.report). */
    static Object report(Req r) {
        return new Reports().handle(r);
    }

    @Override
    public Object handle(Req r) {
        if ("api".equals(r.host)) return crypter(r);
        if ("web".equals(r.host)) return share(r);
        if ("mp".equals(r.host) && !r.path.isEmpty()) return turnover(r);
        Accounts.Account a = r.mpAccount(SLOTS);
        if ("ADMTRASI".equals(r.str("processing_code"))) return reprint(r, a);
        String from = r.add(1), to = r.add(2);
        List<Object> rows = new ArrayList<>();
        switch (r.add(0)) {
            case "mutasi_saldo":
                long prev = Long.MIN_VALUE;
                for (Accounts.Trx t : r.accounts().history(a)) {
                    boolean credit = credit(t, prev);
                    prev = t.balanceAfter;
                    if (!in(t, from, to)) continue;
                    rows.add(0, Json.list(t.id, time(t), name(t), t.description, credit ? String.valueOf(t.amount) : "0",
                            credit ? "0" : String.valueOf(t.amount + t.fee), String.valueOf(t.balanceAfter)));
                }
                break;
            case "payment":
                for (Accounts.Trx t : payments(r, a, from, to)) {
                    rows.add(0, Json.list(String.valueOf(rows.size() + 1), t.id, time(t), name(t),
                            t.description, String.valueOf(t.amount + t.fee), "Sukses"));
                }
                break;
            case "bonus_komisi_trx":
                for (Accounts.Trx t : payments(r, a, from, to)) {
                    Catalog.Product p = Catalog.product(t.product);
                    if (p == null || p.cashback <= 0) continue;
                    rows.add(0, Json.list("C" + t.id, time(t), "", t.id, String.valueOf(p.cashback),
                            "Poin transaksi " + name(t) + " [" + t.customer + "]"));
                }
                break;
            case "bonus_komisi_afiliasi":
                for (Accounts.Account down : r.accounts().all()) {
                    if (!a.id.equals(down.upline)) continue;
                    for (Accounts.Trx t : payments(r, down, from, to)) {
                        Catalog.Product p = Catalog.product(t.product);
                        if (p == null || p.cashback < 2) continue;
                        rows.add(0, Json.list("A" + t.id, time(t), "", t.id, String.valueOf(p.cashback / 2),
                                "Bonus upline dari " + down.id + " untuk trx " + name(t) + " [" + t.customer + "]"));
                    }
                }
                break;
            case "list_transfer":
                boolean receive = !"send".equals(r.add(4));
                List<Object> list = new ArrayList<>();
                for (Accounts.Trx t : transfers(r, a, receive)) {
                    if (!in(t, from, to)) continue;
                    Accounts.Account other = r.accounts().find(t.customer);
                    list.add(0, Json.map("id_outlet", t.customer, "id_transaksi", t.id, "waktu_transaksi", time(t),
                            "keterangan", t.description, "nominal", String.valueOf(t.amount),
                            "nama_pemilik", other == null ? "" : other.owner, "id_produk", t.product, "struk", ""));
                }
                Map<String, Object> m = r.mp("00", "Sukses", SLOTS);
                m.put("data_detail", list);
                return m;
            case "cu_transfer":
                for (Accounts.Trx t : transfers(r, a, !"send".equals(r.add(4)))) {
                    if (t.id.equals(r.add(5))) {
                        Map<String, Object> s = r.mp("00", "Sukses", SLOTS);
                        s.put("struks", struk("TRANSFER SALDO", t).replace("*", "<br>"));
                        return s;
                    }
                }
                return r.mp("14", "Transfer " + r.add(5) + " tidak ditemukan", SLOTS);
            default:
                return r.server.missing(r, "mp#:REPMERC " + r.add(0));
        }
        Map<String, Object> m = r.mp("00", "Sukses", SLOTS);
        m.put("data_detail", Json.list(Json.map("aaData", rows, "iTotalRecords", String.valueOf(rows.size()))));
        return m;
    }

    /** ADMTRASI CU: the receipt of one of the agent's payments (or its flight / train booking). */
    private Object reprint(Req r, Accounts.Account a) {
        Accounts.Trx t = r.accounts().findTrx(r.inc("reff_id"));
        if (t == null || !t.merchant.equals(a.id)) return r.mp("14", "Transaksi " + r.inc("reff_id") + " tidak ditemukan", SLOTS);
        Map<String, Object> m = r.mp("00", "Sukses", SLOTS);
        Map<String, Object> inc = Req.incOf(m);
        inc.put("admin", String.valueOf(t.fee));
        inc.put("amount", String.valueOf(t.amount));
        if (t.product.startsWith("TP") && t.extra.containsKey("booking")) {
            inc.put("product_code", t.product);
            inc.put("customer_id_1", t.extra.get("booking"));
        } else if (t.product.equals("TKAI") && t.extra.containsKey("booking")) {
            Trains.Booking b = Trains.bookings(r.server).get(Req.text(t.extra.get("booking")));
            inc.put("product_code", t.product);
            if (b != null && b.slots != null) m.put("additional_datas", new ArrayList<>(b.slots));
            m.put("e_tiket", r.baseUrl() + "/web/invoice/invoice/tiket/kai/" + t.id);
        }
        m.put("struks", struk("CETAK ULANG STRUK", t));
        return m;
    }

    /** GET omzet_harian: the agent's received transfers per day of the range. */
    private Object turnover(Req r) {
        Accounts.Account a = r.apiAccount("id_outlet");
        Map<String, Long> days = new LinkedHashMap<>();
        for (Accounts.Trx t : transfers(r, a, true)) {
            if (!in(t, r.str("date_start"), r.str("date_end"))) continue;
            String day = Accounts.format(t.time, "yyyy-MM-dd");
            days.put(day, (days.containsKey(day) ? days.get(day) : 0L) + t.amount);
        }
        List<Object> result = new ArrayList<>();
        for (Map.Entry<String, Long> e : days.entrySet()) {
            result.add(Json.map("tanggal", e.getKey(), "omzet_transaksi", String.valueOf(e.getValue())));
        }
        return Json.map("rc", "00", "result", result);
    }

    /** POST crypter: a share id for "<merchantid>,<reff>,bb,fb". */
    private Object crypter(Req r) {
        String[] data = r.str("data").split(",");
        Accounts.Account a = data.length < 2 ? r.account() : r.accounts().find(data[0]);
        if (a == null) return Req.api("14", "Agen tidak dikenal");
        String id = "BB-" + (shares.size() + 1001);
        shares.put(id, new String[]{a.id, data.length < 2 ? "" : data[1]});
        return Req.api("00", id);
    }

    /** GET web/share?id=: the page a shared link opens. */
    private Object share(Req r) {
        String[] s = shares.get(r.str("id"));
        if (s == null) return StandInServer.Reply.json(404, Req.api("14", "Tautan tidak ditemukan"));
        Accounts.Account a = r.accounts().find(s[0]);
        Accounts.Trx t = r.accounts().findTrx(s[1]);
        return StandInServer.Reply.html("<!DOCTYPE html><html><body><h3>Transaksi melalui agen " + a.owner + " (" + a.id + ")</h3>"
                + (t == null ? "" : "<p>" + struk("STRUK", t).replace("*", "<br>") + "</p>") + "</body></html>");
    }

    private static List<Accounts.Trx> payments(Req r, Accounts.Account a, String from, String to) {
        List<Accounts.Trx> l = new ArrayList<>();
        long prev = Long.MIN_VALUE;
        for (Accounts.Trx t : r.accounts().history(a)) {
            boolean credit = credit(t, prev);
            prev = t.balanceAfter;
            if (!credit && "SUKSES".equals(t.status) && in(t, from, to)) l.add(t);
        }
        return l;
    }

    private static List<Accounts.Trx> transfers(Req r, Accounts.Account a, boolean receive) {
        List<Accounts.Trx> l = new ArrayList<>();
        for (Accounts.Trx t : r.accounts().history(a)) {
            if (t.product.equals("SCTI") && t.description.startsWith(receive ? "Transfer dari" : "Transfer ke")) l.add(t);
        }
        return l;
    }

    /**
     * Whether a transaction put money in: Accounts logs both ways alike, so this is read from the
     * balance before it (a fall of amount + fee is a payment, a rise of amount a credit), else
     * from its kind.
     */
    private static boolean credit(Accounts.Trx t, long before) {
        if (before != Long.MIN_VALUE && before - t.balanceAfter == t.amount + t.fee) return false;
        if (before != Long.MIN_VALUE && t.balanceAfter - before == t.amount) return true;
        return t.product.equals("DEPOSIT") || t.product.equals("VOUCHER") || t.description.matches("(?i).*\\b(dari|terima)\\b.*");
    }

    private static boolean in(Accounts.Trx t, String from, String to) {
        String day = Accounts.format(t.time, "yyyy-MM-dd");
        return day.compareTo(from) >= 0 && day.compareTo(to) <= 0;
    }

    private static String time(Accounts.Trx t) {
        return Accounts.format(t.time, "yyyy-MM-dd HH:mm:ss");
    }

    /** The product as the report names it ("Kereta Api" is what the app looks for to reopen a train booking). */
    private static String name(Accounts.Trx t) {
        if (t.product.equals("TKAI")) return "Kereta Api";
        if (t.product.equals("SCTI")) return "Transfer Saldo";
        if (t.product.startsWith("TP")) return "Pesawat " + Flights.carrierName(t.product);
        Catalog.Product p = Catalog.product(t.product);
        return p == null ? t.product : p.name;
    }

    private static String struk(String title, Accounts.Trx t) {
        return title + "*TANGGAL     : " + Accounts.format(t.time, "dd-MM-yyyy HH:mm") + "*NO. REF     : " + t.id
                + "*PRODUK      : " + name(t) + "*ID PELANGGAN: " + t.customer + "*KETERANGAN  : " + t.description
                + "*NOMINAL     : Rp " + Accounts.rupiah(t.amount) + "*ADMIN       : Rp " + Accounts.rupiah(t.fee)
                + "*TOTAL       : Rp " + Accounts.rupiah(t.amount + t.fee) + "*STATUS      : SUKSES";
    }
}
