package standin;

/*
 * Stand-in server part: the flight ticket calls. It keeps a few
 * daily flights per carrier on every route between the airports of Catalog.AIRPORTS (direct, or
 * with one transit; an adult, child and infant fare), bookings by code with their passengers and a
 * payment deadline, payments charged to the agent's balance through Accounts (with a receipt and
 * an e-ticket PDF), SMS resends, and refund requests with a status.
 *
 *   MP RESTIKET <carrier>  [8] AVAIL: [12] org, [13] des, [14] date, [16..18] passengers -> [47] flights
 *                          [8] FARE: [22..25] legs -> [67] adult fare
 *                          [8] BOOKING: [22..25] legs, adults [26+3i], children [27+3i], infants
 *                              [28+3i] -> [0] booking code, reff_id, [67] adult fare, balance
 *                          [8] SEARCH, [19] "05": reff_id, customer_id_1 = code -> [47] the booking,
 *                              [16..18], [60] deadline, [71] transits, e_tiket, struks
 *   MP RESTIKET AIRPORT    [19] "04": [22] code, [23] carrier, [24]/[25] booking dates -> [47] rows
 *                          joined by '|'; [19] "15": reff_id -> the booking SMS sent again. Step
 *                          "01" (airports, carriers) is Start's, which hands the other steps here.
 *   MP PAYTIKET <carrier>  [8] ISSUE: [48] code, reff_id -> the booking paid from the balance
 *   api/pesawat/insertRefund   POST form {id, id_produk, kode_booking, kode_split, catatan, penumpang_n}
 *   api/pesawat/getDataRefund  GET {id, limit, offset} -> data[]{id_produk, kode_booking, status, submitter_catatan}
 *   api/products/offline-cashback  GET {id_outlet, id_produk} -> rc ["00"], data[] tiers (the train
 *                          part answers the same path with the same tiers)
 *   api/customers          GET {q: "id_group_produk-eq-4019,id_outlet-eq-ID,jenis_pax-eq-ADULT|CHILD|INFANT"}
 *                          -> data[] the passengers of the outlet's flight bookings; another group
 *                          goes to the route registered before this part (the train part's history)
 *   web/invoice?ispdf=pdf&url=<…/invoice/tiket/pesawat/reff>  the e-ticket PDF of an issued booking
 *                          (other documents go to the route that answered web/invoice before this part)
 *
 * Encrypted bodies: none here. MP messages are longer than 245 bytes; the refund post, the refund
 * list and the cashback tiers are sent unencrypted.
 */

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

public final class Flights {

    private static final String[][] ROUTES = {
            {"mp#RESTIKET", "restiket"},
            {"mp#PAYTIKET", "issue"},
            {"api/pesawat/insertRefund", "refund"},
            {"api/pesawat/getDataRefund", "refunds"},
            {"api/products/offline-cashback", "cashback"},
            {"api/customers", "customers"},
            {"web/invoice", "invoice"},
    };

    /** PesawatMessage has 0x59 additional_datas slots. */
    static final int SLOTS = 0x59;
    /** service fee of a booking, added to the fares */
    public static final long ADMIN = 15000;
    public static final int HOLD_HOURS = 3;
    private static final int LAYOVER = 60;
    private static final Locale ID = new Locale("id", "ID");

    /**
     * Daily flights on every route: carrier, flight number ("GA 404", or "GA 310>GA 345" with one
     * transit), departure, minutes per leg, adult fare, and "1" when the availability carries the
     * fare ("0": the list shows "check price" and the fare comes from the FARE step). A child pays
     * 75% and an infant 10% of the adult fare.
     */
    static final String[][] FLIGHTS = {
            {"TPGA", "GA 404", "06:00", "110", "1250000", "0"},
            {"TPGA", "GA 310>GA 345", "13:30", "80", "1450000", "0"},
            {"TPQG", "QG 682", "07:15", "105", "780000", "1"},
            {"TPJT", "JT 34", "05:40", "110", "695000", "1"},
            {"TPJT", "ID 6502", "16:20", "100", "845000", "1"},
            {"TPQZ", "QZ 7510", "09:05", "105", "640000", "1"},
            {"TPSJ", "SJ 272>SJ 585", "11:40", "75", "720000", "1"},
    };

    /** Cashback tiers of `products/offline-cashback`: min, max, cashback. */
    static final String[][] CASHBACK = {
            {"0", "149999", "1000"},
            {"150000", "499999", "3000"},
            {"500000", "99999999", "7500"},
    };

    /** One leg of a flight on a date. */
    public static final class Leg {
        public String no, from, to, dep, arr;

        String key() {
            return no + " " + from + " " + to + " " + dep + "-" + arr;
        }
    }

    /** A flight of FLIGHTS on a route and date. */
    public static final class Flight {
        public String carrier, date;
        public long fare;
        public boolean priced;
        public final List<Leg> legs = new ArrayList<>();

        /** "GA 310 CGK SUB 13:30-14:50>GA 345 SUB DPS 15:50-17:10", the flight key of the list. */
        public String key() {
            StringBuilder b = new StringBuilder();
            for (Leg l : legs) b.append(b.length() == 0 ? "" : ">").append(l.key());
            return b.toString();
        }

        /** A leg record: [0] "1" (seats), [3] price, [5] date, [8]/[9] times, [10] flight no, [11]/[12] airports. */
        String record(int i, long price) {
            Leg l = legs.get(i);
            return "1;Y;9;" + price + ";;" + date + ";" + carrier + ";ADT;" + l.dep + ";" + l.arr + ";"
                    + l.no.replace(" ", "") + ";" + l.from + ";" + l.to + ";Y";
        }

        long fare(String type) {
            return "CHD".equals(type) ? fare * 3 / 4 : "INF".equals(type) ? fare / 10 : fare;
        }
    }

    public static final class Booking {
        public String code, reff, outlet, carrier, date, phone = "", email = "";
        /** BOOKING, ISSUED or EXPIRED */
        public String state = "BOOKING";
        public String refund = "", payReff = "", bookedAt, deadline, issuedAt = "";
        public long price, fee = ADMIN;
        public int adults, children, infants, sms;
        public Flight flight;
        /** type (ADT, CHD, INF), title (MR, MRS, …), first name, last name, birth date yyyy-MM-dd, ID number, address, postcode */
        public final List<String[]> pax = new ArrayList<>();

        public long total() {
            return price + fee;
        }

        public String status() {
            if (!refund.isEmpty()) return "Tiket Terbit, " + refund;
            return state.equals("ISSUED") ? "Tiket Terbit" : state.equals("EXPIRED") ? "Batas Waktu Habis" : "Menunggu Pembayaran";
        }
    }

    public static final class Refund {
        public String id, outlet, carrier, code, split, note, created;
        /** 0 not processed, 1 in progress, 2 done */
        public String status = "0";
        public final List<String> passengers = new ArrayList<>();
    }

    private static final Map<StandInServer, Flights> ALL = new WeakHashMap<>();

    private final StandInServer server;
    /** the passenger history route of the other ticket groups, registered before this part (or null) */
    private StandInServer.Handler otherCustomers;
    /** the route that answered web/invoice before this part (the plain web pages), for the other documents */
    private StandInServer.Handler otherInvoice;
    /** the train part's e-ticket route, for train addresses */
    private StandInServer.Handler trainTicket;
    private final Map<String, Booking> bookings = new LinkedHashMap<>();
    private final List<Refund> refunds = new ArrayList<>();
    /** every MP step answered, as "STEP CARRIER" ("AVAIL TPGA", "ISSUE TPJT", …) */
    public final List<String> calls = java.util.Collections.synchronizedList(new ArrayList<String>());
    private int next = 101;

    private Flights(StandInServer server) {
        this.server = server;
    }

    static void register(StandInServer s) {
        final Flights f = new Flights(s);
        synchronized (ALL) {
            ALL.put(s, f);
        }
        f.otherCustomers = earlier(s, "api/customers");
        f.otherInvoice = earlier(s, "web/invoice") != null ? earlier(s, "web/invoice") : earlier(s, "web/*");
        f.trainTicket = earlier(s, "web/invoice/invoice/tiket/kai/*");
        for (final String[] route : ROUTES) {
            s.route(route[0], new StandInServer.Handler() {
                @Override
                public Object handle(Req r) throws Exception {
                    return f.handle(route[1], r);
                }
            });
        }
    }

    /** The handler registered for the key before this part, or null. */
    private static StandInServer.Handler earlier(StandInServer s, String key) {
        return s.route(key);
    }

    /** The flight store of a server (for tests and tools). */
    public static Flights of(StandInServer s) {
        synchronized (ALL) {
            return ALL.get(s);
        }
    }

    /** RESTIKET AIRPORT steps other than "01" (Start answers that one): booking lookup and SMS. */
    static Object airportStep(Req r) {
        Flights f = of(r.server);
        synchronized (f) {
            return f.airport(r);
        }
    }

    private synchronized Object handle(String call, Req r) throws Exception {
        switch (call) {
            case "restiket": return restiket(r);
            case "issue": return issue(r);
            case "refund": return refund(r);
            case "refunds": return refunds(r);
            case "cashback": return cashback();
            case "customers": return customers(r);
            case "invoice": return invoice(r);
            default: throw new IllegalStateException(call);
        }
    }

    // ------------------------------------------------------------------ flights

    static String carrierName(String code) {
        for (String[] c : Catalog.CARRIERS) if (c[0].equals(code)) return c[1];
        return code;
    }

    static boolean airport(String code) {
        for (String[] a : Catalog.AIRPORTS) if (a[1].equals(code)) return true;
        return false;
    }

    private static String hhmm(int minutes) {
        minutes = ((minutes % 1440) + 1440) % 1440;
        return String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60);
    }

    static Flight flight(String[] f, String org, String des, String date) {
        Flight fl = new Flight();
        fl.carrier = f[0];
        fl.date = date;
        fl.fare = Long.parseLong(f[4]);
        fl.priced = f[5].equals("1");
        String[] nos = f[1].split(">");
        String via = "";
        for (String v : new String[]{"SUB", "JOG", "SRG"}) {
            if (via.isEmpty() && !v.equals(org) && !v.equals(des)) via = v;
        }
        int minutes = Integer.parseInt(f[3]);
        String[] hm = f[2].split(":");
        int t = Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]);
        for (int i = 0; i < nos.length; i++) {
            Leg l = new Leg();
            l.no = nos[i];
            l.from = i == 0 ? org : via;
            l.to = i == nos.length - 1 ? des : via;
            l.dep = hhmm(t);
            l.arr = hhmm(t + minutes);
            t += minutes + LAYOVER;
            fl.legs.add(l);
        }
        return fl;
    }

    static List<Flight> flights(String carrier, String org, String des, String date) {
        List<Flight> l = new ArrayList<>();
        for (String[] f : FLIGHTS) if (f[0].equals(carrier)) l.add(flight(f, org, des, date));
        return l;
    }

    /** The flight of a leg record list (FARE, BOOKING): the first leg's number and date, the last leg's arrival. */
    static Flight flightOf(String carrier, List<String> records) {
        List<String[]> legs = new ArrayList<>();
        for (String rec : records) if (!rec.isEmpty()) legs.add(rec.split(";", -1));
        if (legs.isEmpty() || legs.get(0).length < 13) return null;
        String[] first = legs.get(0), last = legs.get(legs.size() - 1);
        for (String[] f : FLIGHTS) {
            if (f[0].equals(carrier) && f[1].split(">")[0].replace(" ", "").equals(first[10])) {
                return flight(f, first[11], last[12], first[5]);
            }
        }
        return null;
    }

    /** yyyy-MM-dd from "yyyy-MM-dd" or "MM/dd/yyyy" ("" when neither). */
    static String isoDate(String s) {
        for (String p : new String[]{"yyyy-MM-dd", "MM/dd/yyyy"}) {
            try {
                SimpleDateFormat f = new SimpleDateFormat(p, Locale.US);
                f.setLenient(false);
                return Accounts.format(f.parse(s.trim()), "yyyy-MM-dd");
            } catch (ParseException e) {
                // next pattern
            }
        }
        return "";
    }

    static String reformat(String iso, String pattern) {
        try {
            return new SimpleDateFormat(pattern, ID).format(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(iso));
        } catch (ParseException e) {
            return iso;
        }
    }

    // ------------------------------------------------------------------ RESTIKET <carrier>

    private Object restiket(Req r) {
        Accounts.Account a = r.mpAccount(SLOTS);
        String step = r.add(8), carrier = r.inc("product_code");
        calls.add(step + " " + carrier);
        switch (step) {
            case "AVAIL": return avail(r, carrier);
            case "FARE": return fare(r, carrier);
            case "BOOKING": return book(r, a, carrier);
            case "SEARCH": return detail(r, a, carrier);
            default: return r.mp("12", "Langkah " + step + " tidak dikenal", SLOTS);
        }
    }

    private Object avail(Req r, String carrier) {
        String org = r.add(12), des = r.add(13), date = isoDate(r.add(14));
        if (!airport(org) || !airport(des) || org.equals(des)) {
            return r.mp("14", "Rute " + org + " - " + des + " tidak tersedia", SLOTS);
        }
        if (date.isEmpty() || date.compareTo(Accounts.format(new Date(), "yyyy-MM-dd")) < 0) {
            return r.mp("05", "Tanggal keberangkatan " + r.add(14) + " tidak valid", SLOTS);
        }
        List<Flight> fl = flights(carrier, org, des, date);
        if (fl.isEmpty()) return r.mp("14", "Jadwal " + carrierName(carrier) + " tidak tersedia", SLOTS);
        StringBuilder b = new StringBuilder();
        for (Flight f : fl) {
            if (b.length() > 0) b.append('#');
            b.append(f.key()).append('|').append(f.record(0, f.priced ? f.fare : 0));
            for (int i = 1; i < f.legs.size(); i++) b.append("::").append(f.record(i, 0));
        }
        Map<String, Object> m = r.mp("00", "Sukses", SLOTS);
        Req.addOf(m).set(47, b.toString());
        return m;
    }

    private List<String> legRecords(Req r) {
        return Arrays.asList(r.add(22), r.add(23), r.add(24), r.add(25));
    }

    private Object fare(Req r, String carrier) {
        Flight f = flightOf(carrier, legRecords(r));
        if (f == null) return r.mp("14", "Penerbangan tidak ditemukan, silakan cari ulang jadwal", SLOTS);
        Map<String, Object> m = r.mp("00", "Harga tiket " + f.legs.get(0).no, SLOTS);
        Req.addOf(m).set(67, String.valueOf(f.fare));
        return m;
    }

    private Object book(Req r, Accounts.Account a, String carrier) {
        Flight f = flightOf(carrier, legRecords(r));
        if (f == null) return r.mp("14", "Penerbangan tidak ditemukan, silakan cari ulang jadwal", SLOTS);
        int adults = (int) num(r.add(16)), children = (int) num(r.add(17)), infants = (int) num(r.add(18));
        if (adults < 1) return r.mp("05", "Jumlah penumpang dewasa minimal 1", SLOTS);
        Booking b = new Booking();
        String[] types = {"ADT", "CHD", "INF"};
        int[] counts = {adults, children, infants};
        for (int t = 0; t < 3; t++) {
            for (int i = 0; i < counts[t]; i++) {
                String[] p = r.add(26 + t + 3 * i).split(";", -1);
                if (p.length < 5 || !p[0].equals(types[t]) || p[2].trim().isEmpty()) {
                    return r.mp("05", "Data penumpang " + types[t] + " " + (i + 1) + " tidak lengkap", SLOTS);
                }
                b.pax.add(new String[]{types[t], p[1], p[2].trim(), p[3].trim(), isoDate(p[4]), t == 0 ? field(p, 5) : "",
                        t == 0 ? field(p, 9) : "", t == 0 ? field(p, 10) : ""});
                b.price += f.fare(types[t]);
                if (t == 0 && i == 0) {
                    b.phone = p.length > 6 ? p[6] : "";
                    b.email = p.length > 11 ? p[11] : "";
                }
            }
        }
        b.flight = f;
        b.carrier = carrier;
        b.date = f.date;
        b.adults = adults;
        b.children = children;
        b.infants = infants;
        save(b, a.id);
        Map<String, Object> m = r.mp("00", "Booking " + b.code + " berhasil, segera lakukan pembayaran sebelum " + b.deadline, SLOTS);
        Req.addOf(m).set(0, b.code);
        Req.addOf(m).set(67, String.valueOf(f.fare));
        Req.incOf(m).put("reff_id", b.reff);
        Req.incOf(m).put("balance", String.valueOf(a.balance));
        m.put("inbox", String.valueOf(a.unread()));
        return m;
    }

    private void save(Booking b, String outlet) {
        int n = next++;
        b.code = pnr(n);
        b.reff = String.valueOf(8000000 + n);
        b.outlet = outlet;
        Date now = new Date();
        b.bookedAt = Accounts.format(now, "yyyy-MM-dd HH:mm:ss");
        b.deadline = Accounts.format(new Date(now.getTime() + HOLD_HOURS * 3600000L), "yyyy-MM-dd HH:mm");
        bookings.put(b.code, b);
    }

    private static String pnr(int n) {
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder b = new StringBuilder();
        long x = n * 7919L + 104729L;
        for (int i = 0; i < 6; i++) {
            b.append(letters.charAt((int) (x % letters.length())));
            x /= letters.length();
        }
        return b.toString();
    }

    private static String field(String[] p, int i) {
        return i < p.length ? p[i].trim() : "";
    }

    private static long num(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A booking of the outlet by reff or code; marks it EXPIRED once its deadline passed unpaid. */
    private Booking find(String outlet, String reff, String code) {
        Booking found = null;
        for (Booking b : bookings.values()) {
            if (b.outlet.equals(outlet) && ((!reff.isEmpty() && b.reff.equals(reff)) || (!code.isEmpty() && b.code.equalsIgnoreCase(code)))) found = b;
        }
        if (found != null && found.state.equals("BOOKING") && Accounts.format(new Date(), "yyyy-MM-dd HH:mm").compareTo(found.deadline) > 0) {
            found.state = "EXPIRED";
        }
        return found;
    }

    /** SEARCH "05": one booking, in the fields BookingDetailActivity and BookingRefundActivity read. */
    private Object detail(Req r, Accounts.Account a, String carrier) {
        Booking b = find(a.id, r.inc("reff_id"), r.inc("customer_id_1"));
        if (b == null || !b.carrier.equals(carrier)) {
            return r.mp("14", "Booking " + r.inc("customer_id_1") + " tidak ditemukan", SLOTS);
        }
        String[] d = new String[48];
        Arrays.fill(d, "");
        d[0] = b.reff;
        d[2] = b.code;
        d[4] = reformat(b.date, "dd-MM-yyyy");
        d[5] = b.bookedAt;
        d[6] = carrierName(b.carrier);
        d[7] = String.valueOf(b.pax.size());
        d[10] = b.flight.legs.get(0).from;
        d[11] = b.flight.legs.get(b.flight.legs.size() - 1).to;
        d[12] = String.valueOf(b.adults);
        d[13] = String.valueOf(b.children);
        d[14] = String.valueOf(b.infants);
        d[18] = b.bookedAt.substring(0, 10);
        int[][] legSlots = {{-1, 20, 21, 22}, {32, 33, 36, 37}, {41, 42, 45, 46}};
        for (int i = 0; i < b.flight.legs.size() && i < 3; i++) {
            Leg l = b.flight.legs.get(i);
            if (legSlots[i][0] >= 0) d[legSlots[i][0]] = l.from;
            d[legSlots[i][1]] = l.no.replace(" ", "");
            d[legSlots[i][2]] = l.dep;
            d[legSlots[i][3]] = l.arr;
        }
        d[25] = String.valueOf(b.price);
        d[26] = String.valueOf(b.fee);
        StringBuilder pax = new StringBuilder();
        for (String[] p : b.pax) {
            if (pax.length() > 0) pax.append('#');
            pax.append(p[0]).append(':').append(p[1]).append(':').append(p[2]).append(':').append(p[3]).append(':')
                    .append(reformat(p[4], "dd/MMMM/yyyy"));
        }
        d[30] = pax.toString();
        d[34] = b.state;
        Map<String, Object> m = r.mp("00", "Sukses", SLOTS);
        List<String> add = Req.addOf(m);
        add.set(47, String.join(";", d));
        add.set(16, String.valueOf(b.adults));
        add.set(17, String.valueOf(b.children));
        add.set(18, String.valueOf(b.infants));
        add.set(60, b.deadline);
        add.set(71, String.valueOf(b.flight.legs.size() - 1));
        Req.incOf(m).put("product_code", b.carrier);
        Req.incOf(m).put("reff_id", b.reff);
        boolean issued = b.state.equals("ISSUED");
        m.put("e_tiket", issued ? server.url() + "/web/invoice/invoice/tiket/pesawat/" + b.reff : "TIDAK DITEMUKAN ETIKET");
        m.put("struks", issued ? receipt(b) : "");
        return m;
    }

    /** The receipt lines, '*' between them (the app turns them into new lines). */
    static String receipt(Booking b) {
        List<String> l = new ArrayList<>();
        l.add("STRUK PEMBAYARAN TIKET PESAWAT");
        l.add("Kode Booking : " + b.code);
        l.add("Maskapai     : " + carrierName(b.carrier));
        l.add("Penerbangan  : " + b.flight.key());
        l.add("Tanggal      : " + reformat(b.date, "dd MMMM yyyy"));
        for (String[] p : b.pax) l.add("Penumpang    : " + p[1] + " " + p[2] + " " + p[3] + " (" + p[0] + ")");
        l.add("Harga        : Rp " + Accounts.rupiah(b.price));
        l.add("Biaya Admin  : Rp " + Accounts.rupiah(b.fee));
        l.add("Total Bayar  : Rp " + Accounts.rupiah(b.total()));
        l.add("No. Ref      : " + b.payReff);
        l.add("Waktu Bayar  : " + b.issuedAt);
        return String.join("*", l);
    }

    // ------------------------------------------------------------------ RESTIKET AIRPORT

    private Object airport(Req r) {
        Accounts.Account a = r.mpAccount(SLOTS);
        String step = r.add(19);
        calls.add(r.add(8) + "/" + step + " AIRPORT");
        if (step.equals("04")) return search(r, a);
        if (step.equals("15")) return sms(r, a);
        return r.server.missing(r, "mp#RESTIKET:AIRPORT step " + step);
    }

    /** SEARCH "04": by code and carrier, or by booking date range (yyyy-MM-dd); rows joined by '|'. */
    private Object search(Req r, Accounts.Account a) {
        String code = r.add(22).trim(), carrier = r.add(23), from = r.add(24), to = r.add(25);
        List<String> rows = new ArrayList<>();
        for (Booking b : new ArrayList<>(bookings.values())) {
            if (!b.outlet.equals(a.id)) continue;
            if (!code.isEmpty()) {
                if (!b.code.equalsIgnoreCase(code) || !b.carrier.equals(carrier)) continue;
            } else {
                String day = b.bookedAt.substring(0, 10);
                if (day.compareTo(from) < 0 || day.compareTo(to) > 0) continue;
            }
            find(a.id, b.reff, "");
            rows.add(0, row(b));
        }
        if (rows.isEmpty()) {
            return r.mp("14", code.isEmpty() ? "Tidak ada booking pada " + from + " s.d. " + to
                    : "Kode booking " + code + " tidak ditemukan", SLOTS);
        }
        Map<String, Object> m = r.mp("00", "Sukses", SLOTS);
        Req.addOf(m).set(47, String.join("|", rows));
        return m;
    }

    /** A row of the booking list (BookingSearchAdapter). */
    static String row(Booking b) {
        String[] d = new String[38];
        Arrays.fill(d, "");
        Leg first = b.flight.legs.get(0), last = b.flight.legs.get(b.flight.legs.size() - 1);
        d[0] = b.reff;
        d[2] = b.code;
        d[4] = reformat(b.date, "dd-MM-yyyy");
        d[5] = b.bookedAt.substring(0, 16);
        d[8] = String.valueOf(b.total());
        d[10] = first.from;
        d[11] = last.to;
        d[12] = String.valueOf(b.adults);
        d[13] = String.valueOf(b.children);
        d[14] = String.valueOf(b.infants);
        d[18] = b.date;
        d[20] = first.no.replace(" ", "");
        d[21] = first.dep;
        d[22] = last.arr;
        d[33] = b.status();
        d[34] = b.state;
        d[36] = b.state.equals("EXPIRED") ? "99" : "00";
        d[37] = b.carrier;
        return String.join(";", d);
    }

    private Object sms(Req r, Accounts.Account a) {
        Booking b = find(a.id, r.inc("reff_id"), "");
        if (b == null) return r.mp("14", "Booking dengan referensi " + r.inc("reff_id") + " tidak ditemukan", SLOTS);
        if (b.phone.isEmpty()) return r.mp("05", "Booking " + b.code + " tidak memiliki nomor HP pemesan", SLOTS);
        b.sms++;
        return r.mp("00", "Kode booking " + b.code + " dikirim ulang ke " + b.phone, SLOTS);
    }

    // ------------------------------------------------------------------ PAYTIKET

    private Object issue(Req r) {
        Accounts.Account a = r.mpAccount(SLOTS);
        String carrier = r.inc("product_code");
        calls.add(r.add(8) + " " + carrier);
        String code = r.add(48).isEmpty() ? r.inc("customer_id_1") : r.add(48);
        Booking b = find(a.id, "", code);
        if (b == null || !b.carrier.equals(carrier)) return r.mp("14", "Kode booking " + code + " tidak ditemukan", SLOTS);
        if (b.state.equals("ISSUED")) return r.mp("05", "Booking " + b.code + " sudah dibayar", SLOTS);
        if (b.state.equals("EXPIRED")) return r.mp("05", "Booking " + b.code + " sudah melewati batas waktu pembayaran", SLOTS);
        Accounts.Trx t = r.accounts().debit(a, b.carrier, b.code, b.price, b.fee,
                "Tiket pesawat " + carrierName(b.carrier) + " " + b.code);
        if (t == null) {
            return r.mp("06", "Saldo Anda tidak mencukupi untuk membayar Rp " + Accounts.rupiah(b.total()), SLOTS);
        }
        markIssued(b, t);
        Map<String, Object> m = r.mp("00", "Pembayaran booking " + b.code + " berhasil, tiket telah diterbitkan", SLOTS);
        Req.incOf(m).put("balance", String.valueOf(a.balance));
        m.put("struks", receipt(b));
        return m;
    }

    private void markIssued(Booking b, Accounts.Trx t) {
        b.state = "ISSUED";
        b.payReff = t.id;
        b.issuedAt = Accounts.format(t.time, "yyyy-MM-dd HH:mm:ss");
        t.extra.put("booking", b.code);
    }

    // ------------------------------------------------------------------ refunds

    /** POST form {id, id_produk, kode_booking, kode_split, catatan, penumpang_1..n}. */
    private Object refund(Req r) {
        Accounts.Account a = r.apiAccount("id");
        String code = r.str("kode_booking");
        Booking b = find(a.id, "", code);
        if (b == null || !b.carrier.equals(r.str("id_produk"))) return Req.api("14", "Kode booking " + code + " tidak ditemukan");
        if (!b.state.equals("ISSUED")) return Req.api("05", "Booking " + b.code + " belum diterbitkan, tidak dapat direfund");
        if (!b.refund.isEmpty()) return Req.api("05", "Refund booking " + b.code + " sudah diajukan");
        Refund f = new Refund();
        for (int i = 1; !r.str("penumpang_" + i).isEmpty(); i++) {
            String name = r.str("penumpang_" + i);
            boolean known = false;
            for (String[] p : b.pax) known |= p[2].equalsIgnoreCase(name);
            if (!known) return Req.api("05", "Penumpang " + name + " tidak ada pada booking " + b.code);
            f.passengers.add(name);
        }
        if (f.passengers.isEmpty()) return Req.api("05", "Pilih penumpang yang akan direfund");
        if (r.str("catatan").trim().length() < 10) return Req.api("05", "Alasan refund minimal 10 karakter");
        add(f, b, r.str("kode_split"), r.str("catatan"));
        return Req.api("00", "Pengajuan refund " + b.code + " diterima dengan nomor " + f.id);
    }

    private void add(Refund f, Booking b, String split, String note) {
        f.id = String.valueOf(500 + refunds.size() + 1);
        f.outlet = b.outlet;
        f.carrier = b.carrier;
        f.code = b.code;
        f.split = split;
        f.note = note.trim();
        f.created = Accounts.now();
        refunds.add(f);
        b.refund = "REFUND DIAJUKAN";
    }

    /** GET {id, limit, offset}: the outlet's refund requests, newest first. */
    private Object refunds(Req r) {
        Accounts.Account a = r.apiAccount("id");
        List<Object> l = new ArrayList<>();
        for (int i = refunds.size() - 1; i >= 0; i--) {
            Refund f = refunds.get(i);
            if (!f.outlet.equals(a.id)) continue;
            l.add(Json.map("id", f.id, "id_produk", f.carrier, "kode_booking", f.code, "kode_split", f.split,
                    "penumpang", String.join(", ", f.passengers), "status", f.status,
                    "submitter_catatan", f.note, "created_at", f.created));
        }
        return Req.apiList(Req.page(l, r.num("offset", 0), r.num("limit", 100)));
    }

    // ------------------------------------------------------------------ passenger history

    /** GET customers {q: "id_group_produk-eq-G,id_outlet-eq-ID,jenis_pax-eq-ADULT|CHILD|INFANT"}. */
    private Object customers(Req r) throws Exception {
        Map<String, String> q = new LinkedHashMap<>();
        for (String f : r.str("q").split(",")) {
            String[] p = f.split("-eq-", 2);
            if (p.length == 2) q.put(p[0].trim(), p[1].trim());
        }
        if (!"4019".equals(q.get("id_group_produk")) && otherCustomers != null) return otherCustomers.handle(r);
        Accounts.Account a = r.accounts().find(q.get("id_outlet"));
        if (a == null) return Req.api("14", "ID Agen " + q.get("id_outlet") + " tidak terdaftar");
        if (!"4019".equals(q.get("id_group_produk"))) return Req.apiList(new ArrayList<Object>());
        return Req.apiList(passengers(a.id, q.get("jenis_pax")));
    }

    /** The passengers of the outlet's flight bookings of a type (ADULT, CHILD, INFANT; null: all), once each, newest first. */
    public synchronized List<Object> passengers(String outlet, String type) {
        String code = "CHILD".equals(type) ? "CHD" : "INFANT".equals(type) ? "INF" : "ADULT".equals(type) ? "ADT" : null;
        Map<String, Object> seen = new LinkedHashMap<>();
        List<Booking> l = bookings(outlet);
        for (int i = l.size() - 1; i >= 0; i--) {
            for (String[] p : l.get(i).pax) {
                String key = (p[2] + " " + p[3]).toLowerCase(Locale.US);
                if ((code != null && !code.equals(p[0])) || seen.containsKey(key)) continue;
                seen.put(key, Json.map("gelar", appTitle(p[1]), "nama_depan", p[2], "nama_belakang", p[3], "no_identitas", p[5],
                        "no_hp", l.get(i).phone, "tanggal_lahir", p[4], "alamat", p[6], "kode_pos", p[7],
                        "jenis_pax", "CHD".equals(p[0]) ? "CHILD" : "INF".equals(p[0]) ? "INFANT" : "ADULT",
                        "id_group_produk", "4019", "id_outlet", outlet));
            }
        }
        return new ArrayList<>(seen.values());
    }

    /** A booked title (MR, MRS, MS; MSTR, MISS of a child) in the app's own form (Tn, Ny, Nn), which its passenger forms match. */
    static String appTitle(String title) {
        return title.equals("MRS") ? "Ny" : title.equals("MS") || title.equals("MISS") ? "Nn" : "Tn";
    }

    // ------------------------------------------------------------------ cashback, e-ticket

    private Object cashback() {
        List<Object> l = new ArrayList<>();
        for (String[] t : CASHBACK) l.add(Json.map("min_price", t[0], "max_price", t[1], "cashback", t[2]));
        return Json.map("rc", Json.list("00"), "data", l);
    }

    /** GET web/invoice?ispdf=pdf&url=…/invoice/tiket/pesawat/<reff>[?lite=true]: the e-ticket PDF (…/tiket/kai/<reff>: the train's). */
    private Object invoice(Req r) throws Exception {
        String url = r.str("url");
        int kai = url.indexOf("/invoice/tiket/kai/");
        if ("pdf".equals(r.str("ispdf")) && kai >= 0 && trainTicket != null) {
            String path = "invoice" + url.substring(kai).replaceAll("[?#].*$", "");
            return trainTicket.handle(new Req(r.server, "web", path, "GET", new LinkedHashMap<String, Object>(), r.headers, false, ""));
        }
        int at = url.indexOf("/invoice/tiket/pesawat/");
        if (!"pdf".equals(r.str("ispdf")) || at < 0) {
            if (otherInvoice != null) return otherInvoice.handle(r);
            return StandInServer.Reply.json(404, Req.api("14", "Dokumen " + url + " tidak tersedia"));
        }
        String reff = url.substring(at + "/invoice/tiket/pesawat/".length()).replaceAll("[?#].*$", "");
        Booking b = null;
        for (Booking x : bookings.values()) if (x.reff.equals(reff) && x.state.equals("ISSUED")) b = x;
        if (b == null) return StandInServer.Reply.json(404, Req.api("14", "E-tiket " + reff + " tidak ditemukan"));
        List<String> lines = new ArrayList<>();
        lines.add("E-TIKET PESAWAT " + carrierName(b.carrier).toUpperCase(Locale.US));
        lines.add("Kode booking: " + b.code);
        lines.add("Tanggal: " + reformat(b.date, "dd MMMM yyyy"));
        for (Leg l : b.flight.legs) lines.add(l.key());
        for (String[] p : b.pax) lines.add(p[0] + " " + p[1] + " " + p[2] + " " + p[3]);
        lines.add("Diterbitkan: " + b.issuedAt);
        return new StandInServer.Reply(200, "application/pdf", Trains.pdf(lines));
    }

    // ------------------------------------------------------------------ for tests and tools

    public synchronized Booking booking(String code) {
        return bookings.get(code);
    }

    /** The outlet's bookings, oldest first. */
    public synchronized List<Booking> bookings(String outlet) {
        List<Booking> l = new ArrayList<>();
        for (Booking b : bookings.values()) if (b.outlet.equals(outlet)) l.add(b);
        return l;
    }

    public synchronized List<Refund> refunds(String outlet) {
        List<Refund> l = new ArrayList<>();
        for (Refund f : refunds) if (f.outlet.equals(outlet)) l.add(f);
        return l;
    }

    /**
     * A booking made earlier (on another device or by the call center): the flight of FLIGHTS with
     * this first flight number, on the date, one adult per name ("Budi Santoso").
     */
    public synchronized Booking book(String outlet, String flightNo, String org, String des, String date, String... adults) {
        for (String[] f : FLIGHTS) {
            if (!f[1].split(">")[0].equals(flightNo)) continue;
            Booking b = new Booking();
            b.flight = flight(f, org, des, date);
            b.carrier = f[0];
            b.date = date;
            b.adults = adults.length;
            b.phone = server.accounts.find(outlet).phone;
            for (String name : adults) {
                int sp = name.lastIndexOf(' ');
                b.pax.add(new String[]{"ADT", "MR", name.substring(0, sp), name.substring(sp + 1), "1985-08-17", "", "", ""});
                b.price += b.flight.fare;
            }
            save(b, outlet);
            return b;
        }
        throw new IllegalArgumentException(flightNo);
    }

    /** Pays a booking from the outlet's balance, as the payment step does. */
    public synchronized Booking pay(String code) {
        Booking b = bookings.get(code);
        Accounts.Account a = server.accounts.find(b.outlet);
        markIssued(b, server.accounts.debit(a, b.carrier, b.code, b.price, b.fee, "Tiket pesawat " + b.code));
        return b;
    }

    /** A refund request made earlier for the named first names of a paid booking. */
    public synchronized Refund refund(String code, String note, String... firstNames) {
        Refund f = new Refund();
        f.passengers.addAll(Arrays.asList(firstNames));
        add(f, bookings.get(code), "", note);
        return f;
    }

    /** The back office works on a refund request: 1 in progress, 2 done. */
    public synchronized void setRefundStatus(String code, String status) {
        for (Refund f : refunds) if (f.code.equals(code)) f.status = status;
    }
}
