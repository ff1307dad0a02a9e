package standin;

/*
 * Stand-in server part: the cash calls: deposit
 * tickets, vouchers, transfer to another id, withdraw, PayPal/forex, invoices and auto-debit,
 * answered in the shapes the screens read, from the request and the accounts in memory.
 */

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Cash implements StandInServer.Handler {

    /** route key -> call name; "mp#PC:PRODUCT" keys are MP messages (hosts 1 and 7, path ""). */
    private static final String[][] ROUTES = {
            {"api/merchants/checkid", "checkid"},
            {"mp#SCTI:SCTI", "transfer"},
            {"mp#CIINQ:SCCIDEP", "deposit"},
            {"mp#CIINQ:SCCIMNDRPC", "deposit"},
            {"api/merchant/ldeposit", "tickets"},
            {"api/merchants/voucher/check", "voucher_check"},
            {"api/merchants/voucher/redeem", "voucher_redeem"},
            {"mp#COINQ", "withdraw_inquiry"},
            {"mp#COTINQ", "withdraw_inquiry"},
            {"mp#COPAY", "withdraw_payment"},
            {"mp#COTPAY", "withdraw_payment"},
            {"mp#REQCODE", "withdraw_outlet"},
            {"mp#:REPMERC", "report"},
            {"api/autodebit/add", "ad_save"},
            {"api/autodebit/update", "ad_save"},
            {"api/autodebit/list", "ad_list"},
            {"api/autodebit/schedule", "ad_schedule"},
            {"api/autodebit/delete", "ad_delete"},
            {"api/autodebit/enable", "ad_enable"},
            {"api/autodebit/retry", "ad_retry"},
            {"mp#INQ:COPAYPAL", "misc_inquiry"},
            {"mp#INQ:CIPAYPAL", "misc_inquiry"},
            {"mp#INQ:COFOREX", "misc_inquiry"},
            {"mp#INQ:CIFOREX", "misc_inquiry"},
            {"mp#PAY:COPAYPAL", "misc_payment"},
            {"mp#PAY:CIPAYPAL", "misc_payment"},
            {"mp#PAY:COFOREX", "misc_payment"},
            {"mp#PAY:CIFOREX", "misc_payment"},
    };

    /** Minimal deposit the form tells of ("*MINIMAL DEPOSIT Rp 10.000"). */
    static final long MIN_DEPOSIT = 10000;
    /** Company accounts a deposit is transferred to: bank code -> account number. */
    private static final String[][] DEPOSIT_ACCOUNTS = {
            {"BCA", "8730012345"}, {"BNI", "0271234567"}, {"BRI", "033401000123456"}, {"MANDIRI", "1230007654321"}};
    private static final String DEPOSIT_HOLDER = "PT Contoh Pembayaran Nusantara";

    private static void voucher(Accounts acc, String code, String subject, long nominal, int days) {
        acc.vouchers.put(code, Json.map("voucher_code", code, "subject", subject, "nominal", String.valueOf(nominal),
                "expired", Accounts.format(Catalog.daysFromNow(days), "yyyy-MM-dd 23:59:59"),
                "status", days < 0 ? "2" : "0", "redeemed_by", ""));
    }

    /** stand-in server -> the broker URI of its config, with a vhost of its own */
    private static final Map<StandInServer, String> BROKER = new java.util.WeakHashMap<>();

    /**
     * The config's RabbitMQ URI: the local broker, in a vhost of this server's own ("standin-<port>",
     * made with rabbitmqctl and removed at exit), so that test runs sharing a machine's broker don't
     * answer (and pay) each other's QR messages. Without rabbitmqctl: the default vhost.
     */
    static synchronized String brokerUri(StandInServer s) {
        String uri = BROKER.get(s);
        if (uri == null) {
            final String vhost = "standin-" + s.url().replaceAll(".*:", "");
            ctl("add_vhost", vhost);
            boolean own = ctl("set_permissions", "-p", vhost, "guest", ".*", ".*", ".*");
            if (own) {
                Runtime.getRuntime().addShutdownHook(new Thread() {
                    @Override
                    public void run() {
                        ctl("delete_vhost", vhost);
                    }
                });
            }
            uri = "amqp://guest:guest@127.0.0.1:5672/" + (own ? vhost : "%2F");
            BROKER.put(s, uri);
        }
        return uri;
    }

    private static boolean ctl(String... args) {
        List<String> cmd = new ArrayList<>();
        cmd.add(new java.io.File("/usr/sbin/rabbitmqctl").exists() ? "/usr/sbin/rabbitmqctl" : "rabbitmqctl");
        cmd.addAll(java.util.Arrays.asList(args));
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new java.io.File("/dev/null")).start();
            return p.waitFor(30, java.util.concurrent.TimeUnit.SECONDS) && p.exitValue() == 0;
        } catch (Exception e) {
            return false;
        }
    }

    static void register(StandInServer s) {
        QrService qr = QrService.start(s);
        s.accounts.qrSales.put("INV-0001", Json.map("id_transaksi", "INV-0001", "merchant", "BB0002", "nominal", "35000",
                "note", "Kopi susu 2 gelas, roti bakar 1", "status", "0"));
        voucher(s.accounts, "BBV50RIBU", "Voucher Saldo Rp 50.000", 50000, 30);
        voucher(s.accounts, "BBV25RIBU", "Voucher Saldo Rp 25.000", 25000, 30);
        voucher(s.accounts, "BBVLAMA", "Voucher Saldo Rp 10.000", 10000, -3);
        for (String[] r : ROUTES) {
            Cash h = new Cash(r[1], qr);
            if (r[0].startsWith("mp#")) s.mp(r[0].substring(3), h);
            else s.route(r[0], h);
        }
    }

    private final String call;
    private final QrService qr;

    private Cash(String call, QrService qr) {
        this.call = call;
        this.qr = qr;
    }

    @Override
    public Object handle(Req r) {
        switch (call) {
            case "checkid": return checkId(r);
            case "transfer": return transfer(r);
            case "deposit": return deposit(r);
            case "tickets": return tickets(r);
            case "voucher_check": return voucherCheck(r);
            case "voucher_redeem": return voucherRedeem(r);
            case "withdraw_inquiry": return withdrawInquiry(r);
            case "withdraw_payment": return withdrawPayment(r);
            case "withdraw_outlet": return withdrawOutlet(r);
            case "report": return report(r);
            case "ad_save": return autodebitSave(r);
            case "ad_list": return autodebitList(r);
            case "ad_schedule": return autodebitSchedule(r);
            case "ad_delete": return autodebitDelete(r);
            case "ad_enable": return autodebitEnable(r);
            case "ad_retry": return autodebitRetry(r);
            case "misc_inquiry": return miscInquiry(r);
            case "misc_payment": return miscPayment(r);
            default: throw new IllegalStateException(call);
        }
    }

    // ------------------------------------------------------------------ transfer

    /** GET {id, searchid, via} -> data = the recipient's name (rc "14" when the id is unknown). */
    private Object checkId(Req r) {
        Accounts.Account a = r.apiAccount("id");
        Accounts.Account to = r.accounts().find(r.str("searchid"));
        if (to == null) return Req.api("14", "ID " + r.str("searchid") + " tidak terdaftar");
        if (to == a) return Req.api("13", "Tidak dapat transfer ke ID Anda sendiri");
        return Req.api("00", to.owner + " (" + to.id + ")");
    }

    /** SCTI: [0] recipient id, [1] amount, [2] note; debits the sender and credits the recipient. */
    private Object transfer(Req r) {
        Accounts.Account a = r.mpAccount(3);
        Accounts.Account to = r.accounts().find(r.add(0));
        long amount = parse(r.add(1));
        if (to == null) return r.mp("14", "ID tujuan " + r.add(0) + " tidak terdaftar", 3);
        if (to == a) return r.mp("13", "Tidak dapat transfer ke ID Anda sendiri", 3);
        if (amount <= 0) return r.mp("13", "Nominal transfer tidak valid", 3);
        Accounts.Trx t = r.accounts().debit(a, "SCTI", to.id, amount, 0, "Transfer ke " + to.id + " " + r.add(2));
        if (t == null) return r.mp("06", "Saldo Anda tidak mencukupi untuk transfer Rp " + Accounts.rupiah(amount), 3);
        Accounts.Trx in = r.accounts().credit(to, "SCTI", a.id, amount, "Transfer dari " + a.id + " " + r.add(2));
        in.extra.put("reff", t.id);
        qr.notifyIncoming(to, a, in);
        Map<String, Object> m = r.mp("00", "Transfer ke " + to.id + " berhasil", 3);
        Map<String, Object> inc = Req.incOf(m);
        inc.put("reff_id", t.id);
        inc.put("admin", "0");
        inc.put("amount", String.valueOf(amount));
        inc.put("balance", String.valueOf(a.balance));
        m.put("struks", struk("TRANSFER SALDO", t, "ID Tujuan", to.id, "Nama", to.owner, "Berita", r.add(2)));
        return m;
    }

    // ------------------------------------------------------------------ deposit

    /**
     * CIINQ SCCIDEP / SCCIMNDRPC: [0] bank code, [1] nominal, [9] outlet id -> a deposit ticket:
     * other banks [12] account, [13] amount to transfer (nominal + unique digits), [14] holder;
     * MANDIRIPC [3] payment code; FP includes.reff_id as the order id.
     */
    private Object deposit(Req r) {
        Accounts.Account a = r.mpAccount(16);
        String bank = r.add(0);
        long nominal = parse(r.add(1));
        if (nominal < MIN_DEPOSIT) {
            return r.mp("13", "Minimal deposit Rp " + Accounts.rupiah(MIN_DEPOSIT).replace(",00", ""), 16);
        }
        String account = "";
        for (String[] d : DEPOSIT_ACCOUNTS) if (d[0].equals(bank)) account = d[1];
        if (account.isEmpty() && !bank.equals("MANDIRIPC") && !bank.equals("FP")) {
            return r.mp("13", "Bank " + bank + " tidak melayani deposit", 16);
        }
        List<Map<String, Object>> list = r.accounts().depositTickets.get(a.id);
        if (list == null) r.accounts().depositTickets.put(a.id, list = new ArrayList<>());
        int n = r.accounts().nextDeposit++;
        long unique = nominal + (100 + (n * 37) % 900);
        String id = String.format(Locale.US, "DEP%06d", n);
        Map<String, Object> m = r.mp("00", "Tiket deposit dibuat", 16);
        List<String> add = Req.addOf(m);
        Map<String, Object> inc = Req.incOf(m);
        String note;
        if (bank.equals("MANDIRIPC")) {
            String code = "89608" + String.format(Locale.US, "%011d", Long.parseLong(a.id.replaceAll("\\D", "")) * 100000 + n);
            add.set(3, code);
            note = "Bayar Rp " + money(nominal) + " dengan kode pembayaran Mandiri " + code;
        } else if (bank.equals("FP")) {
            inc.put("reff_id", id.replace("DEP", "88"));
            note = "Bayar Rp " + money(nominal) + " di gerai Fastpay dengan ID order " + inc.get("reff_id");
        } else {
            add.set(12, account);
            add.set(13, String.valueOf(unique));
            add.set(14, DEPOSIT_HOLDER);
            nominal = unique;
            note = "Transfer Rp " + money(unique) + " ke rekening " + bank + " " + account + " a.n. " + DEPOSIT_HOLDER;
        }
        add.set(15, id);
        inc.put("amount", String.valueOf(nominal));
        list.add(Json.map("id_deposit", id, "nama_bank", bank, "nominal", "Rp " + money(nominal), "keterangan", note,
                "time_expired", Accounts.format(new Date(System.currentTimeMillis() + 2 * 3600 * 1000L), "yyyy-MM-dd HH:mm:ss"),
                "time_created", Accounts.now()));
        return m;
    }

    /** GET {id} -> data[] the agent's open deposit tickets. */
    private Object tickets(Req r) {
        Accounts.Account a = r.apiAccount("id");
        List<Object> l = new ArrayList<>();
        List<Map<String, Object>> list = r.accounts().depositTickets.get(a.id);
        if (list != null) l.addAll(list);
        return Req.apiList(l);
    }

    // ------------------------------------------------------------------ voucher

    /** GET {voucher, id, via} -> data{konten, voucher_code, subject, nominal, expired, status}. */
    private Object voucherCheck(Req r) {
        r.apiAccount("id");
        Map<String, Object> v = r.accounts().vouchers.get(r.str("voucher").trim().toUpperCase(Locale.US));
        if (v == null) return Req.api("14", "Kode voucher " + r.str("voucher") + " tidak ditemukan");
        Map<String, Object> data = new LinkedHashMap<>(v);
        data.remove("redeemed_by");
        data.put("konten", "VOUCHER SALDO*Kode: " + v.get("voucher_code") + "*Nominal: Rp " + money(parse(Req.text(v.get("nominal"))))
                + "*Berlaku s.d. " + v.get("expired"));
        return Req.api("00", data);
    }

    /** POST form {voucher, id, via}: a free voucher adds its nominal to the balance and is used up. */
    private Object voucherRedeem(Req r) {
        Accounts.Account a = r.apiAccount("id");
        Map<String, Object> v = r.accounts().vouchers.get(r.str("voucher").trim().toUpperCase(Locale.US));
        if (v == null) return Req.api("14", "Kode voucher " + r.str("voucher") + " tidak ditemukan");
        if ("1".equals(v.get("status"))) return Req.api("13", "Voucher " + v.get("voucher_code") + " telah terpakai");
        if ("2".equals(v.get("status"))) return Req.api("13", "Voucher " + v.get("voucher_code") + " telah kadaluarsa");
        long nominal = parse(Req.text(v.get("nominal")));
        Accounts.Trx t = r.accounts().credit(a, "VOUCHER", Req.text(v.get("voucher_code")), nominal, "Redeem voucher " + v.get("voucher_code"));
        v.put("status", "1");
        v.put("redeemed_by", a.id);
        Map<String, Object> m = Req.api("00", Json.map("voucher_code", v.get("voucher_code"), "status", "0", "reff_id", t.id,
                "balance", String.valueOf(a.balance)));
        m.put("keterangan", "Voucher " + v.get("voucher_code") + " berhasil ditukar. Saldo Anda bertambah Rp " + money(nominal)
                + " menjadi Rp " + money(a.balance) + ".");
        return m;
    }

    // ------------------------------------------------------------------ withdraw

    /** Admin fee of a withdrawal: to another bank 6.500, to the agent's own bank 2.500. */
    private static long withdrawFee(String product) {
        return "SCCOTACIMB".equals(product) ? 6500 : 2500;
    }

    /**
     * COINQ (own bank, SCCOCIMB) / COTINQ (other bank, SCCOTACIMB: [2] account, [3] holder, [7] bank
     * code), [10] amount, [11] note -> includes reff_id (the inquiry), amount, admin and the receipt;
     * the security code to pay with is sent by SMS (the OTP of the accounts).
     */
    private Object withdrawInquiry(Req r) {
        Accounts.Account a = r.mpAccount(16);
        String product = r.inc("product_code");
        long amount = parse(r.add(10)), fee = withdrawFee(product);
        String bank = r.add(7), account = r.add(2).replaceAll("\\D", ""), holder = r.add(3);
        if (!"SCCOTACIMB".equals(product)) {
            String[] own = ownBank(a);
            if (own == null) return r.mp("14", "Belum ada rekening bank terverifikasi untuk " + a.id, 16);
            bank = own[0];
            account = own[1];
            holder = own[2];
        }
        if (amount < 50000) return r.mp("13", "Minimal penarikan Rp 50.000", 16);
        if (account.length() < 6 || holder.trim().isEmpty()) return r.mp("14", "Rekening tujuan tidak valid", 16);
        if (a.balance < amount + fee) return r.mp("06", "Saldo tidak mencukupi untuk penarikan Rp " + money(amount + fee), 16);
        Accounts.Trx t = pending(r.accounts(), a, product, account, amount, fee, bank + " " + account + " a.n. " + holder);
        t.extra.put("bank", bank);
        t.extra.put("holder", holder);
        t.extra.put("note", r.add(11));
        Map<String, Object> m = r.mp("00", "Silakan periksa data penarikan", 16);
        Map<String, Object> inc = Req.incOf(m);
        inc.put("reff_id", t.id);
        inc.put("amount", String.valueOf(amount));
        inc.put("admin", String.valueOf(fee));
        Req.addOf(m).set(13, holder);
        m.put("struks", "<b>PENARIKAN SALDO</b><br/>Bank: " + bank + "<br/>No. Rekening: " + account + "<br/>Atas Nama: "
                + holder + "<br/>Nominal: Rp " + money(amount) + "<br/>Biaya Admin: Rp " + money(fee) + "<br/>Total: Rp "
                + money(amount + fee) + "<br/>Kode keamanan telah dikirim lewat SMS ke " + a.phone);
        return m;
    }

    /** COPAY / COTPAY: includes reff_id of the inquiry, [12] the security code -> the balance debited. */
    private Object withdrawPayment(Req r) {
        Accounts.Account a = r.mpAccount(16);
        Accounts.Trx inq = r.accounts().pendingCash.get(r.inc("reff_id"));
        if (inq == null || !inq.merchant.equals(a.id)) {
            return r.mp("14", "Data penarikan " + r.inc("reff_id") + " tidak ditemukan, silakan ulangi", 16);
        }
        if (!Accounts.OTP.equals(r.add(12))) return r.mp("63", "Kode keamanan salah", 16);
        Accounts.Trx t = r.accounts().debit(a, inq.product, inq.customer, inq.amount, inq.fee, inq.description);
        if (t == null) return r.mp("06", "Saldo tidak mencukupi untuk penarikan Rp " + money(inq.amount + inq.fee), 16);
        r.accounts().pendingCash.remove(inq.id);
        Map<String, Object> m = r.mp("00", "Penarikan berhasil diproses", 16);
        Map<String, Object> inc = Req.incOf(m);
        inc.put("reff_id", t.id);
        inc.put("amount", String.valueOf(t.amount));
        inc.put("admin", String.valueOf(t.fee));
        inc.put("balance", String.valueOf(a.balance));
        m.put("struks", struk("PENARIKAN SALDO", t, "Bank", Req.text(inq.extra.get("bank")), "No. Rekening", inq.customer,
                "Atas Nama", Req.text(inq.extra.get("holder")), "Keterangan", Req.text(inq.extra.get("note"))));
        return m;
    }

    /** REQCODE ([1] INQ, [2] SCCOTCA, [3] amount): the amount is held and a code to take the cash at an outlet is given. */
    private Object withdrawOutlet(Req r) {
        Accounts.Account a = r.mpAccount(16);
        long amount = parse(r.add(3));
        if (amount < 50000) return r.mp("13", "Minimal penarikan Rp 50.000", 16);
        String code = String.format(Locale.US, "%06d", (r.accounts().log.size() * 7919 + 104729) % 1000000);
        Accounts.Trx t = r.accounts().debit(a, "REQCODE", code, amount, 0, "Kode tarik tunai di outlet " + code);
        if (t == null) return r.mp("06", "Saldo tidak mencukupi untuk penarikan Rp " + money(amount), 16);
        Map<String, Object> m = r.mp("00", "Kode penarikan dibuat", 16);
        Map<String, Object> inc = Req.incOf(m);
        inc.put("reff_id", t.id);
        inc.put("amount", String.valueOf(amount));
        inc.put("admin", "0");
        inc.put("balance", String.valueOf(a.balance));
        m.put("struks", struk("KODE TARIK TUNAI", t, "Kode", code, "Berlaku s.d.",
                Accounts.format(new Date(System.currentTimeMillis() + 24 * 3600 * 1000L), "dd-MM-yyyy HH:mm")));
        return m;
    }

    /** The agent's first verified bank account (detail slots 23-28: codes, numbers, holders, names, branches, status "1"). */
    private static String[] ownBank(Accounts.Account a) {
        List<String> d = a.detail();
        String[] codes = d.get(23).split(";", -1), numbers = d.get(24).split(";", -1), holders = d.get(25).split(";", -1),
                status = d.get(28).split(";", -1);
        for (int i = 0; i < status.length && i < codes.length && i < numbers.length && i < holders.length; i++) {
            if ("1".equals(status[i])) return new String[]{codes[i], numbers[i], holders[i]};
        }
        return null;
    }

    // ------------------------------------------------------------------ incoming transfer log

    /**
     * REPMERC "payment" report ([1]..[2] date range yyyy-MM-dd, [4] "PRODUCT:ID:IN"): data_detail[0].aaData
     * rows [no, reff, time, product, sender id, nominal, status] of the transfers the agent received.
     */
    private Object report(Req r) {
        Accounts.Account a = r.mpAccount(5);
        String[] filter = r.add(4).split(":");
        if (!"payment".equals(r.add(0)) || filter.length < 3 || !"IN".equals(filter[2]) || !a.id.equals(filter[1])) {
            return Reports.report(r);
        }
        String from = r.add(1), to = r.add(2);
        List<Object> rows = new ArrayList<>();
        for (Accounts.Trx t : r.accounts().history(a)) {
            String day = Accounts.format(t.time, "yyyy-MM-dd");
            if (t.product.equals(filter[0]) && t.extra.containsKey("reff") && day.compareTo(from) >= 0 && day.compareTo(to) <= 0) {
                rows.add(0, Json.list(String.valueOf(rows.size() + 1), t.id, Accounts.format(t.time, "yyyy-MM-dd HH:mm:ss"),
                        t.product, t.customer, String.valueOf(t.amount), "Sukses"));
            }
        }
        Map<String, Object> m = r.mp("00", "Sukses", 5);
        m.put("data_detail", Json.list(Json.map("aaData", rows, "iTotalRecords", String.valueOf(rows.size()))));
        return m;
    }

    // ------------------------------------------------------------------ auto-debit

    /** Group (idkategori of `autodebit/products`) of a product code. */
    private static String adGroup(String product) {
        if (product.startsWith("PLN")) return "1";
        if (product.startsWith("PDAM")) return "2";
        if (product.equals("TELEPON") || product.equals("SPEEDY")) return "3";
        if (product.startsWith("ASR")) return "4";
        if (product.matches("S[0-9]+")) return "5";
        if (product.matches("I[0-9]+")) return "6";
        return "";
    }

    /** The account of an auto-debit call (id + pin); rc "55" on a wrong PIN. */
    private static Accounts.Account adAccount(Req r) {
        Accounts.Account a = r.apiAccount("id");
        if (!r.str("pin").isEmpty() && !r.accounts().pinOk(a, r.str("pin"))) throw new Req.Refused(Req.api("55", "PIN yang Anda masukkan salah"));
        return a;
    }

    private static Map<String, Object> adSchedule(Req r, Accounts.Account a) {
        Map<String, Object> s = r.accounts().autodebits.get(r.str("idschedule"));
        if (s == null || !a.id.equals(s.get("merchant"))) throw new Req.Refused(Req.api("14", "Jadwal " + r.str("idschedule") + " tidak ditemukan"));
        return s;
    }

    /**
     * POST form {id, pin, idproduk, tanggal, tanggalsd, type, subject, idpel1..3, nominal, remark[, idschedule]}:
     * the schedule with one order per run (non-recurring: one; monthly: each month up to tanggalsd,
     * at most 12).
     */
    private Object autodebitSave(Req r) {
        Accounts.Account a = adAccount(r);
        boolean edit = r.path.endsWith("update");
        Map<String, Object> s = edit ? adSchedule(r, a) : new LinkedHashMap<String, Object>();
        String product = r.str("idproduk"), type = r.str("type");
        java.util.Date start = parseTime(r.str("tanggal")), end = parseTime(r.str("tanggalsd"));
        if (Catalog.product(product) == null || adGroup(product).isEmpty()) return Req.api("14", "Produk " + product + " tidak dapat dijadwalkan");
        if (start == null || end == null || end.before(start)) return Req.api("13", "Waktu jadwal tidak valid");
        if (start.getTime() < System.currentTimeMillis()) return Req.api("13", "Minimum waktu awal adalah satu jam ke depan");
        if (r.str("idpel1").isEmpty()) return Req.api("14", "Nomor pelanggan wajib diisi");
        if (!edit) {
            s.put("id_scheduler", String.valueOf(r.accounts().nextDeposit++));
            s.put("merchant", a.id);
            s.put("enable", "1");
            s.put("created_time", Accounts.now());
        }
        s.put("id_produk", product);
        s.put("idkategori", adGroup(product));
        s.put("subject", r.str("subject"));
        s.put("scheduled_type", type);
        s.put("scheduled_time", r.str("tanggal"));
        s.put("scheduled_end", "non-recurring".equals(type) ? "" : r.str("tanggalsd"));
        for (int i = 1; i <= 3; i++) s.put("id_pelanggan" + (i == 1 ? "" : String.valueOf(i)), r.str("idpel" + i));
        Catalog.Product p = Catalog.product(product);
        long nominal = parse(r.str("nominal"));
        if (nominal <= 0) nominal = p.price > 0 ? p.price : 0;
        s.put("nominal", String.valueOf(nominal));
        s.put("remark", r.str("remark"));
        List<Object> orders = new ArrayList<>();
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTime(start);
        for (int i = 0; i < 12 && !c.getTime().after(end); i++) {
            orders.add(Json.map("idorder", s.get("id_scheduler") + String.format(Locale.US, "%02d", i + 1),
                    "delivery_status", "", "delivery_time", "", "id_transaksi", "", "keterangan", "Menunggu jadwal",
                    "nominal", String.valueOf(nominal), "response_code", "",
                    "scheduled_time", Accounts.format(c.getTime(), "yyyy-MM-dd HH:mm:ss")));
            if ("non-recurring".equals(type)) break;
            c.add(java.util.Calendar.MONTH, 1);
        }
        s.put("data_order", orders);
        r.accounts().autodebits.put(Req.text(s.get("id_scheduler")), s);
        return Req.api("00", "Jadwal bayar otomatis \"" + s.get("subject") + "\" " + (edit ? "diperbarui" : "disimpan")
                + ": " + orders.size() + " kali mulai " + r.str("tanggal"));
    }

    private static java.util.Date parseTime(String s) {
        try {
            return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(s);
        } catch (java.text.ParseException e) {
            return null;
        }
    }

    /** GET {id, pin, tglawal, tglakhir}: the agent's schedules with their orders inside the dates. */
    private Object autodebitList(Req r) {
        Accounts.Account a = adAccount(r);
        String from = r.str("tglawal"), to = r.str("tglakhir") + " 23:59:59";
        List<Object> l = new ArrayList<>();
        for (Map<String, Object> s : r.accounts().autodebits.values()) {
            if (!a.id.equals(s.get("merchant"))) continue;
            List<Object> orders = new ArrayList<>();
            for (Object o : (List<?>) s.get("data_order")) {
                String at = Req.text(((Map<?, ?>) o).get("scheduled_time"));
                if (at.compareTo(from) >= 0 && at.compareTo(to) <= 0) orders.add(o);
            }
            if (orders.isEmpty()) continue;
            Map<String, Object> row = new LinkedHashMap<>(s);
            row.remove("merchant");
            row.put("data_order", orders);
            l.add(row);
        }
        return Req.apiList(l);
    }

    /** GET {id, pin, idschedule} -> data[0] the schedule (subject, id_produk, id_pelanggan1..3, nominal, …). */
    private Object autodebitSchedule(Req r) {
        Map<String, Object> row = new LinkedHashMap<>(adSchedule(r, adAccount(r)));
        row.remove("merchant");
        return Req.apiList(Json.list(row));
    }

    private Object autodebitDelete(Req r) {
        Map<String, Object> s = adSchedule(r, adAccount(r));
        r.accounts().autodebits.remove(Req.text(s.get("id_scheduler")));
        return Req.api("00", "Jadwal \"" + s.get("subject") + "\" dihapus");
    }

    private Object autodebitEnable(Req r) {
        Map<String, Object> s = adSchedule(r, adAccount(r));
        s.put("enable", "1".equals(r.str("enable")) ? "1" : "0");
        return Req.api("00", "Jadwal \"" + s.get("subject") + "\" " + ("1".equals(s.get("enable")) ? "diaktifkan" : "dinonaktifkan"));
    }

    /** POST {idschedule, idorder}: a failed order is put back to wait for its run. */
    @SuppressWarnings("unchecked")
    private Object autodebitRetry(Req r) {
        Map<String, Object> s = adSchedule(r, adAccount(r));
        for (Object o : (List<?>) s.get("data_order")) {
            Map<String, Object> order = (Map<String, Object>) o;
            if (Req.text(order.get("idorder")).equals(r.str("idorder"))) {
                order.put("response_code", "");
                order.put("keterangan", "Dijadwalkan ulang");
                return Req.api("00", "Transaksi dijadwalkan ulang");
            }
        }
        return Req.api("14", "Order " + r.str("idorder") + " tidak ditemukan");
    }

    // ------------------------------------------------------------------ PayPal / forex

    /** Rupiah per US dollar of the PayPal and forex products. */
    static final long USD_RATE = 15000;

    private static String miscName(String product) {
        switch (product) {
            case "COPAYPAL": return "Tambah Saldo dari PayPal";
            case "CIPAYPAL": return "Kirim Uang ke PayPal";
            case "COFOREX": return "Tambah Saldo dari Forex";
            default: return "Kirim Saldo ke Forex";
        }
    }

    /**
     * INQ COPAYPAL / CIPAYPAL / COFOREX / CIFOREX: [7] amount (Rupiah), [4] e-mail, [0] broker (forex)
     * -> includes reff_id, amount, admin; [14]-[16] the dollar amount at USD_RATE. CI* products send
     * money out of the balance, CO* products bring it in.
     */
    private Object miscInquiry(Req r) {
        Accounts.Account a = r.mpAccount(18);
        String product = r.inc("product_code");
        long amount = parse(r.add(7)), fee = product.endsWith("FOREX") ? 10000 : 5000;
        boolean out = product.startsWith("CI");
        if (amount < 100000) return r.mp("13", "Minimal transaksi Rp 100.000", 18);
        if (!r.add(4).matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return r.mp("14", "Email " + r.add(4) + " tidak valid", 18);
        if (product.endsWith("FOREX") && r.add(0).isEmpty()) return r.mp("14", "Broker belum dipilih", 18);
        if (out && a.balance < amount + fee) return r.mp("06", "Saldo tidak mencukupi untuk transaksi Rp " + money(amount + fee), 18);
        String account = r.add(4) + (r.add(0).isEmpty() ? "" : " (" + r.add(0) + ")");
        Accounts.Trx t = pending(r.accounts(), a, product, account, amount, fee, miscName(product) + " " + account);
        Map<String, Object> m = r.mp("00", "Silakan periksa data transaksi", 18);
        Map<String, Object> inc = Req.incOf(m);
        inc.put("reff_id", t.id);
        inc.put("amount", String.valueOf(amount));
        inc.put("admin", String.valueOf(fee));
        List<String> add = Req.addOf(m);
        add.set(14, "USD");
        add.set(15, String.valueOf(USD_RATE));
        add.set(16, String.format(Locale.US, "%.2f", amount / (double) USD_RATE));
        m.put("struks", "<b>" + miscName(product).toUpperCase(Locale.US) + "</b><br/>Akun: " + account + "<br/>Nominal: Rp "
                + money(amount) + " (USD " + add.get(16) + ")<br/>Kurs: Rp " + money(USD_RATE) + "<br/>Biaya Admin: Rp " + money(fee));
        return m;
    }

    /** PAY: includes reff_id of the inquiry -> CI* debits amount + admin, CO* credits amount - admin. */
    private Object miscPayment(Req r) {
        Accounts.Account a = r.mpAccount(18);
        Accounts.Trx inq = r.accounts().pendingCash.get(r.inc("reff_id"));
        if (inq == null || !inq.merchant.equals(a.id) || !inq.product.equals(r.inc("product_code"))) {
            return r.mp("14", "Data transaksi " + r.inc("reff_id") + " tidak ditemukan, silakan ulangi", 18);
        }
        Accounts.Trx t;
        if (inq.product.startsWith("CI")) {
            t = r.accounts().debit(a, inq.product, inq.customer, inq.amount, inq.fee, inq.description);
            if (t == null) return r.mp("06", "Saldo tidak mencukupi untuk transaksi Rp " + money(inq.amount + inq.fee), 18);
        } else {
            t = r.accounts().credit(a, inq.product, inq.customer, inq.amount - inq.fee, inq.description);
            t.fee = inq.fee;
        }
        r.accounts().pendingCash.remove(inq.id);
        Map<String, Object> m = r.mp("00", miscName(inq.product) + " berhasil", 18);
        Map<String, Object> inc = Req.incOf(m);
        inc.put("reff_id", t.id);
        inc.put("amount", String.valueOf(inq.amount));
        inc.put("admin", String.valueOf(inq.fee));
        inc.put("balance", String.valueOf(a.balance));
        m.put("struks", struk(miscName(inq.product).toUpperCase(Locale.US), t, "Akun", inq.customer));
        return m;
    }

    // ------------------------------------------------------------------ helpers

    /** A checked, unpaid payment kept under a new inquiry id (outside the transaction log). */
    private static Accounts.Trx pending(Accounts acc, Accounts.Account a, String product, String customer, long amount, long fee, String description) {
        Accounts.Trx t = new Accounts.Trx();
        t.id = String.format(Locale.US, "INQ%06d", acc.nextDeposit++);
        t.merchant = a.id;
        t.product = product;
        t.customer = customer;
        t.amount = amount;
        t.fee = fee;
        t.status = "MENUNGGU";
        t.description = description;
        acc.pendingCash.put(t.id, t);
        return t;
    }

    private static long parse(String s) {
        try {
            return (long) Double.parseDouble(s.replaceAll("[^0-9.]", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** 1250000 -> "1.250.000" */
    static String money(long v) {
        return Accounts.rupiah(v).replace(",00", "");
    }

    /** A receipt in the HTML the invoice views show: title, reff, time, label/value pairs, amount, balance. */
    static String struk(String title, Accounts.Trx t, String... labelValues) {
        StringBuilder s = new StringBuilder("<b>" + title + "</b><br/>No. Ref: " + t.id + "<br/>Waktu: "
                + Accounts.format(t.time, "dd-MM-yyyy HH:mm:ss"));
        for (int i = 0; i + 1 < labelValues.length; i += 2) {
            if (!labelValues[i + 1].isEmpty()) s.append("<br/>").append(labelValues[i]).append(": ").append(labelValues[i + 1]);
        }
        s.append("<br/>Nominal: Rp ").append(money(t.amount));
        if (t.fee > 0) s.append("<br/>Biaya Admin: Rp ").append(money(t.fee));
        s.append("<br/>Status: ").append(t.status);
        return s.toString();
    }

    // ------------------------------------------------------------------ QR services over RabbitMQ

    /**
     * The QR service behind the broker of the config (`prop:conf:url` rabbitmq): consumes what the
     * app publishes on the direct exchange "exchange-qrcode-services" (route TRANSFER or BUY, header
     * `tujuan` = the client id) and answers on "exchange-qrcode-services-notif" with the client id as
     * routing key. Bodies are {"rc","rd","data":{…}}; data.action CHECK / PAY (transfer to an id),
     * CHECK_BUY / PAY_BUY (a merchant's sale, Accounts.qrSales), GENERATE (the agent's own QR code). It connects on
     * a daemon thread, retrying while no broker listens; with none, the QR screens get no answer.
     */
    static final class QrService {
        static final String EXCHANGE = "exchange-qrcode-services";
        private final StandInServer server;
        private volatile Channel channel;

        private QrService(StandInServer server) {
            this.server = server;
        }

        static QrService start(StandInServer s) {
            final QrService q = new QrService(s);
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    q.connectLoop();
                }
            }, "standin-amqp");
            t.setDaemon(true);
            t.start();
            return q;
        }

        private void connectLoop() {
            while (channel == null) {
                try {
                    String uri = Req.text(((Map<?, ?>) server.config().get("prop:conf:url")).get("rabbitmq"));
                    ConnectionFactory f = new ConnectionFactory();
                    f.setUri(uri);
                    f.setAutomaticRecoveryEnabled(true);
                    Connection c = f.newConnection("standin-qr");
                    Channel ch = c.createChannel();
                    ch.exchangeDeclare(EXCHANGE, "direct", true);
                    ch.exchangeDeclare(EXCHANGE + "-notif", "direct", true);
                    String queue = ch.queueDeclare().getQueue();
                    ch.queueBind(queue, EXCHANGE, "TRANSFER");
                    ch.queueBind(queue, EXCHANGE, "BUY");
                    final Channel reply = ch;
                    ch.basicConsume(queue, true, new DefaultConsumer(ch) {
                        @Override
                        public void handleDelivery(String tag, Envelope env, AMQP.BasicProperties props, byte[] body) {
                            Object to = props.getHeaders() == null ? null : props.getHeaders().get("tujuan");
                            if (to == null) return;
                            Map<String, Object> answer;
                            try {
                                Object msg = Json.parse(new String(body, "UTF-8"));
                                Object data = msg instanceof Map ? ((Map<?, ?>) msg).get("data") : null;
                                synchronized (server) {
                                    answer = handle(data instanceof Map ? new LinkedHashMap<String, Object>(cast(data)) : new LinkedHashMap<String, Object>());
                                }
                            } catch (Exception e) {
                                answer = Json.map("rc", "05", "rd", "Kesalahan server: " + e, "data", Json.map());
                            }
                            publish(reply, to.toString(), answer);
                        }
                    });
                    channel = ch;
                } catch (Exception e) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ie) {
                        return;
                    }
                }
            }
        }

        @SuppressWarnings("unchecked")
        private static Map<String, Object> cast(Object o) {
            return (Map<String, Object>) o;
        }

        /** Publishes a notice on the notif exchange to a client id (or a merchant id). */
        static void publish(Channel ch, String route, Map<String, Object> body) {
            try {
                Map<String, Object> headers = new LinkedHashMap<>();
                headers.put("content-type", "application/json");
                headers.put("tujuan", route);
                synchronized (ch) {
                    ch.basicPublish(EXCHANGE + "-notif", route, new AMQP.BasicProperties().builder().headers(headers).build(),
                            StandInServer.utf8(Json.write(body)));
                }
            } catch (Exception e) {
                System.err.println("[standin] amqp publish to " + route + " failed: " + e);
            }
        }

        private Map<String, Object> handle(Map<String, Object> d) {
            Accounts acc = server.accounts;
            Accounts.Account a = acc.find(Req.text(d.get("id_outlet")));
            if (a == null) return fail("ID " + d.get("id_outlet") + " tidak terdaftar", d);
            if (!acc.pinOk(a, Req.text(d.get("pin")))) return fail("PIN yang Anda masukkan salah", d);
            d.remove("pin");
            String action = Req.text(d.get("action"));
            switch (action) {
                case "CHECK": {
                    Accounts.Account to = acc.find(Req.text(d.get("search_id")));
                    if (to == null) return fail("Merchant tujuan " + d.get("search_id") + " tidak terdaftar", d);
                    if (to == a) return fail("Tidak dapat membayar ke ID Anda sendiri", d);
                    d.put("search_id", to.id);
                    d.put("search_name", to.merchantName);
                    d.put("image", server.url() + "/web/img/merchant_" + to.id + ".png");
                    return ok(d);
                }
                case "PAY": {
                    Accounts.Account to = acc.find(Req.text(d.get("search_id")));
                    long nominal = parse(Req.text(d.get("nominal")));
                    if (to == null || to == a) return fail("Merchant tujuan tidak valid", d);
                    if (nominal <= 0) return fail("Nominal pembayaran tidak valid", d);
                    Accounts.Trx t = acc.debit(a, "SCTI", to.id, nominal, 0, "Bayar QR ke " + to.id);
                    if (t == null) return fail("Saldo Anda tidak mencukupi", d);
                    Accounts.Trx in = acc.credit(to, "SCTI", a.id, nominal, "Terima QR dari " + a.id);
                    in.extra.put("reff", t.id);
                    long point = nominal / 10000;
                    a.points += point;
                    d.put("id_transaksi", t.id);
                    d.put("balance", String.valueOf(a.balance));
                    d.put("point", String.valueOf(point));
                    d.put("search_name", to.merchantName);
                    notifyIncoming(to, a, in);
                    return ok(d);
                }
                case "CHECK_BUY":
                case "PAY_BUY": {
                    Map<String, Object> sale = acc.qrSales.get(Req.text(d.get("id_transaksi")));
                    Accounts.Account to = sale == null ? null : acc.find(Req.text(sale.get("merchant")));
                    if (to == null) return fail("Tagihan " + d.get("id_transaksi") + " tidak ditemukan", d);
                    if ("1".equals(sale.get("status"))) return fail("Tagihan " + d.get("id_transaksi") + " sudah dibayar", d);
                    long nominal = parse(Req.text(sale.get("nominal")));
                    d.put("search_name", to.merchantName);
                    d.put("image_logo", server.url() + "/web/img/merchant_" + to.id + ".png");
                    d.put("note", sale.get("note"));
                    d.put("customer_info", "");
                    d.put("nominal", String.valueOf(nominal));
                    if (action.equals("CHECK_BUY")) return ok(d);
                    Accounts.Trx t = acc.debit(a, "QRBUY", to.id, nominal, 0, "Bayar tagihan " + sale.get("id_transaksi") + " ke " + to.id);
                    if (t == null) return fail("Saldo Anda tidak mencukupi", d);
                    acc.credit(to, "QRBUY", a.id, nominal, "Pembayaran tagihan " + sale.get("id_transaksi") + " dari " + a.id).extra.put("reff", t.id);
                    sale.put("status", "1");
                    sale.put("paid_by", a.id);
                    d.put("id_transaksi", t.id);
                    d.put("balance", String.valueOf(a.balance));
                    d.put("point", String.valueOf(nominal / 10000));
                    a.points += nominal / 10000;
                    return ok(d);
                }
                case "GENERATE":
                    d.put("image", qrImage(a));
                    return ok(d);
                default:
                    return fail("Aksi " + action + " tidak dikenal", d);
            }
        }

        /**
         * The agent's own QR code as a Base64 PNG: "BB:QR:TRANSFER:<id>" encrypted (RSA/ECB/PKCS1) with
         * the private key of the app's resources (res/raw/privatekey, read from the working
         * directory), so that the app's scanner decrypts it with the public one.
         */
        private static String qrImage(Accounts.Account a) {
            String text = "BB:QR:TRANSFER:" + a.id;
            try (java.io.ObjectInputStream in = new java.io.ObjectInputStream(
                    new java.io.FileInputStream("src/main/res/raw/privatekey"))) {
                javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("RSA/ECB/PKCS1Padding");
                c.init(javax.crypto.Cipher.ENCRYPT_MODE, (java.security.PrivateKey) in.readObject());
                text = java.util.Base64.getEncoder().encodeToString(c.doFinal(text.getBytes("UTF-8")));
                com.google.zxing.common.BitMatrix m = new com.google.zxing.qrcode.QRCodeWriter()
                        .encode(text, com.google.zxing.BarcodeFormat.QR_CODE, 300, 300);
                java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(m.getWidth(), m.getHeight(),
                        java.awt.image.BufferedImage.TYPE_INT_RGB);
                for (int x = 0; x < m.getWidth(); x++) {
                    for (int y = 0; y < m.getHeight(); y++) img.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xFFFFFF);
                }
                java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
                javax.imageio.ImageIO.write(img, "png", png);
                return java.util.Base64.getEncoder().encodeToString(png.toByteArray());
            } catch (Exception e) {
                throw new IllegalStateException("QR code of " + a.id + ": " + e, e);
            }
        }

        /** The notice to the receiving agent's own queue (route = its merchant id): LogTransferFragment's live row. */
        void notifyIncoming(Accounts.Account to, Accounts.Account from, Accounts.Trx in) {
            Channel ch = channel;
            if (ch == null) return;
            Map<String, Object> body = Json.map("rc", "00", "rd", "Transfer masuk dari " + from.id,
                    "timeresponse", Accounts.format(in.time, "yyyyMMddHHmmss"),
                    "struks", struk("TERIMA TRANSFER", in, "Dari", from.id + " " + from.owner),
                    "data", Json.map("nominal", String.valueOf(in.amount), "id_outlet", from.id, "id_transaksi", in.id));
            publish(ch, to.id, body);
        }

        private static Map<String, Object> ok(Map<String, Object> data) {
            return Json.map("rc", "00", "rd", "Sukses", "data", data);
        }

        private static Map<String, Object> fail(String rd, Map<String, Object> data) {
            return Json.map("rc", "05", "rd", rd, "data", data);
        }
    }
}
