package standin;

/*
 * Stand-in server part: the calls of the account screens:
 * account details and edits, bank accounts, identity documents, notification preferences, the SMS
 * centres of the PIN change, upgrade, summary, downlines, affiliate tools, visitor bonus points,
 * reward points and vouchers, devices, testimonies and the registration survey. Answered from the
 * request and the accounts in memory; what the accounts do not hold is kept in this part's State.
 * GDETAILACC replaces Start's answer with the same slots plus data_detail (the documents); bank
 * accounts live in detail slots 23-28, so GDETAILACC and GDETILBANK agree. None of these calls
 * arrives encrypted: the MP messages are longer than 245 bytes and the API calls are GET or
 * unencrypted POSTs (the downline registration goes to Start's merchants/newregistration).
 */

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AccountMenu implements StandInServer.Handler {

    /** route key -> call name; "mp#PC:PRODUCT" keys are MP messages (hosts 1 and 7, path ""). */
    private static final String[][] ROUTES = {
            {"mp#ACCMNGMT:GDETAILACC", "detail"},
            {"mp#ACCMNGMT:GDETILBANK", "bank_detail"},
            {"mp#ACCMNGMT:UDETAILACC", "detail_update"},
            {"mp#ACCMNGMT:ADDBANK", "bank_add"},
            {"mp#ACCMNGMT:UPLDOCACC", "document_upload"},
            {"api/merchants/preference", "preference"},
            {"mp#ACCMNGMT:CEKUPGRD", "upgrade_check"},
            {"mp#ACCMNGMT:UPGRDACC", "upgrade"},
            {"mp#ACCMNGMT:RNOHPACC", "phone_code"},
            {"mp#ACCMNGMT:VNOHPACC", "phone_verify"},
            {"api/merchants/summary", "summary"},
            {"api/merchants/netsummary", "netsummary"},
            {"api/merchants/downlines", "downlines"},
            {"api/merchants/linkafiliasi", "link_affiliate"},
            {"api/friend/invite_bulk", "invite"},
            {"web/daftar", "visit"},
            {"web/", "visit"},
            {"web/play-store", "visit"},
            {"api/promo/visitor/total", "visitor_total"},
            {"api/promo/visitor/total_all", "visitor_total_all"},
            {"api/promo/visitor/total_by_date", "visitor_by_date"},
            {"api/reward-point/get-vouchers", "vouchers"},
            {"api/reward-point/get-redeemed-vouchers", "redeemed"},
            {"api/reward-point/get-point-mutation", "point_mutation"},
            {"api/merchant/point/generate", "chest"},
            {"mp#PAY:RDMPOINT", "redeem"},
            {"api/devices/get", "devices"},
            {"api/devices/disable", "device_off"},
            {"mp#SIGNON", "two_step"},
            {"api/socialmedia/status", "social"},
            {"api/testimonies", "testimony"},
            {"mp2/survey", "survey"},
    };

    /** What this part keeps beyond the accounts: documents and notification preferences per account id. */
    static final class State {
        final Map<String, List<Map<String, Object>>> documents = new LinkedHashMap<>();
        final Map<String, Map<String, String>> preferences = new LinkedHashMap<>();
        /** phone numbers invited per account id (friend/invite_bulk) */
        final Map<String, List<String>> invites = new LinkedHashMap<>();
        /** visits to an agent's referral page: {agent id, yyyy-MM-dd, referer, request uri} */
        final List<String[]> visits = new ArrayList<>();
        /** redeemed vouchers and point mutations per account id; day of the last daily chest */
        final Map<String, List<Map<String, Object>>> redeemed = new LinkedHashMap<>();
        final Map<String, List<Map<String, Object>>> mutations = new LinkedHashMap<>();
        final Map<String, String> chestDay = new LinkedHashMap<>();
        int nextVoucher = 1;
        /** signed-in devices per account id; accounts with 2-step login; the ON/OFF waiting for its OTP */
        final Map<String, List<Map<String, Object>>> devices = new LinkedHashMap<>();
        final java.util.Set<String> twoStep = new java.util.HashSet<>();
        final Map<String, String> pendingTwoStep = new LinkedHashMap<>();
        /** testimonies and registration-survey answers received, in order */
        final List<Map<String, Object>> testimonies = new ArrayList<>();
        final List<Map<String, Object>> surveys = new ArrayList<>();
    }

    private static final Map<StandInServer, State> STATES = new java.util.WeakHashMap<>();

    static void register(StandInServer s) {
        State state = new State();
        synchronized (STATES) {
            STATES.put(s, state);
        }
        for (String[] r : ROUTES) s.route(r[0], new AccountMenu(r[1], state));
        Accounts.Account demo = s.accounts.find("BB0001");
        if (demo != null && !demo.detailExtra.containsKey(24)) {
            addBank(demo, "BCA", "1234567890", demo.owner, "Bank BCA", "KCP Sudirman", "1");
        }
    }

    private final String call;
    private final State state;

    private AccountMenu(String call, State state) {
        this.call = call;
        this.state = state;
    }

    @Override
    public Object handle(Req r) throws Exception {
        switch (call) {
            case "detail": return detail(r);
            case "bank_detail": return bankDetail(r);
            case "detail_update": return detailUpdate(r);
            case "bank_add": return bankAdd(r);
            case "document_upload": return documentUpload(r);
            case "preference": return preference(r);
            case "upgrade_check": return upgradeCheck(r);
            case "upgrade": return upgrade(r);
            case "phone_code": return phoneCode(r);
            case "phone_verify": return phoneVerify(r);
            case "summary": return summary(r);
            case "netsummary": return netsummary(r);
            case "downlines": return downlines(r);
            case "link_affiliate": return linkAffiliate(r);
            case "invite": return invite(r);
            case "visit": return visit(r);
            case "visitor_total": return visitorTotal(r);
            case "visitor_total_all": return visitorTotalAll(r);
            case "visitor_by_date": return visitorByDate(r);
            case "vouchers": return vouchers(r);
            case "redeemed": return redeemed(r);
            case "point_mutation": return pointMutation(r);
            case "chest": return chest(r);
            case "redeem": return redeem(r);
            case "devices": return devices(r);
            case "device_off": return deviceOff(r);
            case "two_step": return twoStep(r);
            case "social": return social(r);
            case "testimony": return testimony(r);
            case "survey": return survey(r);
            default: throw new IllegalStateException(call);
        }
    }

    private static State state(StandInServer s) {
        synchronized (STATES) {
            return STATES.get(s);
        }
    }

    // ------------------------------------------------------------------ account details

    /** GDETAILACC: the 40 profile slots and data_detail[] = the account's documents. */
    private Object detail(Req r) {
        Accounts.Account a = r.mpAccount(40);
        Map<String, Object> m = r.mp("00", "Sukses", 40);
        m.put("outlet_id", a.id);
        m.put("additional_datas", a.detail());
        m.put("data_detail", documents(a));
        return m;
    }

    /** GDETILBANK: the profile slots, whose [23]-[28] hold the ';'-lists of the bank accounts. */
    private Object bankDetail(Req r) {
        Accounts.Account a = r.mpAccount(40);
        Map<String, Object> m = r.mp("00", "Sukses", 40);
        m.put("outlet_id", a.id);
        m.put("additional_datas", a.detail());
        return m;
    }

    /** UDETAILACC: stores the edited slots on the account, so the next GDETAILACC shows them. */
    private Object detailUpdate(Req r) {
        Accounts.Account a = r.mpAccount(40);
        String phone = Accounts.normPhone(r.add(5));
        Accounts.Account other = r.accounts().find(phone);
        if (other != null && other != a) return r.mp("05", "Nomor HP " + phone + " sudah dipakai akun lain", 40);
        if (r.add(0).trim().isEmpty()) return r.mp("05", "Nama wajib diisi", 40);
        a.owner = r.add(0);
        a.address = r.add(1);
        a.postcode = r.add(2);
        a.city = r.add(3);
        a.province = r.add(4);
        a.phone = phone;
        a.email = r.add(11);
        a.birthDate = r.add(12);
        a.ktp = r.add(13);
        a.motherName = r.add(14);
        a.gender = r.add(35);
        for (int i : new int[]{18, 19, 22, 34, 37, 38, 39}) a.detailExtra.put(i, r.add(i));
        return r.mp("00", "Data akun " + a.id + " berhasil diperbarui", 40);
    }

    /** ADDBANK [23] code, [24] account no, [25] holder, [27] branch: a bank account waiting for verification. */
    private Object bankAdd(Req r) {
        Accounts.Account a = r.mpAccount(40);
        String code = r.add(23), norek = r.add(24).replaceAll("[^0-9]", ""), holder = r.add(25).trim();
        String name = bankName(code);
        if (name == null) return r.mp("05", "Bank belum dipilih", 40);
        if (norek.length() < 6) return r.mp("05", "Nomor rekening " + r.add(24) + " tidak valid", 40);
        if (holder.isEmpty()) return r.mp("05", "Nama pemilik rekening wajib diisi", 40);
        addBank(a, code, norek, holder, name, r.add(27).trim(), "0");
        return r.mp("00", "Rekening " + name + " " + norek + " a.n. " + holder
                + " berhasil ditambahkan dan menunggu verifikasi", 40);
    }

    /** Appends one bank account to the ';'-lists of detail slots 23-28 (status "1" verified, "2" rejected, else pending). */
    static void addBank(Accounts.Account a, String code, String norek, String holder, String name, String branch, String status) {
        String[] values = {code, norek, holder, name, branch, status};
        boolean first = !a.detailExtra.containsKey(24) || a.detailExtra.get(24).isEmpty();
        for (int i = 0; i < values.length; i++) {
            String old = a.detailExtra.containsKey(23 + i) ? a.detailExtra.get(23 + i) : "";
            a.detailExtra.put(23 + i, first ? values[i] : old + ";" + values[i]);
        }
    }

    private static String bankName(String code) {
        String[] parts = Catalog.BANKS.split("\\|");
        String[] codes = parts[0].substring(parts[0].indexOf(':') + 1).split(";");
        String[] names = parts[1].substring(parts[1].indexOf(':') + 1).split(";");
        for (int i = 0; i < codes.length; i++) if (codes[i].equalsIgnoreCase(code)) return names[i];
        return null;
    }

    /** The account's documents: an identity card and a selfie with it, empty until uploaded. */
    private List<Map<String, Object>> documents(Accounts.Account a) {
        List<Map<String, Object>> l = state.documents.get(a.id);
        if (l == null) {
            l = new ArrayList<>();
            l.add(document("1", "KTP", "Kartu Identitas (KTP/SIM/Paspor)"));
            l.add(document("2", "KTP_Selfie", "Foto Selfie dengan Kartu Identitas"));
            state.documents.put(a.id, l);
        }
        return l;
    }

    private static Map<String, Object> document(String id, String code, String name) {
        return Json.map("id", id, "kode_dokumen", code, "nama_dokumen", name, "status", "0:",
                "ket_verifikasi", "Belum diunggah", "time_upload", "", "file_raw", "");
    }

    /** The uploaded picture (base64) of a document, "" when none; for tests. */
    public static String documentPicture(StandInServer s, String merchantId, String code) {
        List<Map<String, Object>> l = state(s).documents.get(merchantId);
        if (l != null) for (Map<String, Object> d : l) if (code.equals(d.get("kode_dokumen"))) return Req.text(d.get("file_raw"));
        return "";
    }

    /** UPLDOCACC uploads_detail[{id, kode_dokumen, file_raw (URL-encoded base64), time_upload}]: waits for verification. */
    private Object documentUpload(Req r) throws Exception {
        Accounts.Account a = r.mpAccount(40);
        Object o = r.params.get("uploads_detail");
        if (!(o instanceof List) || ((List<?>) o).isEmpty()) return r.mp("05", "Tidak ada dokumen yang diunggah", 40);
        List<String> names = new ArrayList<>();
        for (Object x : (List<?>) o) {
            Map<?, ?> up = (Map<?, ?>) x;
            String picture = URLDecoder.decode(Req.text(up.get("file_raw")), "UTF-8");
            if (picture.isEmpty()) return r.mp("05", "Gambar dokumen kosong", 40);
            Map<String, Object> doc = null;
            for (Map<String, Object> d : documents(a)) {
                if (d.get("id").equals(Req.text(up.get("id"))) || d.get("kode_dokumen").equals(Req.text(up.get("kode_dokumen")))) doc = d;
            }
            if (doc == null) return r.mp("05", "Dokumen " + Req.text(up.get("kode_dokumen")) + " tidak dikenal", 40);
            doc.put("file_raw", picture);
            doc.put("status", "3:Menunggu Verifikasi");
            doc.put("ket_verifikasi", "Menunggu Verifikasi");
            doc.put("time_upload", Req.text(up.get("time_upload")));
            names.add(Req.text(doc.get("nama_dokumen")));
        }
        return r.mp("00", "Dokumen " + String.join(", ", names) + " berhasil diunggah dan menunggu verifikasi", 40);
    }

    /** GET {id[, service:"set", type:"a,b", active:"1,0"]} -> data[{type, is_active}], or the save's message. */
    private Object preference(Req r) {
        Accounts.Account a = r.apiAccount("id");
        Map<String, String> p = state.preferences.get(a.id);
        if (p == null) {
            p = new LinkedHashMap<>();
            p.put("EMAIL", "1");
            p.put("SMS", "1");
            p.put("IM", "0");
            p.put("GCM", "1");
            state.preferences.put(a.id, p);
        }
        if ("set".equals(r.str("service"))) {
            String[] types = r.str("type").split(","), active = r.str("active").split(",");
            if (types.length != active.length) return Req.api("05", "Pengaturan notifikasi tidak lengkap");
            for (int i = 0; i < types.length; i++) {
                if (!p.containsKey(types[i])) return Req.api("05", "Jenis notifikasi " + types[i] + " tidak dikenal");
                p.put(types[i], "1".equals(active[i]) ? "1" : "0");
            }
            return Req.api("00", "Pengaturan notifikasi berhasil disimpan");
        }
        List<Object> l = new ArrayList<>();
        for (Map.Entry<String, String> e : p.entrySet()) l.add(Json.map("type", e.getKey(), "is_active", e.getValue()));
        return Req.apiList(l);
    }

    /** Notification preference of an account ("1" on), for tests. */
    public static String preference(StandInServer s, String merchantId, String type) {
        Map<String, String> p = state(s).preferences.get(merchantId);
        return p == null ? "" : p.get(type);
    }

    // PIN change: the SMS centres come from products/infotext (Information).

    // ------------------------------------------------------------------ upgrade

    /** Upgrade fee per target level, taken from the balance. */
    static long upgradeFee(String level) {
        return "103".equals(level) ? 50000 : 25000;
    }

    /**
     * The requirement records of an upgrade to `level` ("label;code;amount;balance;;status;;text",
     * status "00" met), '#'-separated: verified phone and uploaded identity documents, and the fee
     * from the balance.
     */
    private String[] requirements(Accounts.Account a, String level) {
        boolean phone = "1".equals(a.detail().get(29));
        boolean docs = true;
        for (Map<String, Object> d : documents(a)) {
            String status = Req.text(d.get("status"));
            docs &= status.startsWith("1") || status.startsWith("3");
        }
        long fee = upgradeFee(level);
        String req = "Verifikasi Nomor HP;NOHP;0;0;;" + (phone ? "00" : "01") + ";;Nomor HP " + a.phone
                + " belum diverifikasi. Ketuk untuk mengirim kode verifikasi."
                + "#Dokumen Identitas;DOKUMEN;0;0;;" + (docs ? "00" : "01") + ";;Unggah foto kartu identitas dan selfie Anda.";
        String dep = "Biaya Upgrade;DEPOSIT;" + fee + ";" + a.balance + ";;" + (a.balance >= fee ? "00" : "01")
                + ";;Saldo tidak cukup untuk biaya upgrade. Silakan isi saldo.";
        boolean all = phone && docs && a.balance >= fee;
        String status = all ? "00;Semua syarat upgrade ke " + Accounts.levelName(level) + " sudah terpenuhi"
                : "01;Lengkapi syarat berikut untuk upgrade ke " + Accounts.levelName(level);
        return new String[]{status, req, dep};
    }

    /** CEKUPGRD add[0] = target level -> add[1] "status;message", add[2] requirements, add[3] deposit records. */
    private Object upgradeCheck(Req r) {
        Accounts.Account a = r.mpAccount(4);
        String level = r.add(0);
        if (level.compareTo(a.level) <= 0) return r.mp("05", "Akun " + a.id + " sudah di level " + Accounts.levelName(a.level), 4);
        Map<String, Object> m = r.mp("00", "Sukses", 4);
        List<String> add = Req.addOf(m);
        String[] req = requirements(a, level);
        for (int i = 0; i < 3; i++) add.set(i + 1, req[i]);
        return m;
    }

    /** UPGRDACC add[0] = target level: with every requirement met, takes the fee and raises the level. */
    private Object upgrade(Req r) {
        Accounts.Account a = r.mpAccount(4);
        String level = r.add(0);
        if (level.compareTo(a.level) <= 0) return r.mp("05", "Akun " + a.id + " sudah di level " + Accounts.levelName(a.level), 4);
        String[] req = requirements(a, level);
        if (!req[0].startsWith("00")) return r.mp("05", req[0].substring(3), 4);
        Accounts.Trx t = r.accounts().debit(a, "UPGRADE", a.id, upgradeFee(level), 0, "Biaya upgrade akun ke " + Accounts.levelName(level));
        if (t == null) return r.mp("06", "Saldo tidak cukup untuk biaya upgrade", 4);
        a.level = level;
        Map<String, Object> m = r.mp("00", "Selamat, akun " + a.id + " berhasil di-upgrade ke " + Accounts.levelName(level), 4);
        Req.incOf(m).put("setting_menu", a.privilege);
        Req.incOf(m).put("reff_id", t.id);
        Req.incOf(m).put("balance", String.valueOf(a.balance));
        return m;
    }

    /** RNOHPACC: sends the verification code (Accounts.OTP) by SMS to the account's phone. */
    private Object phoneCode(Req r) {
        Accounts.Account a = r.mpAccount(40);
        if ("1".equals(a.detail().get(29))) return r.mp("05", "Nomor HP " + a.phone + " sudah terverifikasi", 40);
        return r.mp("00", "Kode verifikasi telah dikirim ulang melalui SMS ke nomor " + a.phone, 40);
    }

    /** VNOHPACC add[29] = the code: marks the phone verified (detail slot 29). */
    private Object phoneVerify(Req r) {
        Accounts.Account a = r.mpAccount(40);
        if (!Accounts.OTP.equals(r.add(29).trim())) return r.mp("05", "Kode verifikasi salah", 40);
        a.detailExtra.put(29, "1");
        return r.mp("00", "Nomor HP " + a.phone + " berhasil diverifikasi", 40);
    }

    /** A new agent's phone is not verified until VNOHPACC (detail slot 29 "0"). */
    public static void unverifiedPhone(Accounts.Account a) {
        a.detailExtra.put(29, "0");
    }

    /** The back office's verification of every uploaded document of an account, for tests. */
    public static void verifyDocuments(StandInServer s, String merchantId) {
        Accounts.Account a = s.accounts.find(merchantId);
        AccountMenu h = new AccountMenu("", state(s));
        for (Map<String, Object> d : h.documents(a)) {
            d.put("status", "1:Terverifikasi");
            d.put("ket_verifikasi", "Terverifikasi");
        }
    }

    // ------------------------------------------------------------------ summary

    /**
     * GET {id} -> data[0]{current_balance "1.000.000,00", this_month_commission, last_transactions,
     * transaction_items[{transaction_timestamp, description, id_product, transaction_id}]} from the
     * account's transactions, latest first.
     */
    private Object summary(Req r) {
        Accounts.Account a = r.apiAccount("id");
        List<Accounts.Trx> history = r.accounts().history(a);
        List<Object> items = new ArrayList<>();
        long commission = 0;
        String month = Accounts.format(new java.util.Date(), "yyyy-MM");
        for (int i = history.size() - 1; i >= 0; i--) {
            Accounts.Trx t = history.get(i);
            if (Accounts.format(t.time, "yyyy-MM").equals(month) && t.extra.get("commission") != null) {
                commission += Long.parseLong(Req.text(t.extra.get("commission")));
            }
            if (items.size() < 10) {
                items.add(Json.map("transaction_timestamp", Accounts.format(t.time, "yyyy-MM-dd HH:mm:ss"),
                        "description", "<b>" + t.product + "</b> " + t.description + " Rp " + Accounts.rupiah(t.amount + t.fee)
                                + " (" + t.status + ")",
                        "id_product", t.product, "transaction_id", t.id));
            }
        }
        return Req.apiList(Json.list(Json.map("current_balance", Accounts.rupiah(a.balance),
                "this_month_commission", Accounts.rupiah(commission),
                "last_transactions", String.valueOf(history.size()), "transaction_items", items)));
    }

    // ------------------------------------------------------------------ downlines

    private static List<Accounts.Account> children(Accounts acc, String id) {
        List<Accounts.Account> l = new ArrayList<>();
        for (Accounts.Account x : acc.all()) if (id.equalsIgnoreCase(x.upline)) l.add(x);
        return l;
    }

    private static int total(Accounts acc, String id) {
        int n = 0;
        for (Accounts.Account c : children(acc, id)) n += 1 + total(acc, c.id);
        return n;
    }

    /** GET {id} -> data[0]{upline{idsc, nama, nohp, email}, downlineSummary{level1..level5, total}}. */
    private Object netsummary(Req r) {
        Accounts acc = r.accounts();
        Accounts.Account a = r.apiAccount("id");
        Accounts.Account up = acc.find(a.upline);
        Map<String, Object> summary = new LinkedHashMap<>();
        List<Accounts.Account> level = children(acc, a.id);
        for (int i = 1; i <= 5; i++) {
            summary.put("level" + i, String.valueOf(level.size()));
            List<Accounts.Account> next = new ArrayList<>();
            for (Accounts.Account x : level) next.addAll(children(acc, x.id));
            level = next;
        }
        summary.put("total", String.valueOf(total(acc, a.id)));
        Map<String, Object> upline = up == null ? Json.map("idsc", "-", "nama", "Tidak ada upline", "nohp", "-", "email", "-")
                : Json.map("idsc", up.id, "nama", up.owner, "nohp", up.phone, "email", up.email);
        return Req.apiList(Json.list(Json.map("upline", upline, "downlineSummary", summary)));
    }

    /**
     * GET {id: node, idupline: own id, limit, offset | search} -> data[{idsc, nohp, nama, email, level,
     * total_downline, active, jaringan_upline}], total: the node's direct downlines (or, with search,
     * every downline of the agent whose id, name or phone holds the text).
     */
    private Object downlines(Req r) {
        Accounts acc = r.accounts();
        Accounts.Account me = r.apiAccount("idupline");
        List<Accounts.Account> found = new ArrayList<>();
        String search = r.str("search").toLowerCase(java.util.Locale.US);
        if (!search.isEmpty()) {
            List<Accounts.Account> todo = children(acc, me.id);
            while (!todo.isEmpty()) {
                Accounts.Account x = todo.remove(0);
                if ((x.id + " " + x.owner + " " + x.phone).toLowerCase(java.util.Locale.US).contains(search)) found.add(x);
                todo.addAll(children(acc, x.id));
            }
        } else {
            Accounts.Account node = acc.find(r.str("id"));
            if (node == null) return Req.api("14", "ID " + r.str("id") + " tidak terdaftar");
            found = children(acc, node.id);
        }
        if (found.isEmpty()) return Req.api("14", "ID " + r.first("id") + " tidak memiliki afiliasi");
        List<Object> l = new ArrayList<>();
        int from = (int) Math.min(r.num("offset", 0), found.size());
        int to = (int) Math.min(found.size(), from + r.num("limit", 10));
        for (Accounts.Account x : found.subList(from, to)) {
            StringBuilder chain = new StringBuilder();
            for (Accounts.Account u = acc.find(x.upline); u != null; u = acc.find(u.upline)) chain.insert(0, u.id + (chain.length() > 0 ? ">" : ""));
            l.add(Json.map("idsc", x.id, "nohp", x.phone, "nama", x.owner, "email", x.email,
                    "level", Accounts.levelName(x.level), "total_downline", String.valueOf(total(acc, x.id)),
                    "active", "1", "jaringan_upline", chain.toString()));
        }
        Map<String, Object> m = Req.apiList(l);
        m.put("total", String.valueOf(found.size()));
        return m;
    }

    // ------------------------------------------------------------------ affiliate tools

    /** GET {id} -> data[0] = the agent's masked affiliate code (what merchants/declinkafiliasi reads back). */
    private Object linkAffiliate(Req r) {
        Accounts.Account a = r.apiAccount("id");
        return Req.apiList(Json.list(Accounts.affiliateCode(a)));
    }

    /** POST JSON {id_outlet, no_hp:[...]}: an invitation SMS to each number. */
    private Object invite(Req r) {
        Accounts.Account a = r.apiAccount("id_outlet");
        Object o = r.params.get("no_hp");
        if (!(o instanceof List) || ((List<?>) o).isEmpty()) return Req.api("05", "Tidak ada nomor yang diundang");
        List<String> l = state.invites.get(a.id);
        if (l == null) state.invites.put(a.id, l = new ArrayList<>());
        for (Object x : (List<?>) o) l.add(Accounts.normPhone(Req.text(x)));
        return Req.api("00", "Undangan dikirim ke " + ((List<?>) o).size() + " teman");
    }

    /** The numbers an agent invited, for tests. */
    public static List<String> invited(StandInServer s, String merchantId) {
        List<String> l = state(s).invites.get(merchantId);
        return l == null ? new ArrayList<String>() : new ArrayList<>(l);
    }

    // ------------------------------------------------------------------ visitor bonus points

    /** Bonus points an agent earns per visit to the referral page. */
    static final int VISIT_POINT = 10;

    /**
     * GET web/daftar?ref=<agent id> (the exit-share link), or the landing page or web/play-store with ?b=<affiliate
     * code> (Media Promosi's links): counts the visit, then the page itself.
     */
    private Object visit(Req r) throws Exception {
        String b = r.str("b");
        Accounts.Account a = b.isEmpty() ? r.accounts().find(r.str("ref")) : r.accounts().decodeAffiliate(b);
        if (a != null) state.visits.add(new String[]{a.id, Accounts.format(new java.util.Date(), "yyyy-MM-dd"),
                r.headers.get("referer"), b.isEmpty() ? "/web/daftar?ref=" + r.str("ref") : "/web/" + (r.path.isEmpty() ? "" : r.path + "/") + "?b=" + b});
        return r.server.route("web/*").handle(r);
    }

    /** The agent's visits between two days (yyyy-MM-dd), counted per day or per referer and page. */
    private Map<List<String>, Integer> visitCounts(String id, String from, String to, boolean byLink) {
        Map<List<String>, Integer> n = new LinkedHashMap<>();
        for (String[] v : state.visits) {
            if (!v[0].equals(id) || v[1].compareTo(from) < 0 || v[1].compareTo(to) > 0) continue;
            List<String> key = byLink ? java.util.Arrays.asList(v[2], v[3]) : java.util.Arrays.asList(v[1]);
            n.put(key, n.containsKey(key) ? n.get(key) + 1 : 1);
        }
        return n;
    }

    /** GET {upline_promo, start_date, end_date, offset, limit} -> data[{tanggal, count_visitor, point}] per day. */
    private Object visitorTotal(Req r) {
        Accounts.Account a = r.apiAccount("upline_promo");
        List<Object> l = new ArrayList<>();
        for (Map.Entry<List<String>, Integer> e : visitCounts(a.id, r.str("start_date"), r.str("end_date"), false).entrySet()) {
            l.add(Json.map("tanggal", e.getKey().get(0), "count_visitor", e.getValue(), "point", e.getValue() * VISIT_POINT));
        }
        return Req.apiList(Req.page(l, r.num("offset", 0), r.num("limit", 10)));
    }

    /** GET {upline_promo} -> data[0]{count_visitor, point} of every visit. */
    private Object visitorTotalAll(Req r) {
        Accounts.Account a = r.apiAccount("upline_promo");
        int n = 0;
        for (int c : visitCounts(a.id, "", "9999", false).values()) n += c;
        return Req.apiList(Json.list(Json.map("count_visitor", n, "point", n * VISIT_POINT)));
    }

    /** GET {upline_promo, date, offset, limit} -> data[{referer (left out when none), request_uri, count_visitor}] of the day. */
    private Object visitorByDate(Req r) {
        Accounts.Account a = r.apiAccount("upline_promo");
        List<Object> l = new ArrayList<>();
        for (Map.Entry<List<String>, Integer> e : visitCounts(a.id, r.str("date"), r.str("date"), true).entrySet()) {
            Map<String, Object> m = Json.map("request_uri", e.getKey().get(1), "count_visitor", e.getValue());
            if (e.getKey().get(0) != null) m.put("referer", e.getKey().get(0));
            l.add(m);
        }
        return Req.apiList(Req.page(l, r.num("offset", 0), r.num("limit", 10)));
    }

    // ------------------------------------------------------------------ reward points

    /** {code, caption, type, point, description, instruction, sk, products} of the vouchers points buy. */
    static final String[][] VOUCHERS = {
            {"RWDSALDO10", "Voucher Saldo Rp 10.000", "VCRSALDO", "1000", "Tambahan saldo Rp 10.000 untuk transaksi apa saja.",
                    "Masukkan kode voucher pada menu Redeem Voucher.", "Berlaku 30 hari sejak penukaran.", ""},
            {"RWDPULSA5", "Diskon Pulsa Rp 5.000", "SCVOUCHER", "400", "Potongan Rp 5.000 untuk pembelian pulsa.",
                    "Masukkan kode voucher saat membayar pulsa.", "Berlaku untuk satu kali transaksi.", "S10,S25,S50"},
    };

    private static Map<String, Object> voucher(String[] v, String base) {
        List<Object> products = new ArrayList<>();
        for (String p : v[7].split(",")) if (!p.isEmpty()) products.add(p);
        return Json.map("code", v[0], "caption", v[1], "type", v[2], "point", v[3], "description", v[4],
                "instruction", v[5], "sk", v[6], "products", products, "image", base + "/web/img/voucher_" + v[0] + ".png",
                "rate", "4", "rate_submitted", "12",
                "expired", Accounts.format(Catalog.daysFromNow(30), "yyyy-MM-dd HH:mm:ss"));
    }

    private static List<Map<String, Object>> listOf(Map<String, List<Map<String, Object>>> m, String id) {
        List<Map<String, Object>> l = m.get(id);
        if (l == null) m.put(id, l = new ArrayList<>());
        return l;
    }

    /** GET {id_outlet} -> data[] of the vouchers points can buy. */
    private Object vouchers(Req r) {
        r.apiAccount("id_outlet");
        List<Object> l = new ArrayList<>();
        for (String[] v : VOUCHERS) l.add(voucher(v, r.baseUrl()));
        return Req.apiList(l);
    }

    /** The codes of the vouchers an agent redeemed, latest first; for tests. */
    public static List<String> voucherCodes(StandInServer s, String merchantId) {
        List<String> l = new ArrayList<>();
        List<Map<String, Object>> mine = state(s).redeemed.get(merchantId);
        if (mine != null) for (Map<String, Object> v : mine) l.add(Req.text(v.get("kode_voucher")));
        return l;
    }

    /** GET {id_outlet} -> data[] of the agent's redeemed vouchers (redeem_code, kode_voucher, rated, menu_page). */
    private Object redeemed(Req r) {
        Accounts.Account a = r.apiAccount("id_outlet");
        return Req.apiList(new ArrayList<Object>(listOf(state.redeemed, a.id)));
    }

    /** Records a change of the points: tujuan = the agent's id for a credit, "POIN" for a debit. */
    private void mutation(Accounts.Account a, String text, long points, boolean credit) {
        listOf(state.mutations, a.id).add(0, Json.map("keterangan", text, "date", Accounts.format(new java.util.Date(), "yyyy-MM-dd HH:mm"),
                "total", String.valueOf(points), "last_point_tujuan", String.valueOf(a.points), "tujuan", credit ? a.id : "POIN",
                "asal", credit ? "POIN" : a.id));
    }

    /** GET {from, to, offset, limit} -> data[] of the point mutations, total_rows. */
    private Object pointMutation(Req r) {
        Accounts.Account a = r.apiAccount("from");
        List<Map<String, Object>> l = listOf(state.mutations, a.id);
        Map<String, Object> m = Req.apiList(Req.page(l, r.num("offset", 0), r.num("limit", 10)));
        m.put("total_rows", String.valueOf(l.size()));
        return m;
    }

    /** POST {id_outlet}: the daily chest, 10 points once a day -> data{next_chance (next midnight), point}; rc "01" none now. */
    private Object chest(Req r) {
        Accounts.Account a = r.apiAccount("id_outlet");
        java.util.Calendar c = java.util.Calendar.getInstance();
        String today = Accounts.format(c.getTime(), "yyyy-MM-dd");
        c.add(java.util.Calendar.DATE, 1);
        String next = Accounts.format(c.getTime(), "yyyy-MM-dd") + " 00:00:00";
        // one chest a day, from the day after the account was opened
        if (today.equals(state.chestDay.get(a.id)) || a.registered.compareTo(today) >= 0) {
            return Json.map("rc", "01", "data", Json.map("next_chance", next, "point", "0"));
        }
        state.chestDay.put(a.id, today);
        a.points += 10;
        mutation(a, "Hadiah peti harian", 10, true);
        return Req.api("00", Json.map("next_chance", next, "point", "10"));
    }

    /** PAY RDMPOINT add[0] = voucher code: takes its points, add[1] = the voucher code to use. */
    private Object redeem(Req r) {
        Accounts.Account a = r.mpAccount(9);
        String[] v = null;
        for (String[] x : VOUCHERS) if (x[0].equals(r.add(0))) v = x;
        if (v == null) return r.mp("14", "Voucher " + r.add(0) + " tidak tersedia", 9);
        long price = Long.parseLong(v[3]);
        if (a.points < price) return r.mp("51", "Poin Anda tidak cukup untuk menukar " + v[1] + " (" + price + " poin)", 9);
        a.points -= price;
        mutation(a, "Tukar poin: " + v[1], price, false);
        String code = "BBV" + a.id.replaceAll("[^0-9]", "") + String.format(java.util.Locale.US, "%04d", state.nextVoucher++);
        Map<String, Object> mine = voucher(v, r.baseUrl());
        mine.remove("code");
        mine.put("redeem_code", v[0]);
        mine.put("kode_voucher", code);
        mine.put("rated", "0");
        mine.put("menu_page", "SCVOUCHER".equals(v[2]) ? "pulsa" : "deposit");
        listOf(state.redeemed, a.id).add(0, mine);
        Map<String, Object> m = r.mp("00", "Penukaran " + price + " poin dengan " + v[1] + " berhasil", 9);
        Req.addOf(m).set(1, code);
        Req.incOf(m).put("point", String.valueOf(a.points));
        return m;
    }

    // ------------------------------------------------------------------ devices, 2-step login, social

    /**
     * The account's signed-in devices: a browser session of the web dashboard, and each phone that
     * asks (its uuid).
     */
    private List<Map<String, Object>> devicesOf(Req r, Accounts.Account a) {
        List<Map<String, Object>> l = state.devices.get(a.id);
        if (l == null) {
            l = new ArrayList<>();
            l.add(Json.map("id", "WEB-" + a.id, "device_name", "Chrome", "platform", "Windows 10",
                    "geo_location", "-6.2088,106.8456", "last_login", a.lastActive));
            state.devices.put(a.id, l);
        }
        String uuid = r.str("uuid");
        boolean known = uuid.isEmpty();
        for (Map<String, Object> d : l) known |= uuid.equals(d.get("id"));
        if (!known) {
            l.add(0, Json.map("id", uuid, "device_name", "Android", "platform", "Aplikasi " + r.str("version_name"),
                    "geo_location", a.location.isEmpty() ? "-" : a.location, "last_login", Accounts.now()));
        }
        return l;
    }

    /** GET {id_merchant, offset, limit} -> data[{id, device_name, platform, geo_location}], total_rows; rc "00" 2-step on, "07" off. */
    private Object devices(Req r) {
        Accounts.Account a = r.apiAccount("id_merchant");
        List<Map<String, Object>> l = devicesOf(r, a);
        Map<String, Object> m = Req.apiList(Req.page(l, r.num("offset", 0), r.num("limit", 10)));
        m.put("rc", state.twoStep.contains(a.id) ? "00" : "07");
        m.put("total_rows", String.valueOf(l.size()));
        return m;
    }

    /** GET {id_merchant, device_id}: signs the device off. */
    private Object deviceOff(Req r) {
        Accounts.Account a = r.apiAccount("id_merchant");
        List<Map<String, Object>> l = devicesOf(r, a);
        for (Map<String, Object> d : l) {
            if (d.get("id").equals(r.str("device_id"))) {
                l.remove(d);
                return Req.api("00", "Perangkat " + d.get("device_name") + " telah keluar");
            }
        }
        return Json.map("rc", "14", "keterangan", "Perangkat " + r.str("device_id") + " tidak ditemukan");
    }

    /** The signed-in devices of an account (ids), for tests. */
    public static List<String> deviceIds(StandInServer s, String merchantId) {
        List<String> ids = new ArrayList<>();
        List<Map<String, Object>> l = state(s).devices.get(merchantId);
        if (l != null) for (Map<String, Object> d : l) ids.add(Req.text(d.get("id")));
        return ids;
    }

    /** Whether an account has 2-step login on, for tests. */
    public static boolean twoStepLogin(StandInServer s, String merchantId) {
        return state(s).twoStep.contains(merchantId);
    }

    /**
     * NET SIGNON on host 1 (outlet_id = phone, pin), add[3] ON/OFF: sends the OTP (Accounts.OTP);
     * product SIGNONV with add[5] = OTP switches the 2-step login.
     */
    private Object twoStep(Req r) {
        Accounts.Account a = r.accounts().find(r.str("outlet_id"));
        if (a == null) return r.mp("14", "Nomor HP " + r.str("outlet_id") + " tidak terdaftar", 11);
        if (!r.accounts().pinOk(a, r.str("pin"))) return r.mp("55", "PIN yang Anda masukkan salah", 11);
        String action = r.add(3).toUpperCase(java.util.Locale.US);
        if (!action.equals("ON") && !action.equals("OFF")) return r.mp("12", "Permintaan login tidak dikenal", 11);
        if (r.inc("product_code").isEmpty()) {
            state.pendingTwoStep.put(a.id, action);
            return r.mp("00", "Kode OTP telah dikirim ke nomor " + a.phone, 11);
        }
        if (!action.equals(state.pendingTwoStep.get(a.id))) return r.mp("05", "Minta kode OTP terlebih dahulu", 11);
        if (!Accounts.OTP.equals(r.add(5))) return r.mp("131", "Kode OTP salah", 11);
        state.pendingTwoStep.remove(a.id);
        if (action.equals("ON")) state.twoStep.add(a.id);
        else state.twoStep.remove(a.id);
        a.needsOtp = action.equals("ON");
        return r.mp("00", "Verifikasi 2 langkah " + (action.equals("ON") ? "aktif" : "nonaktif"), 11);
    }

    /** GET {id_outlet} -> data[{provider, social_id, display_name, photo}] of the linked social logins. */
    private Object social(Req r) {
        Accounts.Account a = r.apiAccount("id_outlet");
        List<Object> l = new ArrayList<>();
        for (Map.Entry<String, String> e : a.social.entrySet()) {
            l.add(Json.map("provider", e.getKey(), "social_id", e.getValue(), "display_name", a.owner + " (" + a.email + ")",
                    "photo", java.net.URLEncoder.encode(r.baseUrl() + "/web/img/social_" + e.getValue() + ".png")));
        }
        return Req.apiList(l);
    }

    // ------------------------------------------------------------------ testimony, survey

    /** POST JSON {merchantId, appId, content, merchantInfo "name;province;city"}: kept for publishing. */
    private Object testimony(Req r) {
        Accounts.Account a = r.apiAccount("merchantId");
        if (r.str("content").trim().isEmpty()) return Req.api("05", "Testimoni tidak boleh kosong");
        state.testimonies.add(Json.map("merchantId", a.id, "appId", r.str("appId"), "content", r.str("content"),
                "merchantInfo", r.str("merchantInfo"), "received", Accounts.now()));
        return Req.api("00", "Testimoni diterima");
    }

    /** POST JSON {id_outlet, from: web|playstore|friend, data: the friend's phone}: the registration survey. */
    private Object survey(Req r) {
        Accounts.Account a = r.apiAccount("id_outlet");
        if (!r.str("from").matches("web|playstore|friend")) return Req.api("05", "Pilihan survei " + r.str("from") + " tidak dikenal");
        state.surveys.add(Json.map("id_outlet", a.id, "from", r.str("from"), "data", r.str("data"), "received", Accounts.now()));
        return Req.api("00", "Terima kasih atas tanggapan Anda");
    }

    /** The testimonies (or, survey true, the survey answers) received, for tests. */
    public static List<Map<String, Object>> received(StandInServer s, boolean survey) {
        return new ArrayList<>(survey ? state(s).surveys : state(s).testimonies);
    }
}
