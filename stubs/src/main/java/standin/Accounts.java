package standin;

/*
 * Stand-in for the account store of the app's servers: agent accounts (id, PIN, phone, profile,
 * privilege codes, balance, mailbox counts, linked social logins), the transaction log, access
 * tokens and crash reports, all kept in memory for one server run.
 */

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class Accounts {

    /** Every privilege code the menus and screens test, so every menu is open. */
    public static final String FULL_PRIVILEGE = "1005:1001:1006:103:1009:6001:1020:1022:4022:4039:4015:4017:4013"
            + ":4011:4023:4025:4027:4007:4005:4029:4009:4046:4048:4003:4019:3003:3011:3005:3027:3009:4051"
            + ":6004:6005:7001:7005";

    /** The guest profile that `login/explore` shows (config `prop:conf:app:defid`). */
    public static final String DEMO_DEF_ID = "BB0000";
    /** The OTP every account accepts at the SIGNONV step. */
    public static final String OTP = "1234";

    public static final class Account {
        public String id, pin, phone, owner, merchantName, email;
        public String address = "", postcode = "", city = "", province = "";
        public String level = "101", gender = "", privilege = FULL_PRIVILEGE;
        public String upline = "", registered = now(), lastActive = now();
        public String birthDate = "", ktp = "", motherName = "";
        public String location = "", fcmId = "";
        /** additional_datas [0..2] of the login reply: greeting menu code, title, body. */
        public String greetingMenu = "", greetingTitle = "", greetingBody = "";
        public long balance, points;
        public int unreadMessages, unreadNotifications;
        public boolean dataComplete, needsOtp;
        /** provider (GOOGLE, FACEBOOK) -> social id */
        public final Map<String, String> social = new LinkedHashMap<>();
        /** detail slots (0..39) set by later calls that the fields above do not cover */
        public final Map<Integer, String> detailExtra = new HashMap<>();

        /** The 40 additional_datas slots of the GDETAILACC/ODETAILACC reply. */
        public List<String> detail() {
            String[] d = new String[40];
            java.util.Arrays.fill(d, "");
            d[0] = owner;
            d[1] = address;
            d[2] = postcode;
            d[3] = city;
            d[4] = province;
            d[5] = phone;
            d[6] = registered;
            d[7] = merchantName;
            d[8] = address;
            d[9] = phone;
            d[10] = lastActive;
            d[11] = email;
            d[12] = birthDate;
            d[13] = ktp;
            d[14] = motherName;
            d[15] = va("bri");
            d[16] = level;
            d[17] = levelName(level);
            d[29] = "1";
            d[30] = email.isEmpty() ? "0" : "1";
            d[31] = dataComplete ? "0" : "1";
            d[32] = "1";
            d[35] = gender;
            for (Map.Entry<Integer, String> e : detailExtra.entrySet()) {
                if (e.getKey() >= 0 && e.getKey() < 40) d[e.getKey()] = e.getValue();
            }
            List<String> l = new ArrayList<>();
            for (String s : d) l.add(s == null ? "" : s);
            return l;
        }

        /** Virtual account number of this agent at a bank ("bri", "bni"): prefix + id digits. */
        public String va(String bank) {
            String digits = id.replaceAll("[^0-9]", "");
            return ("bni".equals(bank) ? "98801" : "88810") + "0000000".substring(Math.min(7, digits.length())) + digits;
        }

        public int unread() {
            return unreadMessages + unreadNotifications;
        }

        /** Whether a PIN (or, for social login, a linked or pending social id) opens this account. */
        public boolean pinMatches(String p) {
            return p != null && (p.equals(pin) || social.containsValue(p));
        }
    }

    public static final class Trx {
        public String id, merchant, product, customer, description, status;
        public long amount, fee, balanceAfter;
        public Date time = new Date();
        /** free-form fields a later call needs to answer from this transaction (receipt, booking) */
        public final Map<String, Object> extra = new LinkedHashMap<>();

        public Map<String, Object> toMap() {
            return Json.map("id", id, "merchant", merchant, "product", product, "customer", customer,
                    "amount", String.valueOf(amount), "fee", String.valueOf(fee),
                    "balance", String.valueOf(balanceAfter), "time", format(time, "yyyy-MM-dd HH:mm:ss"),
                    "status", status, "description", description);
        }
    }

    private final Map<String, Account> byId = new LinkedHashMap<>();
    public final List<Trx> log = new ArrayList<>();
    /** access token -> merchant id ("" when issued without a user) */
    public final Map<String, String> tokens = new HashMap<>();
    /** outlet id -> social id that got reply 133 (exists, not linked yet) and may be linked next */
    public final Map<String, String> pendingSocial = new HashMap<>();
    public final List<Map<String, Object>> crashes = new ArrayList<>();
    /** the account that last logged in; answers calls that name no account */
    public Account lastLogin;
    private int nextId = 3;
    private long nextTrx = 100001;

    Accounts() {
        Account a = new Account();
        a.id = "BB0001";
        a.pin = "123456";
        a.phone = "081200000001";
        a.owner = "Demo Agen";
        a.merchantName = "Toko Demo Agen";
        a.email = "demo.agen@contoh.co.id";
        a.address = "Jl. Merdeka No. 1";
        a.postcode = "12190";
        a.province = "9";
        a.city = "3171";
        a.level = "102";
        a.gender = "M";
        a.birthDate = "1985-08-17";
        a.ktp = "3171011708850001";
        a.motherName = "Siti";
        a.balance = 1000000L;
        a.points = 1250;
        a.unreadMessages = 2;
        a.unreadNotifications = 1;
        a.dataComplete = true;
        a.registered = "2018-01-02 09:00:00";
        add(a);

        Account b = new Account();
        b.id = "BB0002";
        b.pin = "654321";
        b.phone = "081200000002";
        b.owner = "Agen OTP";
        b.merchantName = "Toko Agen OTP";
        b.email = "agen.otp@contoh.co.id";
        b.address = "Jl. Asia Afrika No. 8";
        b.postcode = "40111";
        b.province = "10";
        b.city = "3273";
        b.level = "101";
        b.gender = "F";
        b.balance = 250000L;
        b.dataComplete = true;
        b.needsOtp = true;
        b.upline = "BB0001";
        b.registered = "2019-03-04 10:00:00";
        add(b);
    }

    public void add(Account a) {
        byId.put(a.id, a);
    }

    public List<Account> all() {
        return new ArrayList<>(byId.values());
    }

    /** Finds an account by merchant id, phone (08…, 628…, +628…) or e-mail; null when none. */
    public Account find(String key) {
        if (key == null || key.trim().isEmpty()) return null;
        String k = key.trim();
        Account a = byId.get(k.toUpperCase(Locale.US));
        if (a != null) return a;
        String p = normPhone(k);
        for (Account x : byId.values()) {
            if (!p.isEmpty() && p.equals(normPhone(x.phone))) return x;
            if (k.contains("@") && k.equalsIgnoreCase(x.email)) return x;
        }
        return null;
    }

    public Account findBySocial(String provider, String socialId) {
        if (socialId == null || socialId.isEmpty()) return null;
        for (Account x : byId.values()) {
            String v = x.social.get(provider == null ? "" : provider.toUpperCase(Locale.US));
            if (socialId.equals(v)) return x;
        }
        return null;
    }

    /** Decodes an affiliate link code: a merchant id, a phone, or the Base64 of a merchant id. */
    public Account decodeAffiliate(String code) {
        Account a = find(code);
        if (a != null || code == null) return a;
        try {
            return find(new String(java.util.Base64.getUrlDecoder().decode(code.trim()), "UTF-8"));
        } catch (Exception e) {
            return null;
        }
    }

    /** Affiliate link code of an account (Base64url of its id), the inverse of decodeAffiliate. */
    public static String affiliateCode(Account a) {
        return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(a.id.getBytes());
    }

    /** A new personal-level account; its PIN is the last 6 digits of the phone number. */
    public Account register(String name, String phone, String email, String upline) {
        Account a = new Account();
        a.id = String.format(Locale.US, "BB%04d", nextId++);
        while (byId.containsKey(a.id)) a.id = String.format(Locale.US, "BB%04d", nextId++);
        a.phone = normPhone(phone);
        String digits = a.phone.replaceAll("[^0-9]", "");
        a.pin = digits.length() >= 6 ? digits.substring(digits.length() - 6) : String.format("%6s", digits).replace(' ', '0');
        a.owner = name == null ? "" : name;
        a.merchantName = a.owner;
        a.email = email == null ? "" : email;
        Account up = find(upline);
        a.upline = up != null ? up.id : "";
        a.level = "101";
        a.unreadNotifications = 1;
        add(a);
        return a;
    }

    /** "+6281…", "6281…", "0812-…" -> "0812…"; other text is returned trimmed. */
    public static String normPhone(String p) {
        if (p == null) return "";
        String d = p.trim().replaceAll("[\\s-]", "");
        if (d.startsWith("+")) d = d.substring(1);
        if (!d.matches("[0-9]{6,}")) return p.trim();
        if (d.startsWith("62")) d = "0" + d.substring(2);
        return d;
    }

    /** Takes amount + fee from the balance and logs it; null (nothing changed) when it is short. */
    public Trx debit(Account a, String product, String customer, long amount, long fee, String description) {
        if (a.balance < amount + fee) return null;
        a.balance -= amount + fee;
        return record(a, product, customer, amount, fee, "SUKSES", description);
    }

    public Trx credit(Account a, String product, String customer, long amount, String description) {
        a.balance += amount;
        return record(a, product, customer, amount, 0, "SUKSES", description);
    }

    /** Appends a transaction with the account's current balance; its id is the reff id. */
    public Trx record(Account a, String product, String customer, long amount, long fee, String status, String description) {
        Trx t = new Trx();
        t.id = String.valueOf(nextTrx++);
        t.merchant = a.id;
        t.product = product;
        t.customer = customer == null ? "" : customer;
        t.amount = amount;
        t.fee = fee;
        t.status = status;
        t.description = description == null ? "" : description;
        t.balanceAfter = a.balance;
        log.add(t);
        return t;
    }

    /** PIN check of MP calls: the PIN, a linked social id, or the social id awaiting a link (reply 133). */
    public boolean pinOk(Account a, String pin) {
        return a.pinMatches(pin) || (pin != null && !pin.isEmpty() && pin.equals(pendingSocial.get(a.id)));
    }

    public List<Trx> history(Account a) {
        List<Trx> l = new ArrayList<>();
        for (Trx t : log) if (t.merchant.equals(a.id)) l.add(t);
        return l;
    }

    public Trx findTrx(String id) {
        for (Trx t : log) if (t.id.equals(id)) return t;
        return null;
    }

    /** Issues an access token, bound to the account when one is given. */
    public String newToken(Account a) {
        String t = UUID.randomUUID().toString().replace("-", "");
        tokens.put(t, a == null ? "" : a.id);
        return t;
    }

    public Account byToken(String token) {
        String id = token == null ? null : tokens.get(token);
        return id == null ? null : byId.get(id);
    }

    /** 1250000 -> "1.250.000,00" (the shape of `current_balance`). */
    public static String rupiah(long v) {
        DecimalFormatSymbols sy = new DecimalFormatSymbols(Locale.US);
        sy.setGroupingSeparator('.');
        sy.setDecimalSeparator(',');
        return new DecimalFormat("#,##0.00", sy).format(v);
    }

    public static String levelName(String level) {
        if ("101".equals(level)) return "Personal";
        if ("102".equals(level)) return "Premium";
        if ("103".equals(level)) return "Priority";
        return "";
    }

    public static String now() {
        return format(new Date(), "yyyy-MM-dd HH:mm:ss");
    }

    public static String format(Date d, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(d);
    }

    // ---------------------------------------------------------------- cash, read by Cash and tests

    /** outlet id -> open deposit tickets, as `merchant/ldeposit` lists them */
    public final Map<String, List<Map<String, Object>>> depositTickets = new LinkedHashMap<>();
    /** voucher code -> {voucher_code, subject, nominal, expired, status "0" free / "1" used / "2" expired, redeemed_by} */
    public final Map<String, Map<String, Object>> vouchers = new LinkedHashMap<>();
    /** inquiry id -> a withdrawal (or other cash payment) checked but not paid yet; not in the log */
    public final Map<String, Trx> pendingCash = new LinkedHashMap<>();
    /** id_scheduler -> an auto-debit schedule {id_scheduler, merchant, id_produk, idkategori, subject, enable, …, data_order[]} */
    public final Map<String, Map<String, Object>> autodebits = new LinkedHashMap<>();
    /** id_transaksi -> a merchant's sale paid by QR {id_transaksi, merchant, nominal, note, status "0" open / "1" paid} */
    public final Map<String, Map<String, Object>> qrSales = new LinkedHashMap<>();
    /** number of the next deposit ticket or cash inquiry */
    public int nextDeposit = 1;
}
