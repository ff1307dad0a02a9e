package standin;

/*
 * Stand-in server part: the train and Railink ticket calls.
 * It keeps a small timetable (trains with classes, wagons, seats and prices, running every day),
 * computes seats left and totals from the passengers asked for, keeps bookings by code with their
 * seats, charges the agent's balance on payment (through Accounts) and serves the e-ticket of a
 * paid booking. Stations come from Catalog.stations() (host 7 `stations`, answered by Start).
 */

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class Trains implements StandInServer.Handler {

    /** route key -> call name; "mp#PC:PRODUCT" keys are MP messages (KeretaMessage, product TKAI). */
    private static final String[][] ROUTES = {
            {"mp#NKAISCH:TKAI", "schedule"},
            {"mp#NKAIAVB:TKAI", "available"},
            {"mp#NKAIBOOK:TKAI", "book"},
            {"mp#NKAIMAP:TKAI", "seat_map"},
            {"mp#NKAISEAT:TKAI", "seat_change"},
            {"mp#NKAIPAY:TKAI", "pay"},
            {"mp#NKAICAN:TKAI", "cancel"},
            {"api/customers", "customers"},
            {"api/products/offline-cashback", "cashback"},
            {"web/invoice/invoice/tiket/kai/*", "eticket"},
    };

    /** KeretaMessage has 96 additional_datas slots. */
    private static final int SLOTS = 96;
    public static final long ADMIN = 7500;
    /** minutes an unpaid booking is held */
    public static final int HOLD_MINUTES = 60;

    /**
     * Trains: number, name, departure HHmm, arrival HHmm (earlier than departure: the next day), then one
     * "subclass:class:seats sold to others:adult price:infant price" per class. Railink trains (name
     * "ARS …") run only between MDN and KNM, the others between any two other stations.
     */
    static final String[][] TRAINS = {
            {"7", "FAJAR NUSANTARA", "0600", "1015", "A:E:6:350000:35000", "C:B:48:250000:25000", "Q:K:10:120000:12000"},
            {"21", "SENJA KENCANA", "1430", "1905", "H:E:2:375000:37500", "S:K:0:135000:13500"},
            {"115", "MALAM MANDIRI", "2130", "0445", "P:K:20:98000:9800"},
            {"R1", "ARS KUALANAMU PAGI", "0650", "0727", "R:E:4:100000:10000"},
            {"R3", "ARS KUALANAMU SIANG", "1210", "1247", "R:E:96:100000:10000"},
    };

    /** Wagons of a class: code, numbers, rows, columns. */
    static String[] wagons(String cls) {
        switch (cls) {
            case "E": return new String[]{"EKS", "1,2", "12", "ABCD"};
            case "B": return new String[]{"BIS", "1", "12", "ABCD"};
            default: return new String[]{"EKO", "1,2", "14", "ABCDEF"};
        }
    }

    /** Vouchers: code -> product, discount, minimum nominal. */
    static final String[][] VOUCHERS = {
            {"KAIHEMAT", "TKAI", "10000", "100000"},
    };

    /** Cashback tiers of `products/offline-cashback`: min, max, cashback. */
    static final String[][] CASHBACK = {
            {"0", "149999", "1000"},
            {"150000", "499999", "3000"},
            {"500000", "99999999", "7500"},
    };

    public static final class Booking {
        public String code, reff, outlet, date, org, des, trainNo, trainName, cls, subclass, depTime, arvTime, arvDate, phone;
        public String status = "BOOKED", payReff = "", voucher = "", reason = "";
        public long price, priceInfant, total, admin = ADMIN, discount, voucherCut, charged;
        public Date expires;
        /** adults: name, id, phone */
        public final List<String[]> adults = new ArrayList<>();
        /** infants: name, birth date */
        public final List<String[]> infants = new ArrayList<>();
        /** per seated passenger (the adults, or the babies when more): wagon code, wagon no, row, column */
        public final List<String[]> seats = new ArrayList<>();
        public List<String> slots;

        public boolean active() {
            return !"CANCELLED".equals(status);
        }

        public String seatText() {
            StringBuilder b = new StringBuilder();
            for (String[] s : seats) b.append(b.length() == 0 ? "" : ", ").append(s[0]).append('-').append(s[1]).append(' ').append(s[2]).append(s[3]);
            return b.toString();
        }
    }

    /** The bookings and the passenger history of one server. */
    static final class State {
        public final Map<String, Booking> bookings = new LinkedHashMap<>();
        /** outlet -> passengers met (gelar, nama_depan, nama_belakang, no_identitas, no_hp, tanggal_lahir, jenis_pax, group) */
        public final Map<String, List<Map<String, Object>>> history = new LinkedHashMap<>();
        public final List<String> emails = new ArrayList<>();
        int next = 1001;
    }

    private static final Map<StandInServer, State> STATES = new java.util.WeakHashMap<>();

    static void register(StandInServer s) {
        State state = new State();
        STATES.put(s, state);
        for (String[] r : ROUTES) s.route(r[0], new Trains(r[1], state));
    }

    /** The train bookings a server keeps: booking code -> booking. */
    public static Map<String, Booking> bookings(StandInServer s) {
        return STATES.get(s).bookings;
    }

    /** The e-ticket e-mails a server sent: "address code". */
    public static List<String> emails(StandInServer s) {
        return STATES.get(s).emails;
    }

    private final String call;
    private final State state;

    private Trains(String call, State state) {
        this.call = call;
        this.state = state;
    }

    @Override
    public Object handle(Req r) {
        switch (call) {
            case "schedule": return schedule(r);
            case "available": return available(r);
            case "book": return book(r);
            case "seat_map": return seatMap(r);
            case "seat_change": return seatChange(r);
            case "pay": return pay(r);
            case "cancel": return cancel(r);
            case "customers": return customers(r);
            case "cashback": return cashback();
            case "eticket": return eticket(r);
            default: throw new IllegalStateException(call);
        }
    }

    // ------------------------------------------------------------------ timetable

    static String stationName(String code) {
        for (Object group : Catalog.stations().values()) {
            for (Object st : (List<?>) group) {
                Map<?, ?> m = (Map<?, ?>) st;
                if (code.equals(m.get("city_code"))) return String.valueOf(m.get("city_name"));
            }
        }
        return null;
    }

    static boolean railink(String org, String des) {
        return (org.equals("MDN") && des.equals("KNM")) || (org.equals("KNM") && des.equals("MDN"));
    }

    static List<String[]> trains(String org, String des) {
        List<String[]> l = new ArrayList<>();
        boolean ars = railink(org, des);
        boolean sumatra = org.equals("MDN") || org.equals("KNM") || des.equals("MDN") || des.equals("KNM");
        for (String[] t : TRAINS) {
            if (t[1].startsWith("ARS") ? ars : !sumatra) l.add(t);
        }
        return l;
    }

    static String[] train(String no) {
        for (String[] t : TRAINS) if (t[0].equals(no)) return t;
        return null;
    }

    /** The class "subclass:class:sold:price:infant" of a train by subclass, or null. */
    static String[] klass(String[] train, String subclass) {
        for (int i = 4; train != null && i < train.length; i++) {
            String[] c = train[i].split(":");
            if (c[0].equals(subclass)) return c;
        }
        return null;
    }

    static String className(String cls) {
        return "E".equals(cls) ? "Eksekutif" : "B".equals(cls) ? "Bisnis" : "Ekonomi";
    }

    /** Every seat of a class in order: wagon code, wagon no, row, column. */
    static List<String[]> seatsOf(String cls) {
        String[] w = wagons(cls);
        List<String[]> l = new ArrayList<>();
        for (String no : w[1].split(",")) {
            for (int row = 1; row <= Integer.parseInt(w[2]); row++) {
                for (char col : w[3].toCharArray()) l.add(new String[]{w[0], no, String.valueOf(row), String.valueOf(col)});
            }
        }
        return l;
    }

    /** Seats taken on a train, day and class: the first `sold` seats and those of active bookings (but `except`). */
    List<String> taken(String trainNo, String date, String[] klass, Booking except) {
        List<String> l = new ArrayList<>();
        List<String[]> all = seatsOf(klass[1]);
        for (int i = 0; i < Math.min(Integer.parseInt(klass[2]), all.size()); i++) l.add(key(all.get(i)));
        for (Booking b : state.bookings.values()) {
            if (b == except || !b.active() || !b.trainNo.equals(trainNo) || !b.date.equals(date) || !b.subclass.equals(klass[0])) continue;
            for (String[] s : b.seats) l.add(key(s));
        }
        return l;
    }

    static String key(String[] seat) {
        return seat[0] + "-" + seat[1] + "/" + seat[2] + ":" + seat[3];
    }

    int seatsLeft(String trainNo, String date, String[] klass) {
        return seatsOf(klass[1]).size() - taken(trainNo, date, klass, null).size();
    }

    static Date day(String yyyyMMdd) {
        try {
            return new java.text.SimpleDateFormat("yyyyMMdd", Locale.US).parse(yyyyMMdd);
        } catch (java.text.ParseException e) {
            return null;
        }
    }

    static String nextDay(String yyyyMMdd) {
        Calendar c = Calendar.getInstance();
        c.setTime(day(yyyyMMdd));
        c.add(Calendar.DATE, 1);
        return Accounts.format(c.getTime(), "yyyyMMdd");
    }

    static String arrivalDate(String[] train, String date) {
        return train[3].compareTo(train[2]) < 0 ? nextDay(date) : date;
    }

    // ------------------------------------------------------------------ NKAISCH, NKAIAVB

    /** NKAISCH {10 org, 11 des, 12 yyyyMMdd, 18/19/20 counts} -> 14 = JSON rows of trains with their classes. */
    private Object schedule(Req r) {
        r.mpAccount(SLOTS);
        String org = r.add(10), des = r.add(11), date = r.add(12);
        if (stationName(org) == null || stationName(des) == null) {
            return r.mp("14", "Stasiun " + (stationName(org) == null ? org : des) + " tidak dikenal", SLOTS);
        }
        if (org.equals(des)) return r.mp("05", "Stasiun asal dan tujuan tidak boleh sama", SLOTS);
        Date d = day(date);
        if (d == null || date.compareTo(Accounts.format(new Date(), "yyyyMMdd")) < 0) {
            return r.mp("05", "Tanggal keberangkatan " + date + " tidak valid", SLOTS);
        }
        List<Object> rows = new ArrayList<>();
        for (String[] t : trains(org, des)) {
            List<Object> classes = new ArrayList<>();
            for (int i = 4; i < t.length; i++) {
                String[] c = t[i].split(":");
                classes.add(Json.list(c[0], seatsLeft(t[0], date, c), c[1], c[3], c[3], c[4]));
            }
            rows.add(Json.list(t[0], t[1], date, arrivalDate(t, date), t[2], t[3], classes));
        }
        if (rows.isEmpty()) return r.mp("14", "Tidak ada jadwal kereta " + org + " - " + des, SLOTS);
        Map<String, Object> m = r.mp("00", rows.size() + " jadwal kereta " + stationName(org) + " - " + stationName(des), SLOTS);
        Req.addOf(m).set(14, Json.write(rows));
        return m;
    }

    /** NKAIAVB {15 train, 12 date, 17 subclass, 18 adults, 20 infants}: OK while enough seats are left. */
    private Object available(Req r) {
        r.mpAccount(SLOTS);
        String[] t = train(r.add(15));
        String[] c = klass(t, r.add(17));
        if (c == null) return r.mp("14", "Kereta " + r.add(15) + " subkelas " + r.add(17) + " tidak ditemukan", SLOTS);
        long adults = Math.max(num(r.add(18)), num(r.add(20)));
        int left = seatsLeft(t[0], r.add(12), c);
        if (left < adults) {
            return r.mp("05", "Kursi " + t[1] + " kelas " + className(c[1]) + " subkelas " + c[0] + " tidak cukup (sisa " + left + ")", SLOTS);
        }
        return r.mp("00", "Kursi tersedia: " + left, SLOTS);
    }

    static long num(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ------------------------------------------------------------------ NKAIBOOK

    /**
     * NKAIBOOK {10, 11, 12, 15, 17, 53 phone, 18/20 counts, adults 21+4i name / 23+4i phone / 24+4i id,
     * infants 45+2i "name#id" / 46+2i birth date}: a booking with its code (slot 1), seats (63..78,
     * 56), price (57 = adults × price + infants × infant price), admin (58, inc.admin), 59 and 60.
     */
    private Object book(Req r) {
        Accounts.Account a = r.mpAccount(SLOTS);
        String[] t = train(r.add(15));
        String[] c = klass(t, r.add(17));
        if (c == null) return r.mp("14", "Kereta " + r.add(15) + " subkelas " + r.add(17) + " tidak ditemukan", SLOTS);
        int nAdult = (int) num(r.add(18)), nInfant = (int) num(r.add(20));
        if (nAdult < 1 || nAdult > 4 || nInfant > 4) return r.mp("05", "Jumlah penumpang tidak valid", SLOTS);
        Booking b = new Booking();
        for (int i = 0; i < nAdult; i++) {
            String name = r.add(21 + 4 * i).trim(), id = r.add(24 + 4 * i).trim();
            if (name.isEmpty() || id.isEmpty()) return r.mp("05", "Data penumpang dewasa " + (i + 1) + " belum lengkap", SLOTS);
            b.adults.add(new String[]{name, id, r.add(23 + 4 * i)});
        }
        for (int i = 0; i < nInfant; i++) {
            String[] p = r.add(45 + 2 * i).split("#", 2);
            if (p[0].trim().isEmpty() || r.add(46 + 2 * i).isEmpty()) return r.mp("05", "Data penumpang bayi " + (i + 1) + " belum lengkap", SLOTS);
            b.infants.add(new String[]{p[0].trim(), r.add(46 + 2 * i)});
        }
        // babies above the adult count take a seat too (the app counts them as adults when paying)
        int nSeat = Math.max(nAdult, nInfant);
        List<String> taken = taken(t[0], r.add(12), c, null);
        for (String[] s : seatsOf(c[1])) {
            if (b.seats.size() < nSeat && !taken.contains(key(s))) b.seats.add(s);
        }
        if (b.seats.size() < nSeat) return r.mp("05", "Kursi " + t[1] + " subkelas " + c[0] + " tidak cukup", SLOTS);

        b.code = "KAI" + state.next;
        b.reff = "7" + (100000 + state.next++);
        b.outlet = a.id;
        b.org = r.add(10);
        b.des = r.add(11);
        b.date = r.add(12);
        b.trainNo = t[0];
        b.trainName = t[1];
        b.cls = c[1];
        b.subclass = c[0];
        b.depTime = t[2];
        b.arvTime = t[3];
        b.arvDate = arrivalDate(t, b.date);
        b.phone = r.add(53);
        b.price = Long.parseLong(c[3]);
        b.priceInfant = Long.parseLong(c[4]);
        b.total = nAdult * b.price + nInfant * b.priceInfant;
        b.expires = new Date(System.currentTimeMillis() + HOLD_MINUTES * 60000L);
        state.bookings.put(b.code, b);
        for (String[] p : b.adults) remember(a.id, p[0], p[1], p[2], "", "ADULT");
        for (String[] p : b.infants) remember(a.id, p[0], "", "", p[1], "INFANT");

        String until = Accounts.format(b.expires, "HH:mm");
        Map<String, Object> m = r.mp("00", "Booking berhasil. Kode booking " + b.code + ", " + b.trainName + " " + className(b.cls)
                + ". Segera lakukan pembayaran sebelum pukul " + until + ".", SLOTS);
        List<String> add = Req.addOf(m);
        add.set(1, b.code);
        add.set(0, b.adults.get(0)[1]);
        add.set(13, b.arvDate);
        add.set(15, b.trainNo);
        add.set(16, className(b.cls));
        add.set(17, b.subclass);
        add.set(55, b.code);
        add.set(57, String.valueOf(b.total));
        add.set(58, String.valueOf(b.admin));
        add.set(59, String.valueOf(b.total));
        add.set(60, String.valueOf(b.discount));
        add.set(87, b.trainName);
        add.set(89, b.depTime);
        add.set(91, b.arvTime);
        add.set(93, String.valueOf(b.price));
        add.set(95, String.valueOf(b.priceInfant));
        putSeats(add, b);
        Req.incOf(m).put("reff_id", b.reff);
        Req.incOf(m).put("admin", String.valueOf(b.admin));
        Req.incOf(m).put("amount", String.valueOf(b.total));
        b.slots = new ArrayList<>(add);
        return m;
    }

    /** 63+4i wagon code, 64+4i wagon no, 65+4i row, 66+4i column; 56 the seat list. */
    static void putSeats(List<String> add, Booking b) {
        StringBuilder list = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            String[] s = i < b.seats.size() ? b.seats.get(i) : new String[]{"", "", "", ""};
            for (int k = 0; k < 4; k++) add.set(63 + 4 * i + k, s[k]);
            if (i < b.seats.size()) list.append(list.length() == 0 ? "" : ",").append(s[2]).append(s[3]);
        }
        add.set(56, list.toString());
    }

    private void remember(String outlet, String name, String id, String phone, String birth, String pax) {
        List<Map<String, Object>> l = history(outlet);
        for (Map<String, Object> p : l) {
            if (pax.equals(p.get("jenis_pax")) && name.equalsIgnoreCase(p.get("nama_depan") + " " + p.get("nama_belakang"))) return;
        }
        String[] n = name.split(" ", 2);
        l.add(person("4003", pax, titleOf(id), n[0], n.length > 1 ? n[1] : "", id, phone, birth));
    }

    /**
     * The title (as the app's history list reads it: MR, MRS) of an adult by the ID number when it is a KTP
     * number (NIK), whose day of birth (digits 7-8) counts from 41 for women; "" for any other ID. The NIK
     * tells no marital status: a woman gets MRS.
     */
    static String titleOf(String id) {
        return !id.matches("\\d{16}") ? "" : Integer.parseInt(id.substring(6, 8)) > 40 ? "MRS" : "MR";
    }

    /** The passengers an outlet booked before; the demo agent starts with two. */
    private List<Map<String, Object>> history(String outlet) {
        List<Map<String, Object>> l = state.history.get(outlet);
        if (l == null) {
            state.history.put(outlet, l = new ArrayList<>());
            if (outlet.equals("BB0001")) {
                Calendar c = Calendar.getInstance();
                c.add(Calendar.MONTH, -14);
                l.add(person("4003", "ADULT", "MR", "Budi", "Santoso", "3171010101800001", "081311112222", "1980-01-01"));
                l.add(person("4003", "INFANT", "MISS", "Sari", "Santoso", "", "", Accounts.format(c.getTime(), "yyyy-MM-dd")));
            }
        }
        return l;
    }

    static Map<String, Object> person(String group, String pax, String title, String first, String last, String id, String phone, String birth) {
        return Json.map("id_group_produk", group, "jenis_pax", pax, "gelar", title, "nama_depan", first, "nama_belakang", last,
                "no_identitas", id, "no_hp", phone, "tanggal_lahir", birth, "kode_pos", "", "alamat", "");
    }

    /** Booking of an MP message (slot 55), owned by the caller; refuses otherwise. */
    private Booking booking(Req r, Accounts.Account a) {
        Booking b = state.bookings.get(r.add(55));
        if (b == null || !b.outlet.equals(a.id)) throw new Req.Refused(r.mp("14", "Kode booking " + r.add(55) + " tidak ditemukan", SLOTS));
        if (!b.active()) throw new Req.Refused(r.mp("05", "Booking " + b.code + " sudah dibatalkan", SLOTS));
        return b;
    }

    private Booking unpaid(Req r, Accounts.Account a) {
        Booking b = booking(r, a);
        if ("PAID".equals(b.status)) throw new Req.Refused(r.mp("05", "Booking " + b.code + " sudah dibayar", SLOTS));
        if (new Date().after(b.expires)) {
            b.status = "CANCELLED";
            throw new Req.Refused(r.mp("05", "Batas waktu pembayaran booking " + b.code + " sudah lewat", SLOTS));
        }
        return b;
    }

    // ------------------------------------------------------------------ NKAIMAP, NKAISEAT

    /** NKAIMAP {55 code} -> 60 = [[wagonCode, wagonNo, [[row, col, subclass, "1" taken | "0"], …]], …] of the booked class. */
    private Object seatMap(Req r) {
        Booking b = unpaid(r, r.mpAccount(SLOTS));
        String[] c = klass(train(b.trainNo), b.subclass);
        List<String> taken = taken(b.trainNo, b.date, c, b);
        Map<String, List<Object>> wagons = new LinkedHashMap<>();
        for (String[] s : seatsOf(b.cls)) {
            List<Object> w = wagons.get(s[0] + "-" + s[1]);
            if (w == null) wagons.put(s[0] + "-" + s[1], w = new ArrayList<>());
            w.add(Json.list(s[2], s[3], b.subclass, taken.contains(key(s)) ? "1" : "0"));
        }
        List<Object> out = new ArrayList<>();
        for (Map.Entry<String, List<Object>> e : wagons.entrySet()) {
            String[] k = e.getKey().split("-");
            out.add(Json.list(k[0], k[1], e.getValue()));
        }
        Map<String, Object> m = r.mp("00", "Denah kursi " + b.trainName, SLOTS);
        Req.addOf(m).set(60, Json.write(out));
        return m;
    }

    /** NKAISEAT {55 code, 61/62 wagon, seat i: row 65+4i, column 66+4i}: moves the booking to those seats. */
    private Object seatChange(Req r) {
        Booking b = unpaid(r, r.mpAccount(SLOTS));
        String[] c = klass(train(b.trainNo), b.subclass);
        List<String> taken = taken(b.trainNo, b.date, c, b);
        List<String> all = new ArrayList<>();
        for (String[] s : seatsOf(b.cls)) all.add(key(s));
        List<String[]> chosen = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            String row = r.add(65 + 4 * i), col = r.add(66 + 4 * i);
            if (row.isEmpty() && col.isEmpty()) continue;
            String[] s = {r.add(61), r.add(62), row, col};
            if (!all.contains(key(s))) return r.mp("05", "Kursi " + s[0] + "-" + s[1] + " baris " + row + " kolom " + col + " tidak ada", SLOTS);
            if (taken.contains(key(s))) return r.mp("05", "Kursi " + row + col + " sudah terisi", SLOTS);
            chosen.add(s);
        }
        if (chosen.size() != b.seats.size()) return r.mp("05", "Jumlah kursi harus " + b.seats.size(), SLOTS);
        b.seats.clear();
        b.seats.addAll(chosen);
        putSeats(b.slots, b);
        return r.mp("00", "Kursi booking " + b.code + " berhasil diubah: " + b.seatText(), SLOTS);
    }

    // ------------------------------------------------------------------ NKAIPAY, NKAICAN

    /** NKAIPAY {55 code, inc.reff_id, inc.jenis_struk "0;VOUCHER"}: debits price + admin + discount − voucher. */
    private Object pay(Req r) {
        Accounts.Account a = r.mpAccount(SLOTS);
        Booking b = unpaid(r, a);
        String code = r.inc("jenis_struk").replaceFirst("^0;", "");
        long cut = 0;
        if (!code.isEmpty() && !code.equals("1")) {
            String[] v = findVoucher(code);
            if (v == null || b.total < Long.parseLong(v[3])) return r.mp("05", "Voucher " + code + " tidak berlaku", SLOTS);
            cut = Long.parseLong(v[2]);
        }
        long amount = b.total + b.discount - cut;
        Accounts.Trx trx = r.accounts().debit(a, "TKAI", b.code, amount, b.admin, "Tiket kereta " + b.trainName + " " + b.code);
        if (trx == null) {
            return r.mp("06", "Saldo Anda Rp " + Accounts.rupiah(a.balance) + ", pembayaran perlu Rp " + Accounts.rupiah(amount + b.admin), SLOTS);
        }
        b.status = "PAID";
        b.payReff = trx.id;
        b.voucher = code;
        b.voucherCut = cut;
        b.charged = amount + b.admin;
        trx.extra.put("booking", b.code);
        Map<String, Object> m = r.mp("00", receipt(b, a), SLOTS);
        Req.incOf(m).put("reff_id", trx.id);
        Req.incOf(m).put("amount", String.valueOf(amount));
        Req.incOf(m).put("admin", String.valueOf(b.admin));
        Req.incOf(m).put("balance", String.valueOf(a.balance));
        return m;
    }

    static String receipt(Booking b, Accounts.Account a) {
        return "Pembayaran tiket kereta berhasil\n"
                + "Kode booking: " + b.code + "\n"
                + "Kereta: " + b.trainName + " (" + b.trainNo + ") " + className(b.cls) + "/" + b.subclass + "\n"
                + "Rute: " + stationName(b.org) + " - " + stationName(b.des) + "\n"
                + "Berangkat: " + b.date + " " + b.depTime + ", tiba " + b.arvDate + " " + b.arvTime + "\n"
                + "Penumpang: " + b.adults.size() + " dewasa, " + b.infants.size() + " bayi\n"
                + "Kursi: " + b.seatText() + "\n"
                + "Harga tiket: Rp " + Accounts.rupiah(b.total) + "\n"
                + "Biaya admin: Rp " + Accounts.rupiah(b.admin) + "\n"
                + (b.voucherCut > 0 ? "Voucher " + b.voucher + ": -Rp " + Accounts.rupiah(b.voucherCut) + "\n" : "")
                + "Total bayar: Rp " + Accounts.rupiah(b.charged) + "\n"
                + "Sisa saldo: Rp " + Accounts.rupiah(a.balance);
    }

    /** NKAICAN {55 code, 79 reason}: cancels an unpaid booking and frees its seats. */
    private Object cancel(Req r) {
        Booking b = unpaid(r, r.mpAccount(SLOTS));
        if (r.add(79).trim().isEmpty()) return r.mp("05", "Alasan pembatalan wajib diisi", SLOTS);
        b.status = "CANCELLED";
        b.reason = r.add(79).trim();
        return r.mp("00", "Booking " + b.code + " berhasil dibatalkan", SLOTS);
    }

    // ------------------------------------------------------------------ API: customers, cashback, voucher

    /** GET customers {q: "id_group_produk-eq-G,id_outlet-eq-ID,jenis_pax-eq-ADULT|CHILD|INFANT"} -> data[] of passengers. */
    private Object customers(Req r) {
        Map<String, String> q = new LinkedHashMap<>();
        for (String f : r.str("q").split(",")) {
            String[] p = f.split("-eq-", 2);
            if (p.length == 2) q.put(p[0].trim(), p[1].trim());
        }
        Accounts.Account a = q.containsKey("id_outlet") ? r.accounts().find(q.get("id_outlet")) : r.apiAccount("id_outlet");
        if (a == null) return Req.api("14", "ID Agen " + q.get("id_outlet") + " tidak terdaftar");
        List<Object> l = new ArrayList<>();
        for (Map<String, Object> p : history(a.id)) {
            if (q.containsKey("jenis_pax") && !q.get("jenis_pax").equals(p.get("jenis_pax"))) continue;
            if (q.containsKey("id_group_produk") && !q.get("id_group_produk").equals(p.get("id_group_produk"))) continue;
            l.add(p);
        }
        return Req.apiList(l);
    }

    /** GET products/offline-cashback {id_outlet, id_produk} -> rc ["00"], data[]{min_price, max_price, cashback}. */
    private Object cashback() {
        List<Object> l = new ArrayList<>();
        for (String[] t : CASHBACK) l.add(Json.map("min_price", t[0], "max_price", t[1], "cashback", t[2]));
        return Json.map("rc", Json.list("00"), "data", l);
    }

    static String[] findVoucher(String code) {
        for (String[] v : VOUCHERS) if (v[0].equalsIgnoreCase(code.trim())) return v;
        return null;
    }

    /** voucher/check {kode_voucher, id_outlet, channel (product), nominal} -> keterangan, data{nominal, nominal_voucher, detail_voucher}. */
    static Object voucher(Req r) {
        String code = r.str("kode_voucher");
        String[] v = findVoucher(code);
        long nominal = r.num("nominal", 0);
        if (v == null || !v[1].equals(r.str("channel"))) {
            return Json.map("rc", "14", "keterangan", "Kode voucher " + code + " tidak berlaku untuk produk ini");
        }
        if (nominal < Long.parseLong(v[3])) {
            return Json.map("rc", "05", "keterangan", "Voucher " + v[0] + " berlaku untuk transaksi minimal Rp " + Accounts.rupiah(Long.parseLong(v[3])));
        }
        return Json.map("rc", "00", "keterangan", "Voucher " + v[0] + " berlaku, potongan Rp " + Accounts.rupiah(Long.parseLong(v[2])),
                "nominal", String.valueOf(nominal),
                "data", Json.map("nominal", String.valueOf(nominal), "nominal_voucher", v[2], "is_prosentase", "0",
                        "max_nominal_diskon", "0", "detail_voucher", Json.map("kode_voucher", v[0], "id_produk", v[1])));
    }

    // ------------------------------------------------------------------ e-ticket

    /** GET …/invoice/tiket/kai/<payment reff> [?email=…]: the e-ticket (PDF) of a paid booking, or sends it by e-mail. */
    private Object eticket(Req r) {
        String reff = r.path.substring(r.path.lastIndexOf('/') + 1);
        Booking b = null;
        for (Booking x : state.bookings.values()) if ("PAID".equals(x.status) && x.payReff.equals(reff)) b = x;
        if (b == null) return StandInServer.Reply.json(404, Req.api("14", "E-tiket " + reff + " tidak ditemukan"));
        if (!r.str("email").isEmpty()) {
            state.emails.add(r.str("email") + " " + b.code);
            return Req.api("00", "E-tiket " + b.code + " dikirim ke " + r.str("email"));
        }
        List<String> lines = new ArrayList<>();
        lines.add("E-TIKET KERETA API");
        lines.add("Kode booking: " + b.code);
        lines.add(b.trainName + " (" + b.trainNo + ") " + className(b.cls) + "/" + b.subclass);
        lines.add(stationName(b.org) + " (" + b.org + ") " + b.date + " " + b.depTime);
        lines.add(stationName(b.des) + " (" + b.des + ") " + b.arvDate + " " + b.arvTime);
        for (int i = 0; i < b.adults.size(); i++) {
            String[] s = b.seats.get(i);
            lines.add("Dewasa " + (i + 1) + ": " + b.adults.get(i)[0] + " / " + b.adults.get(i)[1] + " / " + s[0] + "-" + s[1] + " " + s[2] + s[3]);
        }
        for (int i = 0; i < b.infants.size(); i++) lines.add("Bayi " + (i + 1) + ": " + b.infants.get(i)[0] + " / " + b.infants.get(i)[1]);
        return new StandInServer.Reply(200, "application/pdf", pdf(lines));
    }

    /** A one-page PDF with the lines in Helvetica. */
    static byte[] pdf(List<String> lines) {
        StringBuilder text = new StringBuilder("BT /F1 12 Tf 50 800 Td 16 TL\n");
        for (String l : lines) text.append('(').append(l.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*\n");
        text.append("ET");
        String[] objs = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
        };
        StringBuilder b = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objs.length; i++) {
            offsets.add(b.length());
            b.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
        }
        int xref = b.length();
        b.append("xref\n0 ").append(objs.length + 1).append("\n0000000000 65535 f \n");
        for (int o : offsets) b.append(String.format(Locale.US, "%010d 00000 n \n", o));
        b.append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return b.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
