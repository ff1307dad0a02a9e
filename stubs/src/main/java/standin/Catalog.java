/*
 * Builds a fixed catalogue of sample data and turns it into the strings and maps that the server
 * replies carry. Two static blocks fill the shared PRODUCTS list in source order, so the RUMAH
 * ZAKAT and ASURANSI LAIN bills come after the ticket entries. Every lookup and formatter walks
 * that list: product matches a code ignoring case, and groups joins each group's codes and names
 * as "GRP:c1;c2#…|GRP:n1;n2#…", skipping groups with no match. The ubp and commissions methods
 * build insertion-ordered maps keyed by group; a commission's up1 and up2 are a fifth and a tenth
 * of the cashback, so 500 gives 100 and 50. Promo, banner and event dates are counted from the
 * current clock through daysFromNow.
 */
package standin;

/*
 * Stand-in for the reference data of the app's servers: regions, banks, the product catalogue
 * (bills, phone credit, game vouchers, top-ups) with prices and commissions, airports, carriers,
 * train stations, shop items, promos, blog posts and calendar events. Small, fixed sample data.
 */

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Catalog {

    private Catalog() {
    }

    /**
     * `propinsi` of the MENU reply: "id;name#…". The ids are the app's own province numbers (1–34), whose
     * time zone its flight durations take from TicketingHelper.getSelisihWaktu: WIB 1, 4, 5, 9–11, 13–15,
     * 20–28; WITA 2, 3, 6–8, 12, 16–19, 29, 34; WIT 30–33.
     */
    public static final String PROVINCES = "9;DKI Jakarta#10;Jawa Barat#11;Jawa Tengah#5;DI Yogyakarta"
            + "#13;Jawa Timur#4;Banten#2;Bali#3;Nusa Tenggara Barat#8;Kalimantan Timur#17;Sulawesi Selatan";

    /** `kota` of the MENU reply: "provinceId;cityId;name#…" (the flight durations find an airport's city here by name) */
    public static final String CITIES = "9;3171;Kota Jakarta Selatan#9;3172;Kota Jakarta Timur"
            + "#9;3173;Kota Jakarta Pusat#9;3174;Kota Jakarta Barat#9;3175;Kota Jakarta Utara"
            + "#10;3273;Kota Bandung#10;3271;Kota Bogor#10;3276;Kota Depok#11;3374;Kota Semarang"
            + "#5;3471;Kota Yogyakarta#13;3578;Kota Surabaya#13;3573;Kota Malang#4;3671;Kota Tangerang"
            + "#2;5171;Kota Denpasar#3;5202;Kabupaten Lombok Tengah#8;6471;Kota Balikpapan#17;7371;Kota Makassar";

    /** `bank` of the MENU reply: "GROUP:code;…|GROUP:name;…" */
    public static final String BANKS = "BANK:BCA;BNI;BRI;MANDIRI;CIMB|BANK:Bank BCA;Bank BNI;Bank BRI;Bank Mandiri;Bank CIMB Niaga";

    /** `bank_va` of the MENU reply: "bank:vaNumber;…|name;…", the numbers made from the agent id */
    public static String bankVa(Accounts.Account a) {
        return "bri:" + a.va("bri") + ";bni:" + a.va("bni") + "|Virtual Account BRI;Virtual Account BNI";
    }

    /** `produk_cash` of the MENU reply, cash-out products in the same "GROUP:codes|GROUP:names" shape. */
    public static final String CASH = "TARIK TUNAI:SCCOCIMB;SCCOTACIMB|TARIK TUNAI:Ke Rekening Sendiri;Ke Rekening Bank Lain";

    public static final class Product {
        public final String code, name, group, type, ubp;
        /** sell price for prepaid products (0 for bills), face value, cashback/commission */
        public final long price, denom, cashback;
        /** admin fee of a bill */
        public final long admin;

        Product(String code, String name, String group, String type, String ubp, long price, long denom, long cashback, long admin) {
            this.code = code;
            this.name = name;
            this.group = group;
            this.type = type;
            this.ubp = ubp;
            this.price = price;
            this.denom = denom;
            this.cashback = cashback;
            this.admin = admin;
        }

        public boolean isBill() {
            return "TAGIHAN".equals(type);
        }
    }

    public static final List<Product> PRODUCTS = new ArrayList<>();

    private static void bill(String group, long admin, long cashback, String... codeNames) {
        for (int i = 0; i + 1 < codeNames.length; i += 2) {
            PRODUCTS.add(new Product(codeNames[i], codeNames[i + 1], group, "TAGIHAN", "", 0, 0, cashback, admin));
        }
    }

    private static void prepaid(String ubp, String type, String provider, String code, String name, long denom, long price, long cashback) {
        PRODUCTS.add(new Product(code, name, provider, type, ubp, price, denom, cashback, 0));
    }

    static {
        bill("PLN", 2500, 500, "PLNPASC", "PLN Pascabayar", "PLNPRA", "PLN Prabayar (Token)", "PLNNON", "PLN Non Tagihan Listrik");
        bill("TELKOM", 2500, 500, "TELEPON", "Telkom Telepon Rumah", "SPEEDY", "IndiHome/Speedy");
        bill("PDAM", 2500, 300, "PDAMKBMG", "PDAM Kabupaten Bandung", "PDAMBGR", "PDAM Kota Bogor",
                "PDAMDKI", "PAM Jaya DKI Jakarta", "PDAMSBY", "PDAM Kota Surabaya");
        bill("TELEPON PASCA BAYAR", 2500, 500, "HPTSEL", "Telkomsel Halo", "HPXL", "XL Prioritas",
                "HPTHREE", "Three Pascabayar", "HPSMART", "Smartfren Pascabayar");
        bill("MULTI FINANCE", 5000, 1000, "FNADIRA", "Adira Finance", "FNFIF", "FIF Group",
                "FNWOM", "WOM Finance", "FNBAF", "Bussan Auto Finance");
        bill("KARTU KREDIT", 5000, 1000, "KKBCA", "Kartu Kredit BCA", "KKBNI", "Kartu Kredit BNI",
                "KKMANDR", "Kartu Kredit Mandiri", "KKCITI", "Kartu Kredit Citibank");
        bill("TV BERLANGGANAN", 2500, 500, "TVINDVS", "Indovision", "TVTLKMV", "Transvision",
                "TVTOPAS", "Topas TV", "TVBIG", "BiG TV");
        bill("ASURANSI", 2500, 500, "ASRBPJSKS", "BPJS Kesehatan", "ASRPRU", "Prudential",
                "ASRAXA", "AXA Mandiri", "ASRMANU", "Manulife");
        bill("ZAKAT", 0, 0, "ZAKATDD", "Zakat Dompet Dhuafa");

        prepaid("pulsa", "PULSA", "TELKOMSEL", "S5", "Telkomsel 5.000", 5000, 5900, 50);
        prepaid("pulsa", "PULSA", "TELKOMSEL", "S10", "Telkomsel 10.000", 10000, 10700, 75);
        prepaid("pulsa", "PULSA", "TELKOMSEL", "S25", "Telkomsel 25.000", 25000, 25300, 100);
        prepaid("pulsa", "PULSA", "TELKOMSEL", "S50", "Telkomsel 50.000", 50000, 50200, 150);
        prepaid("pulsa", "PULSA", "TELKOMSEL", "S100", "Telkomsel 100.000", 100000, 99500, 200);
        prepaid("pulsa", "PULSA", "TELKOMSEL", "SDATA1", "Telkomsel DATA 1GB 30 Hari", 1, 25000, 100);
        prepaid("pulsa", "PULSA", "ISAT", "I5", "Indosat 5.000", 5000, 6000, 50);
        prepaid("pulsa", "PULSA", "ISAT", "I10", "Indosat 10.000", 10000, 10900, 75);
        prepaid("pulsa", "PULSA", "ISAT", "I25", "Indosat 25.000", 25000, 25200, 100);
        prepaid("pulsa", "PULSA", "ISAT", "IDATA2", "Indosat DATA 2GB 30 Hari", 2, 30000, 100);
        prepaid("pulsa", "PULSA", "XL", "X5", "XL 5.000", 5000, 6100, 50);
        prepaid("pulsa", "PULSA", "XL", "X10", "XL 10.000", 10000, 10800, 75);
        prepaid("pulsa", "PULSA", "XL", "X25", "XL 25.000", 25000, 25100, 100);
        prepaid("pulsa", "PULSA", "AXIS", "AX10", "Axis 10.000", 10000, 10850, 75);
        prepaid("pulsa", "PULSA", "KARTU3", "T10", "Three 10.000", 10000, 10600, 75);

        prepaid("game", "VOUCHER GAME", "GARENA", "GRN33", "Garena 33 Shell", 10000, 9800, 100);
        prepaid("game", "VOUCHER GAME", "GARENA", "GRN66", "Garena 66 Shell", 20000, 19500, 150);
        prepaid("game", "VOUCHER GAME", "MOBILE LEGENDS", "ML86", "Mobile Legends 86 Diamond", 86, 24000, 200);
        prepaid("game", "VOUCHER GAME", "STEAM", "STM60", "Steam Wallet IDR 60.000", 60000, 63000, 300);
        prepaid("topup", "VOUCHER GAME", "GOPAY", "GOPAY50", "Saldo GoPay 50.000", 50000, 51000, 100);
        prepaid("topup", "VOUCHER GAME", "OVO", "OVO50", "Saldo OVO 50.000", 50000, 51000, 100);

        PRODUCTS.add(new Product("TKAI", "Tiket Kereta Api", "KERETA API", "RESERVASI TIKET", "", 0, 0, 2000, 7500));
        PRODUCTS.add(new Product("AIRPORT", "Tiket Pesawat", "PESAWAT", "RESERVASI TIKET", "", 0, 0, 5000, 0));
    }

    public static Product product(String code) {
        for (Product p : PRODUCTS) if (p.code.equalsIgnoreCase(code)) return p;
        return null;
    }

    /** `produk_payment` of the MENU reply: bill groups as "GRP:c1;c2#…|GRP:n1;n2#…". */
    public static String payment() {
        return groups("TAGIHAN", "PDAM", "TELEPON PASCA BAYAR", "MULTI FINANCE", "KARTU KREDIT", "TV BERLANGGANAN", "ASURANSI");
    }

    /** `produk_pulsa` / `produk_game` of the MENU reply, per provider in the same shape. */
    public static String prepaidGroups(String ubp) {
        List<String> providers = new ArrayList<>();
        for (Product p : PRODUCTS) if (p.ubp.equals(ubp) && !providers.contains(p.group)) providers.add(p.group);
        return groups(null, providers.toArray(new String[0]));
    }

    private static String groups(String type, String... names) {
        StringBuilder codes = new StringBuilder(), labels = new StringBuilder();
        for (String g : names) {
            StringBuilder c = new StringBuilder(), n = new StringBuilder();
            for (Product p : PRODUCTS) {
                if (!p.group.equals(g) || (type != null && !type.equals(p.type))) continue;
                if (c.length() > 0) {
                    c.append(';');
                    n.append(';');
                }
                c.append(p.code);
                n.append(p.name);
            }
            if (c.length() == 0) continue;
            if (codes.length() > 0) {
                codes.append('#');
                labels.append('#');
            }
            codes.append(g).append(':').append(c);
            labels.append(g).append(':').append(n);
        }
        return codes + "|" + labels;
    }

    /** `data` of `products/ubp`: provider -> {provider, image, products[{idproduk, namaproduk, hargajual, denom, cashback}]} */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> ubp(String ubp, String baseUrl) {
        Map<String, Object> data = new LinkedHashMap<>();
        for (Product p : PRODUCTS) {
            if (!p.ubp.equalsIgnoreCase(ubp)) continue;
            Map<String, Object> e = (Map<String, Object>) data.get(p.group);
            if (e == null) {
                e = Json.map("provider", p.group, "image", baseUrl + "/web/img/" + p.group.toLowerCase().replace(' ', '_') + ".png",
                        "products", new ArrayList<Object>());
                data.put(p.group, e);
            }
            ((List<Object>) e.get("products")).add(productRow(p));
        }
        return data;
    }

    public static Map<String, Object> productRow(Product p) {
        return Json.map("idproduk", p.code, "namaproduk", p.name, "hargajual", String.valueOf(p.price),
                "denom", String.valueOf(p.denom), "cashback", String.valueOf(p.cashback));
    }

    /** `data` of `products/ubp/comission`: one entry per group with each product's commission. */
    public static List<Object> commissions() {
        Map<String, Map<String, Object>> groups = new LinkedHashMap<>();
        for (Product p : PRODUCTS) {
            Map<String, Object> g = groups.get(p.group);
            if (g == null) {
                g = Json.map("grup_produk", p.group, "grup_produk_type", p.type, "grup_produk_list", new ArrayList<Object>());
                groups.put(p.group, g);
            }
            Map<String, Object> setting = Json.map("feetransaksi", String.valueOf(p.cashback),
                    "up1", String.valueOf(p.cashback / 5), "up2", String.valueOf(p.cashback / 10), "up3", "0", "up4", "0", "up5", "0");
            @SuppressWarnings("unchecked")
            List<Object> l = (List<Object>) g.get("grup_produk_list");
            l.add(Json.map("produk_id", p.code, "produk", p.name, "produk_tagihan", p.isBill() ? "1" : "0",
                    "produk_harga_jual", String.valueOf(p.price), "produk_komisi", Json.list(Json.map("dsetting", setting))));
        }
        return new ArrayList<Object>(groups.values());
    }

    /** Airports: {airport_id, nama_kota, nama_bandara} by region. */
    public static final String[][] AIRPORTS = {
            {"Jawa", "CGK", "Jakarta", "Soekarno-Hatta"},
            {"Jawa", "HLP", "Jakarta", "Halim Perdanakusuma"},
            {"Jawa", "BDO", "Bandung", "Husein Sastranegara"},
            {"Jawa", "SRG", "Semarang", "Ahmad Yani"},
            {"Jawa", "JOG", "Yogyakarta", "Adisutjipto"},
            {"Jawa", "SUB", "Surabaya", "Juanda"},
            {"Bali & Nusa Tenggara", "DPS", "Denpasar", "I Gusti Ngurah Rai"},
            {"Bali & Nusa Tenggara", "LOP", "Lombok", "Zainuddin Abdul Madjid"},
            {"Sumatera", "KNO", "Medan", "Kualanamu"},
            {"Sumatera", "PDG", "Padang", "Minangkabau"},
            {"Sumatera", "PLM", "Palembang", "Sultan Mahmud Badaruddin II"},
            {"Kalimantan", "BPN", "Balikpapan", "Sultan Aji Muhammad Sulaiman"},
            {"Sulawesi", "UPG", "Makassar", "Sultan Hasanuddin"},
    };

    public static Map<String, Object> airport(String[] a) {
        return Json.map("airport_id", a[1], "nama_kota", a[2], "nama_bandara", a[3]);
    }

    /** `prop:temp:route` (MP AIRPORT slot 47): "code/name;…" */
    public static String routes() {
        StringBuilder b = new StringBuilder();
        for (String[] a : AIRPORTS) {
            if (b.length() > 0) b.append(';');
            b.append(a[1]).append('/').append(a[2]).append(" (").append(a[1]).append(")");
        }
        return b.toString();
    }

    public static final String[][] CARRIERS = {
            {"TPGA", "Garuda Indonesia"}, {"TPQG", "Citilink"}, {"TPJT", "Lion Air"}, {"TPQZ", "Air Asia"},
            {"TPSJ", "Sriwijaya Air"}, {"TPJT_ID", "Batik Air"}, {"TPJT_IW", "Wings Air"},
    };

    /** MP AIRPORT slot 22: "CODE=1=x=Name|…" (status 1 = active). */
    public static String carriers() {
        StringBuilder b = new StringBuilder();
        for (String[] c : CARRIERS) {
            if (b.length() > 0) b.append('|');
            b.append(c[0]).append("=1=").append(c[0]).append('=').append(c[1]);
        }
        return b.toString();
    }

    /** MP AIRPORT slot 25: "CODE=f1=…" passenger form flags (first name, last name, title, phones, birth date, id, …). */
    public static String carrierConfig() {
        StringBuilder b = new StringBuilder();
        for (String[] c : CARRIERS) {
            if (b.length() > 0) b.append('|');
            b.append(c[0]).append("=1=1=1=1=1=1=1=0=0=0=1=0");
        }
        return b.toString();
    }

    /** `stations` (host 7): group -> [{city_code, city_name}]. */
    public static Map<String, Object> stations() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("JAKARTA", Json.list(st("GMR", "Gambir"), st("PSE", "Pasar Senen"), st("JAKK", "Jakarta Kota")));
        m.put("JAWA BARAT", Json.list(st("BD", "Bandung"), st("CN", "Cirebon"), st("BOO", "Bogor")));
        m.put("JAWA TENGAH", Json.list(st("SMT", "Semarang Tawang"), st("PWT", "Purwokerto"), st("SLO", "Solo Balapan")));
        m.put("DI YOGYAKARTA", Json.list(st("YK", "Yogyakarta"), st("LPN", "Lempuyangan")));
        m.put("JAWA TIMUR", Json.list(st("SGU", "Surabaya Gubeng"), st("SBI", "Surabaya Pasar Turi"), st("ML", "Malang")));
        m.put("SUMATERA UTARA", Json.list(st("MDN", "Medan"), st("KNM", "Bandara Kualanamu")));
        return m;
    }

    private static Map<String, Object> st(String code, String name) {
        return Json.map("city_code", code, "city_name", name);
    }

    /** Shop tags: {id, view_type, nama, keterangan}. */
    public static final String[][] SHOP_TAGS = {
            {"11", "product", "Produk Terlaris", "Barang paling laku minggu ini"},
            {"12", "supplier", "Toko Pilihan", "Pemasok terpercaya"},
            {"13", "product", "Buku Pilihan", "Buku dan modul usaha"},
    };

    /** Shop suppliers: {groupId, groupName, memberName}. */
    public static final String[][] SUPPLIERS = {
            {"21", "Sembako", "Toko Sumber Rejeki"},
            {"22", "Buku", "Penerbit Cerdas"},
    };

    /** Shop items: {productId, memberId, productName, storeName, groupId, groupName, tags, price, discountedPrice, qty}. */
    public static final String[][] SHOP_ITEMS = {
            {"5001", "21", "Beras Premium 5 kg", "Toko Sumber Rejeki", "21", "Sembako", "11", "68000", "65000", "40"},
            {"5002", "21", "Minyak Goreng 2 Liter", "Toko Sumber Rejeki", "21", "Sembako", "11", "36000", "34500", "60"},
            {"5003", "21", "Gula Pasir 1 kg", "Toko Sumber Rejeki", "21", "Sembako", "11", "15000", "14500", "80"},
            {"5004", "21", "Kopi Bubuk 250 g", "Toko Sumber Rejeki", "21", "Sembako", "11", "22000", "22000", "25"},
            {"5005", "22", "Buku Pintar Usaha Warung", "Penerbit Cerdas", "22", "Buku", "11,13", "55000", "49000", "15"},
            {"5006", "22", "Modul Akuntansi Sederhana", "Penerbit Cerdas", "22", "Buku", "13", "45000", "45000", "12"},
    };

    public static Map<String, Object> shopItem(String[] s, String baseUrl) {
        return Json.map("productId", s[0], "memberId", s[1], "productName", s[2],
                "productImage", baseUrl + "/web/img/produk_" + s[0] + ".png", "storeName", s[3],
                "productQty", s[9], "productSkipQty", "0", "groupId", s[4], "groupName", s[5],
                "productPrice", Json.map("addedFeePrice", s[8], "originalPrice", s[7], "discountedPrice", s[8],
                        "cashback", "1000"));
    }

    /** Promos of `web/contents` type p_code: {id, title, url_link, url_image, end_published}. */
    public static List<Object> promos() {
        String end = Accounts.format(daysFromNow(30), "yyyy-MM-dd 23:59:59");
        return Json.list(
                Json.map("id", "301", "title", "Cashback Pulsa Akhir Pekan", "url_link", "promo/cashback-pulsa",
                        "url_image", "img/promo_301.png", "end_published", end),
                Json.map("id", "302", "title", "Gratis Admin Bayar PLN", "url_link", "promo/gratis-admin-pln",
                        "url_image", "img/promo_302.png", "end_published", end));
    }

    /** Banner of `web/contents` type p_iklanbannerm: paths relative to `prop:conf:url` landing. */
    public static List<Object> banners() {
        return Json.list(Json.map("id", "401", "title", "Ajak Teman, Dapat Komisi", "url_image", "img/banner_401.png",
                "url_link", "promo/ajak-teman", "url_qrcode", "img/qr_401.png",
                "end_published", Accounts.format(daysFromNow(30), "yyyy-MM-dd 23:59:59")));
    }

    /** Blog posts: {id, date, title, excerpt, content}. */
    public static final String[][] POSTS = {
            {"71", "Tips Menambah Pelanggan Warung Pulsa", "Lima cara sederhana menarik pelanggan baru ke gerai Anda.",
                    "<p>Pasang spanduk, beri harga bersaing, layani dengan ramah, tawarkan pembayaran tagihan, dan ajak pelanggan kembali.</p>"},
            {"72", "Jadwal Pemeliharaan Sistem", "Pemeliharaan sistem pada Minggu dini hari.",
                    "<p>Transaksi mungkin tertunda pada pukul 00.00 - 02.00 WIB.</p>"},
    };

    /** Calendar events: {date_start, summary, type} ("0" = holiday, shown in red). */
    public static List<Object> events() {
        return Json.list(
                Json.map("id", "1", "date_start", Accounts.format(daysFromNow(3), "yyyy-MM-dd 00:00:00"),
                        "summary", "Promo cashback pulsa", "type", "1"),
                Json.map("id", "2", "date_start", Accounts.format(daysFromNow(10), "yyyy-MM-dd 00:00:00"),
                        "summary", "Libur nasional", "type", "0"));
    }

    public static java.util.Date daysFromNow(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    /** Area 2: products the zakat and insurance screens offer in code, outside `produk_payment`. */
    static {
        bill("RUMAH ZAKAT", 0, 0, "RZZ", "Zakat", "RZIS", "Infaq-Shodaqoh", "RZQS", "Qurban Sapi",
                "RZQS17", "Qurban Sapi 1/7 (Retail)", "RZQK", "Qurban Kambing", "RZDUK", "Donasi Uang Kembalian");
        bill("ASURANSI LAIN", 2500, 500, "ASRJWS", "Asuransi Jiwasraya", "ASREQJLN", "Asuransi Equity Perjalanan",
                "ASRBINT1", "Asuransi Kebakaran Premi 2500", "ASRBINT2", "Asuransi Kebakaran Premi 5000");
    }
}
