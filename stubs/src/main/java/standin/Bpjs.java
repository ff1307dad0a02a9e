package standin;

/*
 * Stand-in server part: BPJS Ketenagakerjaan. Every call is one MP
 * message on host 1 (BPJSMessage, product ASRBPJSTK, processing code INQ), told apart by the
 * command in additional_datas[8]. It keeps the participants by NIK with their payment codes
 * (paid or not), the identity data a NIK check (bpjs_ver) finds, the region and branch lists,
 * the contributions computed by hitung_iuran (by their id, slot 16), and charges the agent's
 * balance through Accounts when a code is paid (pay_bpjs).
 */

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Bpjs implements StandInServer.Handler {

    /** BPJSMessage has 56 additional_datas slots. */
    private static final int SLOTS = 56;
    /** the SMS code BPJS "sends" to the participant's phone */
    public static final String SMS_CODE = "246810";
    public static final long ADMIN = 2500;
    public static final long REG_FEE = 0;
    /** JKM: a fixed amount a month; JKK and JHT: per mille of the declared income a month. */
    public static final long JKM_MONTH = 6800;
    public static final int JKK_PERMILLE = 10, JHT_PERMILLE = 20;

    /** A registered participant: NIK, KPJ number, identity and work data, payment codes. */
    public static final class Participant {
        public String nik, kpj, name, birth, phone, job = "", address = "", email = "", branch = "", city = "", location = "";
        public final Map<String, Code> codes = new LinkedHashMap<>();
    }

    /** A payment code: its contribution (per programme), paid or not, and the receipt id when paid. */
    public static final class Code {
        public String code, nik, reff = "";
        public long jht, jkk, jkm, admin = ADMIN, regFee;
        public boolean paid;

        public long total() {
            return jht + jkk + jkm;
        }
    }

    static final class State {
        final Map<String, Participant> participants = new LinkedHashMap<>();
        /** code -> payment code */
        final Map<String, Code> codes = new LinkedHashMap<>();
        /** NIK -> identity checked by bpjs_ver (name, birth, phone) */
        final Map<String, String[]> verified = new LinkedHashMap<>();
        /** hitung_iuran id -> contribution computed (not yet a code) */
        final Map<String, Code> iuran = new LinkedHashMap<>();
        int next = 5001;
    }

    /** Provinces: code, name; cities: code, province, name; branches: code, city, name. */
    static final String[][] PROVINCES = {{"31", "DKI JAKARTA"}, {"32", "JAWA BARAT"}};
    static final String[][] CITIES = {
            {"3171", "31", "KOTA JAKARTA SELATAN"}, {"3174", "31", "KOTA JAKARTA BARAT"},
            {"3273", "32", "KOTA BANDUNG"}, {"3275", "32", "KOTA BEKASI"}};
    static final String[][] BRANCHES = {
            {"K01", "3171", "KANTOR CABANG JAKARTA SETIABUDI"}, {"K02", "3174", "KANTOR CABANG JAKARTA GROGOL"},
            {"K11", "3273", "KANTOR CABANG BANDUNG SUNIARAJA"}, {"K12", "3275", "KANTOR CABANG BEKASI"}};

    private static final Map<StandInServer, State> STATES = new java.util.WeakHashMap<>();

    static void register(StandInServer s) {
        State state = new State();
        STATES.put(s, state);
        Participant p = new Participant();
        p.nik = "3273010101850001";
        p.kpj = "18000123456";
        p.name = "BUDI SANTOSO";
        p.birth = "01-01-1985";
        p.phone = "081234567890";
        p.location = "3273";
        state.participants.put(p.nik, p);
        code(state, p, 1000000, 1, true);
        code(state, p, 1000000, 1, false);
        code(state, p, 2000000, 3, false);
        s.mp("INQ:ASRBPJSTK", new Bpjs(state));
    }

    /** The participants a server keeps, by NIK. */
    public static Map<String, Participant> participants(StandInServer s) {
        return STATES.get(s).participants;
    }

    /** The payment codes a server keeps, by code. */
    public static Map<String, Code> codes(StandInServer s) {
        return STATES.get(s).codes;
    }

    private static Code contribution(State state, long salary, String programs, int months) {
        Code c = new Code();
        c.jkk = programs.charAt(0) == '1' ? salary * JKK_PERMILLE / 1000 * months : 0;
        c.jkm = programs.charAt(1) == '1' ? JKM_MONTH * months : 0;
        c.jht = programs.charAt(2) == '1' ? salary * JHT_PERMILLE / 1000 * months : 0;
        c.regFee = REG_FEE;
        return c;
    }

    private static Code code(State state, Participant p, long salary, int months, boolean paid) {
        Code c = contribution(state, salary, "111", months);
        c.code = "BPU" + (state.next++);
        c.nik = p.nik;
        c.paid = paid;
        p.codes.put(c.code, c);
        state.codes.put(c.code, c);
        return c;
    }

    private final State state;

    private Bpjs(State state) {
        this.state = state;
    }

    @Override
    public Object handle(Req r) throws Exception {
        String cmd = r.add(8);
        switch (cmd) {
            case "bpjs_inq_by_nik": return inquiryNik(r);
            case "bpjs_ver": return verify(r);
            case "bpjs_provinsi": return list(r, PROVINCES, -1, null);
            case "bpjs_kabupaten": return list(r, CITIES, 1, r.add(45));
            case "bpjs_kantor_cabang": return list(r, BRANCHES, 1, r.add(44));
            case "hitung_iuran": return iuran(r);
            case "bpjs_daftar": return register(r);
            case "get_kode_bayar": return paymentCode(r);
            case "inq_bpjs": return inquiryCode(r);
            case "get_data_peserta": return participant(r);
            case "pay_bpjs": return pay(r);
            default: return r.server.missing(r, "mp#INQ:ASRBPJSTK " + cmd);
        }
    }

    private static Map<String, Object> ok(Req r, Accounts.Account a, String description) {
        Map<String, Object> m = r.mp("00", description, SLOTS);
        Req.incOf(m).put("balance", String.valueOf(a.balance));
        m.put("inbox", String.valueOf(a.unread()));
        return m;
    }

    /** bpjs_inq_by_nik [9]: "00" with the codes "CODE.Y|CODE.T" in [14], or "01" when the NIK is unknown. */
    private Object inquiryNik(Req r) {
        Accounts.Account a = r.mpAccount(SLOTS);
        Participant p = state.participants.get(r.add(9));
        if (p == null) return r.mp("01", "NIK " + r.add(9) + " belum terdaftar sebagai peserta BPJS Ketenagakerjaan", SLOTS);
        Map<String, Object> m = ok(r, a, "Peserta " + p.name);
        StringBuilder list = new StringBuilder();
        for (Code c : p.codes.values()) list.append(list.length() == 0 ? "" : "|").append(c.code).append(c.paid ? ".Y" : ".T");
        List<String> add = Req.addOf(m);
        add.set(10, p.name);
        add.set(14, list.toString());
        return m;
    }

    /** bpjs_ver [9] nik, [10] name, [31] phone, [11] birth dd-MM-yyyy: the identity data of the NIK. */
    private Object verify(Req r) {
        r.mpAccount(SLOTS);
        String nik = r.add(9);
        if (state.participants.containsKey(nik)) return r.mp("05", "NIK " + nik + " sudah terdaftar", SLOTS);
        if (r.add(10).trim().isEmpty() || !r.add(11).matches("\\d{2}-\\d{2}-\\d{4}")) {
            return r.mp("05", "Nama dan tanggal lahir wajib diisi", SLOTS);
        }
        // The NIK's 7th-8th digits hold the birth day (+40 for women): it must agree with the date.
        int day = Integer.parseInt(nik.substring(6, 8)) % 40;
        if (day != Integer.parseInt(r.add(11).substring(0, 2))) {
            return r.mp("05", "Tanggal lahir tidak sesuai dengan data kependudukan NIK " + nik, SLOTS);
        }
        state.verified.put(nik, new String[]{r.add(10), r.add(11), r.add(31)});
        String[] city = find(CITIES, nik.substring(0, 4));
        Map<String, Object> m = r.mp("00", "Data kependudukan sesuai", SLOTS);
        List<String> add = Req.addOf(m);
        String place = city == null ? "" : city[2].replace("KOTA ", "");
        add.set(14, nik);
        add.set(15, place + "|" + r.add(11));
        add.set(16, "JL. MERDEKA NO. " + nik.substring(12));
        add.set(17, place);
        add.set(28, "SUKAJADI");
        add.set(29, "PASTEUR");
        add.set(30, "40161");
        return m;
    }

    private static String[] find(String[][] table, String code) {
        for (String[] row : table) if (row[0].equals(code)) return row;
        return null;
    }

    /** The lists "code,name|code,name" in [14]; cities by province [45] ("0" all), branches by city [44]. */
    private Object list(Req r, String[][] table, int parentColumn, String parent) {
        r.mpAccount(SLOTS);
        StringBuilder b = new StringBuilder();
        for (String[] row : table) {
            if (parentColumn >= 0 && !"0".equals(parent) && !row[parentColumn].equals(parent)) continue;
            b.append(b.length() == 0 ? "" : "|").append(row[0]).append(',').append(row[row.length - 1]);
        }
        if (b.length() == 0) return r.mp("14", "Data tidak ditemukan", SLOTS);
        Map<String, Object> m = r.mp("00", "Sukses", SLOTS);
        Req.addOf(m).set(14, b.toString());
        return m;
    }

    /** hitung_iuran [27] income, [46] programmes JKK/JKM/JHT, [47] months, [26] location, [21] jobs. */
    private Object iuran(Req r) {
        r.mpAccount(SLOTS);
        long salary = Long.parseLong("0" + r.add(27).replaceAll("[^0-9]", ""));
        String programs = r.add(46);
        int months = Integer.parseInt("0" + r.add(47).replaceAll("[^0-9]", ""));
        if (salary < 1000000) return r.mp("05", "Penghasilan minimal Rp 1.000.000", SLOTS);
        if (!programs.matches("[01]{3}") || months < 1 || find(CITIES, r.add(26)) == null) {
            return r.mp("05", "Data perhitungan iuran tidak lengkap", SLOTS);
        }
        Code c = contribution(state, salary, programs, months);
        String id = "IUR" + (state.next++) + "/" + months;
        state.iuran.put(id, c);
        Map<String, Object> m = r.mp("00", "Perhitungan iuran", SLOTS);
        List<String> add = Req.addOf(m);
        add.set(16, id);
        add.set(19, String.valueOf(c.admin));
        add.set(33, String.valueOf(c.jht));
        add.set(34, programs.charAt(2) == '1' ? JHT_PERMILLE / 10.0 + "%" : "0");
        add.set(35, String.valueOf(c.jkk));
        add.set(36, programs.charAt(0) == '1' ? JKK_PERMILLE / 10.0 + "%" : "0");
        add.set(37, String.valueOf(c.jkm));
        add.set(38, programs.charAt(1) == '1' ? String.valueOf(JKM_MONTH) : "0");
        add.set(41, String.valueOf(c.regFee));
        add.set(47, String.valueOf(months));
        return m;
    }

    /** bpjs_daftar: registers a NIK checked by bpjs_ver, with the SMS code sent to its phone. */
    private Object register(Req r) {
        r.mpAccount(SLOTS);
        String nik = r.add(9);
        String[] who = state.verified.get(nik);
        if (state.participants.containsKey(nik)) return r.mp("05", "NIK " + nik + " sudah terdaftar", SLOTS);
        if (who == null) return r.mp("05", "NIK " + nik + " belum diverifikasi", SLOTS);
        if (!SMS_CODE.equals(r.add(32))) return r.mp("05", "Kode SMS salah", SLOTS);
        if (find(BRANCHES, r.add(42)) == null || find(CITIES, r.add(44)) == null) {
            return r.mp("05", "Kantor cabang tidak dikenal", SLOTS);
        }
        Participant p = new Participant();
        p.nik = nik;
        p.kpj = "18" + nik.substring(7);
        p.name = r.add(10);
        p.birth = r.add(11);
        p.phone = r.add(31);
        p.job = r.add(21);
        p.address = r.add(24);
        p.email = r.add(25);
        p.branch = r.add(42);
        p.city = r.add(44);
        p.location = r.add(26);
        state.participants.put(nik, p);
        Map<String, Object> m = r.mp("00", "Pendaftaran berhasil, nomor KPJ " + p.kpj, SLOTS);
        Req.addOf(m).set(20, p.kpj);
        return m;
    }

    /** get_kode_bayar [9] nik, [16] the hitung_iuran id (URL-encoded): a new unpaid code in [12]. */
    private Object paymentCode(Req r) throws Exception {
        r.mpAccount(SLOTS);
        Participant p = state.participants.get(r.add(9));
        Code c = state.iuran.remove(URLDecoder.decode(r.add(16), "UTF-8"));
        if (p == null || c == null) return r.mp("05", "Iuran atau peserta tidak ditemukan", SLOTS);
        c.code = "BPU" + (state.next++);
        c.nik = p.nik;
        p.codes.put(c.code, c);
        state.codes.put(c.code, c);
        Map<String, Object> m = r.mp("00", "Kode iuran " + c.code, SLOTS);
        Req.addOf(m).set(12, c.code);
        return m;
    }

    private static void fill(List<String> add, Participant p, Code c) {
        add.set(9, p.nik);
        add.set(10, p.name);
        add.set(12, c.code);
        add.set(18, String.valueOf(c.total()));
        add.set(19, String.valueOf(c.admin));
        add.set(20, p.kpj);
        add.set(33, String.valueOf(c.jht));
        add.set(35, String.valueOf(c.jkk));
        add.set(37, String.valueOf(c.jkm));
        add.set(40, c.paid ? "Y" : "T");
        add.set(41, String.valueOf(c.regFee));
    }

    /** inq_bpjs [12] code: its contribution, or "88" when it is paid already. */
    private Object inquiryCode(Req r) {
        r.mpAccount(SLOTS);
        Code c = state.codes.get(r.add(12));
        if (c == null) return r.mp("14", "Kode iuran " + r.add(12) + " tidak ditemukan", SLOTS);
        if (c.paid) return r.mp("88", "Kode iuran " + c.code + " sudah lunas", SLOTS);
        Map<String, Object> m = r.mp("00", "Tagihan kode iuran " + c.code, SLOTS);
        fill(Req.addOf(m), state.participants.get(c.nik), c);
        return m;
    }

    /** get_data_peserta [9] nik: name in [15], work location "code|name" in [26], KPJ [20]. */
    private Object participant(Req r) {
        r.mpAccount(SLOTS);
        Participant p = state.participants.get(r.add(9));
        if (p == null) return r.mp("14", "Peserta dengan NIK " + r.add(9) + " tidak ditemukan", SLOTS);
        Map<String, Object> m = r.mp("00", "Data peserta", SLOTS);
        List<String> add = Req.addOf(m);
        String[] city = find(CITIES, p.location);
        add.set(9, p.nik);
        add.set(11, p.birth);
        add.set(15, p.name);
        add.set(20, p.kpj);
        add.set(24, p.address);
        add.set(26, p.location + "|" + (city == null ? "" : city[2]));
        add.set(31, p.phone);
        return m;
    }

    /** pay_bpjs [12] code: charges contribution + admin to the agent, marks the code paid. */
    private Object pay(Req r) {
        Accounts.Account a = r.mpAccount(SLOTS);
        Code c = state.codes.get(r.add(12));
        if (c == null) return r.mp("14", "Kode iuran " + r.add(12) + " tidak ditemukan", SLOTS);
        if (c.paid) return r.mp("88", "Kode iuran " + c.code + " sudah lunas", SLOTS);
        Participant p = state.participants.get(c.nik);
        Accounts.Trx t = r.accounts().debit(a, "ASRBPJSTK", c.code, c.total() + c.regFee, c.admin,
                "BPJS Ketenagakerjaan " + c.code + " " + p.name);
        if (t == null) return r.mp("06", "Saldo Anda tidak mencukupi", SLOTS);
        c.paid = true;
        c.reff = t.id;
        Map<String, Object> m = ok(r, a, "Pembayaran iuran BPJS Ketenagakerjaan kode " + c.code + " atas nama " + p.name
                + " berhasil, total Rp " + Accounts.rupiah(c.total() + c.regFee + c.admin));
        Req.incOf(m).put("reff_id", t.id);
        List<String> add = Req.addOf(m);
        fill(add, p, c);
        add.set(13, t.id);
        return m;
    }
}
