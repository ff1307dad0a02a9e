package standin;

/*
 * Stand-in server part: the shopping calls,
 * answered from the shop items of Catalog (the shop home's tags, products and suppliers are
 * Start's): product detail, search and popular terms (host 6, and host 3 for the older screens),
 * carts per agent, delivery addresses and the region pickers, shipping options and cost,
 * vouchers, the two-step payment (host 4: the order, then the balance debited through Accounts),
 * the purchase history and receipt confirmation (escrow MP messages), parcel tracking and the
 * discussion with the seller. The seller of the stand-in accepts and ships a paid order at once
 * (step 4 with a receipt number), so the buyer can track it and confirm its receipt.
 */

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

public final class Shopping implements StandInServer.Handler {

    private static final String[][] ROUTES = {
            {"msissn/product/get_single_product", "detail"},
            {"msi/winmarketNew/product/single_product2", "detail"},
            {"msissn/dataproduk/get_popular_search", "popular"},
            {"msissn/dataproduk/get_search_produk", "search"},
            {"api/merchants/shopping-cart", "cart_list"},
            {"api/merchants/shopping-cart/count", "cart_count"},
            {"api/merchants/shopping-cart/add", "cart_add"},
            {"api/merchants/shopping-cart/delete", "cart_delete"},
            {"api/merchant/address/list", "address_list"},
            {"api/merchant/address/change_status", "address_save"},
            {"api/location/districts", "districts"},
            {"api/location/subdistricts", "subdistricts"},
            {"mp/index.php/services/get_available_expedition", "couriers"},
            {"api/ro/cost", "cost"},
            {"spi/inputtransactionpin", "order"},
            {"spi/paymenttransactionpin", "pay"},
            {"mp#INQ:ESCROW", "history"},
            {"mp#SCRB:ESCUPD", "confirm"},
            {"api/tracking", "tracking"},
            {"api/discuss/type", "discuss_type"},
            {"api/discuss/list", "discuss_list"},
            {"api/discuss/add", "discuss_add"},
            {"api/discuss/reply", "discuss_reply"},
    };

    /** Seller (supplier group) -> {city id, province id}. */
    private static final String[][] SELLER_CITY = {{"21", "3273", "10"}, {"22", "3171", "9"}};

    /** Product id -> {weight in grams, description (spec items joined by "||")}. */
    private static final String[][] ITEM_INFO = {
            {"5001", "5000", "Beras putih kualitas premium||Berat bersih 5 kg||Kemasan karung plastik"},
            {"5002", "2000", "Minyak goreng kelapa sawit||Isi 2 liter||Kemasan pouch"},
            {"5003", "1000", "Gula pasir putih||Berat bersih 1 kg"},
            {"5004", "250", "Kopi robusta bubuk||Berat bersih 250 g"},
            {"5005", "400", "Buku panduan usaha warung||240 halaman||Sampul lunak"},
            {"5006", "300", "Modul akuntansi untuk usaha kecil||160 halaman"},
    };

    /** Districts: {cityId, districtId, name, postcodes ("," separated)}. Other cities get one made-up district. */
    private static final String[][] DISTRICTS = {
            {"3171", "317101", "Kebayoran Baru", "12110,12120,12190"},
            {"3171", "317102", "Tebet", "12810,12850"},
            {"3273", "327301", "Coblong", "40131,40132"},
    };

    /** Sub-districts: {districtId, subdistrictId, name, postcode}. */
    private static final String[][] SUBDISTRICTS = {
            {"317101", "3171011", "Senayan", "12190"},
            {"317101", "3171012", "Gunung", "12120"},
            {"317101", "3171013", "Melawai", "12110"},
            {"317102", "3171021", "Tebet Barat", "12810"},
            {"317102", "3171022", "Manggarai", "12850"},
            {"327301", "3273011", "Dago", "40135"},
    };

    /** Couriers: {code, name, {service code, service name, rate factor in percent}...}. */
    private static final String[][] COURIERS = {
            {"jne", "Jalur Nugraha Ekakurir (JNE)", "REG", "Layanan Reguler", "100", "YES", "Yakin Esok Sampai", "200"},
            {"pos", "POS Indonesia (POS)", "Kilat", "Pos Kilat Khusus", "90"},
            {"tiki", "Citra Van Titipan Kilat (TIKI)", "REG", "Regular Service", "105"},
    };

    /** Vouchers: {code, fixed discount, percent, max discount, minimum purchase}. */
    static final String[][] VOUCHERS = {
            {"HEMAT10", "10000", "0", "0", "50000"},
            {"DISKON5", "0", "5", "15000", "0"},
    };

    private static final String[][] DISCUSS_TYPES = {
            {"1", "Barang belum diterima"}, {"2", "Barang rusak"}, {"3", "Barang tidak sesuai pesanan"},
    };

    /** The shop's state for one server run. */
    static final class Shop {
        /** agent id -> product id -> cart row */
        final Map<String, Map<String, Map<String, Object>>> carts = new LinkedHashMap<>();
        /** agent id -> addresses */
        final Map<String, List<Map<String, Object>>> addresses = new LinkedHashMap<>();
        final Map<String, Integer> stock = new LinkedHashMap<>();
        final List<Map<String, Object>> orders = new ArrayList<>();
        /** popular search term -> count */
        final Map<String, Integer> searches = new LinkedHashMap<>();
        /** reff id -> discussion thread */
        final Map<String, Map<String, Object>> discussions = new LinkedHashMap<>();
        int nextAddress = 1, nextOrder = 1, nextThread = 1;

        Shop() {
            for (String[] s : Catalog.SHOP_ITEMS) stock.put(s[0], Integer.parseInt(s[9]));
            searches.put("beras", 120);
            searches.put("minyak goreng", 85);
            searches.put("buku usaha", 40);
        }
    }

    private static final Map<StandInServer, Shop> SHOPS = new WeakHashMap<>();

    private static synchronized Shop shop(StandInServer s) {
        Shop shop = SHOPS.get(s);
        if (shop == null) SHOPS.put(s, shop = new Shop());
        return shop;
    }

    static void register(StandInServer s) {
        for (String[] r : ROUTES) {
            if (r[0].startsWith("mp#")) s.mp(r[0].substring(3), new Shopping(r[1]));
            else s.route(r[0], new Shopping(r[1]));
        }
    }

    /** The product ids in an agent's cart (for tests). */
    public static synchronized List<String> cart(StandInServer s, String agent) {
        Map<String, Map<String, Object>> c = shop(s).carts.get(agent);
        return c == null ? new ArrayList<String>() : new ArrayList<>(c.keySet());
    }

    /** The orders of an agent as the server keeps them (for tests). */
    public static synchronized List<Map<String, Object>> orders(StandInServer s, String agent) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> o : shop(s).orders) if (agent.equals(o.get("buyer"))) l.add(new LinkedHashMap<>(o));
        return l;
    }

    /** The addresses an agent saved (for tests). */
    public static synchronized List<Map<String, Object>> addresses(StandInServer s, String agent) {
        List<Map<String, Object>> l = shop(s).addresses.get(agent);
        return l == null ? new ArrayList<Map<String, Object>>() : new ArrayList<>(l);
    }

    private final String call;

    private Shopping(String call) {
        this.call = call;
    }

    @Override
    public Object handle(Req r) {
        Shop shop = shop(r.server);
        synchronized (Shopping.class) {
            switch (call) {
                case "detail": return detail(r, shop);
                case "popular": return popular(shop);
                case "search": return search(r, shop);
                case "cart_list": return cartList(r, shop);
                case "cart_count": return cartCount(r, shop);
                case "cart_add": return cartAdd(r, shop);
                case "cart_delete": return cartDelete(r, shop);
                case "address_list": return addressList(r, shop);
                case "address_save": return addressSave(r, shop);
                case "districts": return districts(r);
                case "subdistricts": return subdistricts(r);
                case "couriers": return couriers(r);
                case "cost": return cost(r, shop);
                case "order": return order(r, shop);
                case "pay": return pay(r, shop);
                case "history": return history(r, shop);
                case "confirm": return confirm(r, shop);
                case "tracking": return tracking(r, shop);
                case "discuss_type": return discussTypes();
                case "discuss_list": return discussList(r, shop);
                case "discuss_add": return discussAdd(r, shop);
                case "discuss_reply": return discussReply(r, shop);
                default: throw new IllegalStateException(call);
            }
        }
    }

    // ------------------------------------------------------------------ catalogue

    private static String[] item(String id) {
        for (String[] s : Catalog.SHOP_ITEMS) if (s[0].equals(id)) return s;
        return null;
    }

    private static String[] info(String id) {
        for (String[] s : ITEM_INFO) if (s[0].equals(id)) return s;
        return new String[]{id, "500", ""};
    }

    private static String[] sellerCity(String seller) {
        for (String[] s : SELLER_CITY) if (s[0].equals(seller)) return s;
        return new String[]{seller, "3171", "9"};
    }

    private static String supplierName(String seller) {
        for (String[] s : Catalog.SUPPLIERS) if (s[0].equals(seller)) return s[2];
        return "Penjual " + seller;
    }

    private static long price(String[] s) {
        return Long.parseLong(s[8]);
    }

    /** Free-shipping cities of a product: {provinceId, cityId}. The books ship free within Jakarta. */
    private static String[][] freeShipping(String[] s) {
        return s[4].equals("22") ? new String[][]{{"9", "3171"}, {"9", "3172"}, {"9", "3173"}} : new String[0][];
    }

    /** GET {id_produk}: rs, array_produk, rs_info_tambahan, rs_promo1/2, rs_produk_detail, rs_varian; err_code "00". */
    private Object detail(Req r, Shop shop) {
        String id = r.first("id_produk");
        String[] s = item(id);
        if (s == null) return Json.map("err_code", "14", "err_msg", "Produk " + id + " tidak ditemukan");
        String u = r.baseUrl();
        String[] inf = info(id);
        String[] city = sellerCity(s[1]);
        Map<String, Object> rs = new LinkedHashMap<>();
        rs.put("id_produk", s[0]);
        rs.put("id_member", s[1]);
        rs.put("produk", s[2]);
        rs.put("merchant_name", s[3]);
        rs.put("qty", String.valueOf(shop.stock.get(s[0])));
        rs.put("skip_qty", "0");
        rs.put("deskripsi_bisnis", s[2] + " dari " + s[3] + ", dikirim dari " + cityName(city[1]) + ".");
        rs.put("deskripsi", inf[2]);
        rs.put("token", "TK" + s[0]);
        rs.put("bobot", inf[1]);
        rs.put("id_kota", city[1]);
        rs.put("sku", "SKU-" + s[0]);
        rs.put("kategori_produk", s[5]);
        rs.put("link_image", u + "/web/img/produk_" + s[0] + ".png");
        rs.put("img_primer", "1");
        String from = Accounts.format(Catalog.daysFromNow(-7), "yyyy-MM-dd 00:00:00");
        String to = Accounts.format(Catalog.daysFromNow(30), "yyyy-MM-dd 23:59:59");
        List<Object> cities = new ArrayList<>();
        for (String[] c : freeShipping(s)) cities.add(Json.map("id_propinsi_promo", c[0], "id_kota_promo", c[1]));
        Map<String, Object> promo1 = Json.map("aktif_promo1", cities.isEmpty() ? "0" : "1",
                "tanggal_mulai_promo", from, "tanggal_akhir_promo", to, "detail", cities);
        boolean bonus = s[0].equals("5002");
        Map<String, Object> promo2 = Json.map("aktif_promo2", bonus ? "1" : "0", "tanggal_mulai_promo", from,
                "tanggal_akhir_promo", to, "detail", bonus
                        ? Json.list(Json.map("minimum_pembelian", "5", "hadiah_barang", "Minyak Goreng 250 ml"))
                        : Json.list());
        List<Object> images = Json.list(
                Json.map("id_produk_data", "1", "description", s[2], "img_offset", "0", "url_image", u + "/web/img/produk_" + s[0] + ".png"),
                Json.map("id_produk_data", "2", "description", s[2], "img_offset", "1", "url_image", u + "/web/img/produk_" + s[0] + "_2.png"));
        List<Object> variants = new ArrayList<>();
        for (String[] o : Catalog.SHOP_ITEMS) {
            if (o[4].equals(s[4]) && !o[0].equals(s[0]) && s[4].equals("22")) {
                variants.add(Json.map("id_produk", o[0], "link_image", u + "/web/img/produk_" + o[0] + ".png", "token", "TK" + o[0]));
            }
        }
        Map<String, Object> m = Json.map("err_code", "00", "err_msg", "Sukses", "rs", rs,
                "array_produk", Json.map("productPrice", Json.map("addedFeePrice", s[8], "originalPrice", s[7],
                        "discountedPrice", s[8], "cashback", "1000")),
                "rs_info_tambahan", Json.list(Json.map("info", "Kondisi", "value_info", "Baru"),
                        Json.map("info", "Dikirim dari", "value_info", cityName(city[1]))),
                "rs_promo1", promo1, "rs_promo2", promo2, "rs_produk_detail", images, "rs_varian", variants);
        return m;
    }

    private static String cityName(String cityId) {
        for (String c : Catalog.CITIES.split("#")) {
            String[] p = c.split(";");
            if (p.length == 3 && p[1].equals(cityId)) return p[2];
        }
        return "Kota " + cityId;
    }

    /**
     * The province part of a city id (its first two digits, as in 3171): the cities of one province share
     * it, whatever id the province list (Catalog.PROVINCES) gives that province.
     */
    private static String provinceOf(String cityId) {
        return cityId.length() >= 2 ? cityId.substring(0, 2) : cityId;
    }

    /** GET: result[]{keysearch, jumlahcari}, the most searched first. */
    private Object popular(Shop shop) {
        List<Map.Entry<String, Integer>> l = new ArrayList<>(shop.searches.entrySet());
        l.sort((a, b) -> b.getValue() - a.getValue());
        List<Object> result = new ArrayList<>();
        for (Map.Entry<String, Integer> e : l) result.add(Json.map("keysearch", e.getKey(), "jumlahcari", String.valueOf(e.getValue())));
        return Json.map("rc", "00", "result", result);
    }

    /**
     * GET {id, namaproduk[, prefix, limit, offset, min, max, idprop, idkota]}: result[] of typed
     * blocks: category {name, prefix} (the supplier groups with a match), searchrecommendation
     * {keysearch}, product {id_produk, id_member, produk, urlimg, stok, productSkipQty, harga,
     * cashback} and filterpropinsi {id_propinsi, nama_propinsi, kota[{id_kota, nama_kota}]}.
     */
    private Object search(Req r, Shop shop) {
        String q = r.str("namaproduk").trim().toLowerCase(Locale.US);
        String prefix = r.str("prefix");
        long min = r.num("min", 0), max = r.num("max", 0);
        String prov = r.str("idprop"), city = r.str("idkota");
        List<Object> products = new ArrayList<>();
        Map<String, String> categories = new LinkedHashMap<>();
        Map<String, List<Object>> provinces = new LinkedHashMap<>();
        for (String[] s : Catalog.SHOP_ITEMS) {
            if (!q.isEmpty() && !s[2].toLowerCase(Locale.US).contains(q)) continue;
            categories.put(s[4], s[5]);
            String[] sc = sellerCity(s[1]);
            if (!provinces.containsKey(sc[2])) provinces.put(sc[2], new ArrayList<Object>());
            Map<String, Object> kota = Json.map("id_kota", sc[1], "nama_kota", cityName(sc[1]));
            if (!provinces.get(sc[2]).contains(kota)) provinces.get(sc[2]).add(kota);
            if (!prefix.isEmpty() && !prefix.equals(s[4])) continue;
            if (min > 0 && price(s) < min) continue;
            if (max > 0 && price(s) > max) continue;
            if (!prov.isEmpty() && !prov.equals(sc[2])) continue;
            if (!city.isEmpty() && !city.equals(sc[1])) continue;
            products.add(Json.map("id_produk", s[0], "id_member", s[1], "produk", s[2],
                    "urlimg", r.baseUrl() + "/web/img/produk_" + s[0] + ".png", "stok", String.valueOf(shop.stock.get(s[0])),
                    "productSkipQty", "0", "harga", s[8], "cashback", "1000"));
        }
        int offset = (int) r.num("offset", 0), limit = (int) r.num("limit", 20);
        List<Object> page = new ArrayList<>(products.subList(Math.min(offset, products.size()),
                Math.min(products.size(), offset + Math.max(limit, 0))));
        if (!q.isEmpty() && offset == 0) {
            Integer n = shop.searches.get(q);
            shop.searches.put(q, n == null ? 1 : n + 1);
        }
        List<Object> cats = new ArrayList<>();
        for (Map.Entry<String, String> c : categories.entrySet()) cats.add(Json.map("name", c.getValue(), "prefix", c.getKey()));
        List<Object> recs = new ArrayList<>();
        for (String term : shop.searches.keySet()) {
            if (!q.isEmpty() && term.contains(q) && !term.equals(q)) recs.add(Json.map("keysearch", term));
        }
        List<Object> provs = new ArrayList<>();
        for (Map.Entry<String, List<Object>> p : provinces.entrySet()) {
            provs.add(Json.map("id_propinsi", p.getKey(), "nama_propinsi", provinceName(p.getKey()), "kota", p.getValue()));
        }
        return Json.map("rc", "00", "total", String.valueOf(products.size()), "result", Json.list(
                Json.map("type", "category", "data", cats),
                Json.map("type", "searchrecommendation", "data", recs),
                Json.map("type", "product", "data", page),
                Json.map("type", "filterpropinsi", "data", provs)));
    }

    private static String provinceName(String id) {
        for (String p : Catalog.PROVINCES.split("#")) {
            String[] x = p.split(";");
            if (x[0].equals(id)) return x[1];
        }
        return "Propinsi " + id;
    }

    // ------------------------------------------------------------------ cart

    private static Map<String, Map<String, Object>> cartOf(Shop shop, Accounts.Account a) {
        Map<String, Map<String, Object>> c = shop.carts.get(a.id);
        if (c == null) shop.carts.put(a.id, c = new LinkedHashMap<>());
        return c;
    }

    private static int count(Map<String, Map<String, Object>> cart) {
        int n = 0;
        for (Map<String, Object> row : cart.values()) n += Integer.parseInt((String) row.get("qty"));
        return n;
    }

    /** GET {id_merchant} -> total (items in the cart, as text). */
    private Object cartCount(Req r, Shop shop) {
        Accounts.Account a = r.apiAccount("id_merchant");
        return Json.map("rc", "00", "data", a.id, "total", String.valueOf(count(cartOf(shop, a))));
    }

    /** GET {id_merchant, id_product, id_seller, product_type, product_name, product_image, product_price, product_strike_price}. */
    private Object cartAdd(Req r, Shop shop) {
        Accounts.Account a = r.apiAccount("id_merchant");
        String[] s = item(r.str("id_product"));
        if (s == null) return Req.api("14", "Produk " + r.str("id_product") + " tidak ditemukan");
        Map<String, Map<String, Object>> cart = cartOf(shop, a);
        Map<String, Object> row = cart.get(s[0]);
        if (row == null) {
            row = Json.map("id_product", s[0], "id_merchant", s[1], "product_type", r.first("product_type").isEmpty() ? "0" : r.str("product_type"),
                    "product_name", s[2], "product_image", r.first("product_image", "image"), "product_price", s[8],
                    "product_strike_price", s[7], "qty", "0");
            cart.put(s[0], row);
        }
        row.put("qty", String.valueOf(Integer.parseInt((String) row.get("qty")) + 1));
        return Json.map("rc", "00", "data", s[2] + " masuk keranjang", "total", String.valueOf(count(cart)));
    }

    /** GET {id_merchant} -> data[] cart rows (text fields). */
    private Object cartList(Req r, Shop shop) {
        Accounts.Account a = r.apiAccount("id_merchant");
        List<Object> l = new ArrayList<Object>(cartOf(shop, a).values());
        return Req.apiList(l);
    }

    /** GET {id_merchant, id_product}. */
    private Object cartDelete(Req r, Shop shop) {
        Accounts.Account a = r.apiAccount("id_merchant");
        Map<String, Map<String, Object>> cart = cartOf(shop, a);
        if (cart.remove(r.str("id_product")) == null) {
            return Json.map("rc", "14", "data", "Produk " + r.str("id_product") + " tidak ada di keranjang", "total", String.valueOf(count(cart)));
        }
        return Json.map("rc", "00", "data", "Produk dihapus dari keranjang", "total", String.valueOf(count(cart)));
    }

    // ------------------------------------------------------------------ addresses and regions

    /** GET {id_outlet} -> data[]{id, name, status, data{propinsi_*, kota_*, kecamatan_*, kelurahan_*, alamat, pos}} (deleted ones left out). */
    private Object addressList(Req r, Shop shop) {
        Accounts.Account a = r.apiAccount("id_outlet");
        List<Object> l = new ArrayList<>();
        List<Map<String, Object>> saved = shop.addresses.get(a.id);
        if (saved != null) for (Map<String, Object> ad : saved) if (!"0".equals(ad.get("status"))) l.add(ad);
        return Req.apiList(l);
    }

    /** POST form {id_outlet, name, data (JSON), [id], [status]}: adds, changes or (status 0) deletes an address. */
    @SuppressWarnings("unchecked")
    private Object addressSave(Req r, Shop shop) {
        Accounts.Account a = r.apiAccount("id_outlet");
        Object data = r.params.get("data");
        if (!(data instanceof Map)) return Req.api("05", "Data alamat tidak lengkap");
        Map<String, Object> d = (Map<String, Object>) data;
        for (String k : new String[]{"propinsi_id", "kota_id", "kecamatan_id", "alamat", "pos"}) {
            if (Req.text(d.get(k)).isEmpty() || "0".equals(Req.text(d.get(k)))) return Req.api("05", "Data alamat tidak lengkap: " + k);
        }
        Map<String, Object> clean = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : d.entrySet()) clean.put(e.getKey(), Req.text(e.getValue()));
        List<Map<String, Object>> saved = shop.addresses.get(a.id);
        if (saved == null) shop.addresses.put(a.id, saved = new ArrayList<>());
        String status = r.str("status").isEmpty() ? "1" : r.str("status");
        if (!r.str("id").isEmpty() && !"0".equals(r.str("id"))) {
            for (Map<String, Object> ad : saved) {
                if (ad.get("id").equals(r.str("id"))) {
                    ad.put("name", r.str("name"));
                    ad.put("status", status);
                    ad.put("data", clean);
                    return Req.api("00", ad.get("id"));
                }
            }
            return Req.api("14", "Alamat " + r.str("id") + " tidak ditemukan");
        }
        Map<String, Object> ad = Json.map("id", String.valueOf(shop.nextAddress++), "name", r.str("name"), "status", status, "data", clean);
        saved.add(ad);
        return Req.api("00", ad.get("id"));
    }

    /** GET {cityId} -> data[]{districtId, districtName, postCode} (one row per postcode). */
    private Object districts(Req r) {
        String city = r.str("cityId");
        if (city.isEmpty()) return Req.api("05", "Kota belum dipilih");
        List<Object> l = new ArrayList<>();
        for (String[] d : DISTRICTS) {
            if (!d[0].equals(city)) continue;
            for (String pos : d[3].split(",")) l.add(Json.map("districtId", d[1], "districtName", d[2], "postCode", pos));
        }
        if (l.isEmpty()) l.add(Json.map("districtId", city + "01", "districtName", "Kecamatan " + cityName(city).replace("Kota ", ""),
                "postCode", city.substring(0, 2) + "111"));
        return Req.apiList(l);
    }

    /** GET {districtId} -> data[]{subdistrictId, subdistrictName, postCode}. */
    private Object subdistricts(Req r) {
        String district = r.str("districtId");
        if (district.isEmpty()) return Req.api("05", "Kecamatan belum dipilih");
        List<Object> l = new ArrayList<>();
        for (String[] s : SUBDISTRICTS) {
            if (s[0].equals(district)) l.add(Json.map("subdistrictId", s[1], "subdistrictName", s[2], "postCode", s[3]));
        }
        if (l.isEmpty()) l.add(Json.map("subdistrictId", district + "1", "subdistrictName", "Kelurahan Pusat",
                "postCode", district.substring(0, 2) + "111"));
        return Req.apiList(l);
    }

    // ------------------------------------------------------------------ shipping

    /** MP POST {id_outlet (seller), id_produk, kode_pos, quantity} -> data_expedition[]{partner_code}. */
    private Object couriers(Req r) {
        List<Object> l = new ArrayList<>();
        for (String[] c : COURIERS) l.add(Json.map("partner_code", c[0].toUpperCase(Locale.US), "partner_name", c[1]));
        Map<String, Object> m = Json.map("response_code", "00", "description", "Sukses", "id_outlet", r.str("id_outlet"));
        m.put("data_expedition", l);
        return m;
    }

    /** Shipping price of a service: a rate per kg by distance, times the service's factor; 0 in a free-shipping city. */
    private static long shippingPrice(String[] item, String origin, String destination, long weight, String factor) {
        for (String[] c : freeShipping(item)) if (c[1].equals(destination)) return 0;
        long perKg = origin.equals(destination) ? 7000 : provinceOf(origin).equals(provinceOf(destination)) ? 9000 : 15000;
        long kg = Math.max(1, (weight + 999) / 1000);
        return perKg * kg * Long.parseLong(factor) / 100 / 100 * 100;
    }

    /**
     * GET {origin, destination, weight, courier ("jne:pos"), product_id, quantity} ->
     * data[]{code, courier, result[]{code, service, price}}.
     */
    private Object cost(Req r, Shop shop) {
        String[] s = item(r.str("product_id"));
        if (s == null) return Req.api("14", "Produk " + r.str("product_id") + " tidak ditemukan");
        String destination = r.str("destination");
        if (destination.isEmpty() || "0".equals(destination)) return Req.api("05", "Kota tujuan belum diisi");
        String origin = sellerCity(s[1])[1];
        long weight = Math.max(1, r.num("weight", 1));
        List<Object> l = new ArrayList<>();
        for (String code : r.str("courier").toLowerCase(Locale.US).split(":")) {
            for (String[] c : COURIERS) {
                if (!c[0].equals(code)) continue;
                List<Object> services = new ArrayList<>();
                for (int i = 2; i + 2 < c.length; i += 3) {
                    services.add(Json.map("code", c[i], "service", c[i + 1],
                            "price", String.valueOf(shippingPrice(s, origin, destination, weight, c[i + 2]))));
                }
                l.add(Json.map("code", c[0], "courier", c[1], "result", services));
            }
        }
        if (l.isEmpty()) return Req.api("14", "Kurir " + r.str("courier") + " tidak tersedia");
        return Req.apiList(l);
    }

    private static long servicePrice(String[] item, String destination, long weight, String courier, String service) {
        for (String[] c : COURIERS) {
            if (!c[0].equalsIgnoreCase(courier)) continue;
            for (int i = 2; i + 2 < c.length; i += 3) {
                if (c[i].equalsIgnoreCase(service)) return shippingPrice(item, sellerCity(item[1])[1], destination, weight, c[i + 2]);
            }
        }
        return -1;
    }

    // ------------------------------------------------------------------ voucher

    /** The discount of a voucher code on an amount; null with the reason when it can't be used. */
    private static Object[] discount(String code, long amount) {
        for (String[] v : VOUCHERS) {
            if (!v[0].equalsIgnoreCase(code.trim())) continue;
            if (amount < Long.parseLong(v[4])) {
                return new Object[]{null, "Voucher " + v[0] + " berlaku untuk belanja minimal Rp " + Accounts.rupiah(Long.parseLong(v[4]))};
            }
            long pct = Long.parseLong(v[2]);
            long d = pct > 0 ? Math.min(amount * pct / 100, Long.parseLong(v[3])) : Long.parseLong(v[1]);
            return new Object[]{Math.min(d, amount), v};
        }
        return new Object[]{null, "Kode voucher " + code + " tidak ditemukan atau sudah tidak berlaku"};
    }

    /** GET {kode_voucher, id_outlet, via, channel, nominal} -> data{nominal_voucher | is_prosentase, max_nominal_diskon; nominal}. */
    static Object voucher(Req r) {
        r.apiAccount("id_outlet");
        long amount = r.num("nominal", 0);
        Object[] d = discount(r.str("kode_voucher"), amount);
        if (d[0] == null) return Json.map("rc", "14", "keterangan", d[1], "data", d[1]);
        String[] v = (String[]) d[1];
        Map<String, Object> data = Long.parseLong(v[2]) > 0
                ? Json.map("kode_voucher", v[0], "is_prosentase", String.valueOf(Long.parseLong(v[2]) / 100.0), "max_nominal_diskon", v[3])
                : Json.map("kode_voucher", v[0], "nominal_voucher", v[1]);
        data.put("nominal", String.valueOf(amount));
        return Json.map("rc", "00", "data", data);
    }

    // ------------------------------------------------------------------ payment (host 4)

    /**
     * POST JSON inputtransactionpin {spi_buyer_id, spi_quantity, spi_amount, spi_token, spi_item[],
     * spi_billing*, spi_item_weight, spi_expedition_code/_name/_price/_type, spi_merchant_discount(_reff)}:
     * checks stock, amount, shipping price and voucher against the catalogue, keeps the order
     * unpaid -> order_reff, merchant_transaction_reff.
     */
    @SuppressWarnings("unchecked")
    private Object order(Req r, Shop shop) {
        // The payment host answers after a moment, as the real one does: the purchase screen
        // closes its payment sheet meanwhile (DialogPlus shows no new sheet, here the success
        // message, while another is still closing).
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        Accounts.Account a = r.apiAccount("spi_buyer_id");
        Object items = r.params.get("spi_item");
        Map<String, Object> it = items instanceof List && !((List<?>) items).isEmpty() && ((List<?>) items).get(0) instanceof Map
                ? (Map<String, Object>) ((List<?>) items).get(0) : new LinkedHashMap<String, Object>();
        String[] s = item(Req.text(it.get("product_id")));
        if (s == null) s = item(r.str("spi_token").replace("TK", ""));
        if (s == null) return Json.map("rc", "14", "desc", "Produk tidak ditemukan");
        long qty = r.num("spi_quantity", 0);
        int stock = shop.stock.get(s[0]);
        if (qty <= 0 || qty > stock) return Json.map("rc", "05", "desc", "Stok " + s[2] + " tersisa " + stock);
        String city = r.str("spi_billingCity");
        if (city.isEmpty() || "0".equals(city) || r.str("spi_billingAddress").isEmpty()) {
            return Json.map("rc", "05", "desc", "Alamat pengiriman belum lengkap");
        }
        long weight = Long.parseLong(info(s[0])[1]) * qty;
        long shipping = servicePrice(s, city, weight, r.str("spi_expedition_code"), r.str("spi_expedition_type"));
        if (shipping < 0) return Json.map("rc", "05", "desc", "Jasa pengiriman " + r.str("spi_expedition_code") + " tidak tersedia");
        if (r.num("spi_expedition_price", -1) != shipping) {
            return Json.map("rc", "05", "desc", "Ongkos kirim tidak sesuai, seharusnya Rp " + Accounts.rupiah(shipping));
        }
        long subtotal = price(s) * qty, disc = 0;
        String voucher = r.str("spi_merchant_discount_reff");
        if (!voucher.isEmpty()) {
            Object[] d = discount(voucher, subtotal);
            if (d[0] == null) return Json.map("rc", "05", "desc", d[1]);
            disc = (Long) d[0];
        }
        if (r.num("spi_amount", -1) != subtotal - disc) {
            return Json.map("rc", "05", "desc", "Jumlah pembayaran tidak sesuai, seharusnya Rp " + Accounts.rupiah(subtotal - disc));
        }
        int n = shop.nextOrder++;
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("order_reff", String.format(Locale.US, "ORD%06d", n));
        o.put("merchant_transaction_reff", String.format(Locale.US, "SPI%06d", n));
        o.put("reff", String.format(Locale.US, "BLJ%06d", n));
        o.put("buyer", a.id);
        o.put("buyer_phone", r.first("spi_billingPhone").isEmpty() ? a.phone : r.str("spi_billingPhone"));
        o.put("buyer_name", r.first("spi_billingName"));
        o.put("seller", s[1]);
        o.put("product_id", s[0]);
        o.put("product_name", s[2]);
        o.put("qty", qty);
        o.put("price", price(s));
        o.put("weight", weight);
        o.put("discount", disc);
        o.put("voucher", voucher);
        o.put("shipping", shipping);
        o.put("courier", r.str("spi_expedition_code").toUpperCase(Locale.US));
        o.put("service", r.str("spi_expedition_type"));
        o.put("service_name", r.str("spi_expedition_name"));
        o.put("address", r.str("spi_billingAddress"));
        o.put("note", r.str("spi_info1"));
        o.put("total", subtotal - disc + shipping);
        o.put("paid", false);
        o.put("status", "0");
        o.put("step", 1);
        o.put("time", new Date());
        shop.orders.add(o);
        return Json.map("rc", "00", "desc", "Pesanan dibuat", "order_reff", o.get("order_reff"),
                "merchant_transaction_reff", o.get("merchant_transaction_reff"), "amount", String.valueOf(o.get("total")));
    }

    private static Map<String, Object> findOrder(Shop shop, String key, String value) {
        for (Map<String, Object> o : shop.orders) if (value.equals(Req.text(o.get(key)))) return o;
        return null;
    }

    /**
     * POST JSON paymenttransactionpin {payment_code (PIN), order_reff, spi_merchant_transaction_reff,
     * spi_token, spi_merchantId}: debits the order's total (items less voucher, plus shipping) from
     * the buyer's balance, takes the items from stock; the seller accepts and ships at once.
     */
    private Object pay(Req r, Shop shop) {
        Map<String, Object> o = findOrder(shop, "order_reff", r.str("order_reff"));
        if (o == null || !Req.text(o.get("merchant_transaction_reff")).equals(r.str("spi_merchant_transaction_reff"))) {
            return Json.map("rc", "14", "desc", "Pesanan " + r.str("order_reff") + " tidak ditemukan");
        }
        Accounts.Account a = r.accounts().find((String) o.get("buyer"));
        if (!r.accounts().pinOk(a, r.str("payment_code"))) return Json.map("rc", "55", "desc", "PIN yang Anda masukkan salah");
        if (Boolean.TRUE.equals(o.get("paid"))) return Json.map("rc", "05", "desc", "Pesanan " + o.get("order_reff") + " sudah dibayar");
        String pid = (String) o.get("product_id");
        long qty = (Long) o.get("qty");
        if (shop.stock.get(pid) < qty) return Json.map("rc", "05", "desc", "Stok " + o.get("product_name") + " tidak mencukupi");
        long items = (Long) o.get("price") * qty - (Long) o.get("discount");
        Accounts.Trx t = r.accounts().debit(a, "BELANJA", (String) o.get("reff"), items, (Long) o.get("shipping"),
                "Belanja " + o.get("product_name") + " x" + qty + " (" + o.get("order_reff") + ")");
        if (t == null) return Json.map("rc", "51", "desc", "Saldo Anda tidak mencukupi untuk pembayaran Rp " + Accounts.rupiah((Long) o.get("total")));
        shop.stock.put(pid, (int) (shop.stock.get(pid) - qty));
        o.put("paid", true);
        o.put("trx", t.id);
        o.put("step", 4);
        o.put("noresi", o.get("courier") + "" + (8800000000L + t.id.hashCode() % 100000000L));
        return Json.map("rc", "00", "desc", "Pembayaran berhasil", "order_reff", o.get("order_reff"),
                "reff", o.get("reff"), "saldo", String.valueOf(a.balance));
    }

    // ------------------------------------------------------------------ history (escrow, MP)

    private static final String[] STEPS = {"Pembelian diterima", "Pembayaran diterima", "Pesanan diproses penjual",
            "Pesanan dikirim", "Pesanan diterima pembeli"};

    private static Map<String, Object> row(Map<String, Object> o, String baseUrl) {
        int step = (Integer) o.get("step");
        Date time = (Date) o.get("time");
        List<Object> steps = new ArrayList<>();
        for (int i = 1; i <= STEPS.length; i++) {
            boolean done = i <= step;
            Map<String, Object> st = Json.map("id", String.valueOf(100 * Integer.parseInt(((String) o.get("reff")).substring(3)) + i),
                    "step", String.valueOf(i), "process_name", STEPS[i - 1], "is_done", done ? "1" : "0",
                    "time_create", Accounts.format(time, "yyyy-MM-dd HH:mm:ss"),
                    "keterangan", i == 4 ? "Dikirim dengan " + o.get("courier") + " " + o.get("service") + ", resi " + Req.text(o.get("noresi")) : "");
            if (done) st.put("time_response", Accounts.format(time, "yyyy-MM-dd HH:mm:ss"));
            steps.add(st);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("step", String.valueOf(step));
        m.put("detail", steps);
        m.put("id_reff_transaction", o.get("reff"));
        m.put("status_escrow", o.get("status"));
        m.put("waktu_transaksi", Accounts.format(time, "yyyy-MM-dd HH:mm:ss"));
        m.put("total_pembelian", String.valueOf(o.get("total")));
        m.put("nominal", String.valueOf(o.get("total")));
        m.put("nominal_admin", "0");
        m.put("voucher_code", o.get("voucher"));
        m.put("voucher_nominal", String.valueOf(o.get("discount")));
        m.put("itemid", o.get("product_id"));
        m.put("item_weight", String.valueOf(o.get("weight")));
        m.put("itemname", o.get("product_name"));
        m.put("data_detail", Json.list(Json.map("file", "produk_" + o.get("product_id") + ".png")));
        m.put("ket_expedisi", o.get("note"));
        m.put("item_price", String.valueOf(o.get("price")));
        m.put("item_quantity", String.valueOf(o.get("qty")));
        m.put("expedition_type", o.get("service"));
        m.put("expedition_name", o.get("service_name"));
        m.put("expedition_code", o.get("courier"));
        m.put("noresi", Req.text(o.get("noresi")));
        m.put("expedition_price", String.valueOf(o.get("shipping")));
        m.put("nama_merchant", supplierName((String) o.get("seller")));
        m.put("seller_name", supplierName((String) o.get("seller")));
        m.put("penjual", o.get("seller"));
        m.put("dari_merchant", o.get("buyer"));
        m.put("tujuan_merchant", o.get("seller"));
        m.put("tipe_pending", "");
        m.put("pelanggan", o.get("buyer_name"));
        m.put("delivery_addr", o.get("address"));
        m.put("buyer_telepon", o.get("buyer_phone"));
        return m;
    }

    /**
     * TRX INQ ESCROW, outlet_id = the buyer's phone: [1] status (0 process, 1 done, 3 cancelled,
     * 4 dispute), [3] "start##end" (yyyy-MM-dd) or "####reff", [7] "beli" -> data_detail[] of the
     * buyer's paid orders.
     */
    private Object history(Req r, Shop shop) {
        Accounts.Account a = r.mpAccount(9);
        String status = r.add(1), range = r.add(3);
        String reff = range.startsWith("####") ? range.substring(4) : "";
        String[] days = range.split("##", -1);
        List<Object> l = new ArrayList<>();
        for (int i = shop.orders.size() - 1; i >= 0; i--) {
            Map<String, Object> o = shop.orders.get(i);
            if (!a.id.equals(o.get("buyer")) || !Boolean.TRUE.equals(o.get("paid"))) continue;
            if (!reff.isEmpty()) {
                if (!reff.equals(o.get("reff"))) continue;
            } else {
                if (!status.isEmpty() && !status.equals(o.get("status"))) continue;
                String day = Accounts.format((Date) o.get("time"), "yyyy-MM-dd");
                if (days.length == 2 && (day.compareTo(days[0]) < 0 || day.compareTo(days[1]) > 0)) continue;
            }
            l.add(row(o, r.baseUrl()));
        }
        Map<String, Object> m = r.mp(l.isEmpty() && !reff.isEmpty() ? "14" : "00",
                l.isEmpty() ? "Tidak ada transaksi" : "Sukses", 9);
        m.put("outlet_id", a.id);
        m.put("data_detail", l);
        return m;
    }

    /** TRX SCRB ESCUPD: [1] reff, [2] "1" = received, [4] the buyer's note -> the order is done (status 1, step 5). */
    private Object confirm(Req r, Shop shop) {
        Accounts.Account a = r.mpAccount(16);
        Map<String, Object> o = findOrder(shop, "reff", r.add(1));
        if (o == null || !a.id.equals(o.get("buyer"))) return r.mp("14", "Transaksi " + r.add(1) + " tidak ditemukan", 16);
        if ((Integer) o.get("step") != 4) return r.mp("05", "Pesanan " + o.get("reff") + " belum dikirim atau sudah selesai", 16);
        if (r.add(4).trim().isEmpty()) return r.mp("05", "Keterangan penerimaan wajib diisi", 16);
        o.put("step", 5);
        o.put("status", "1");
        o.put("received_note", r.add(4));
        return r.mp("00", "Penerimaan pesanan " + o.get("reff") + " telah dikonfirmasi", 16);
    }

    /** GET {exp, number} -> data[0]{status, detail[]{waktu, pesan, posisi, status}}. */
    private Object tracking(Req r, Shop shop) {
        Map<String, Object> o = findOrder(shop, "noresi", r.str("number"));
        if (o == null) return Json.map("rc", "14", "keterangan", "Nomor resi " + r.str("number") + " tidak ditemukan");
        Date t = (Date) o.get("time");
        String origin = cityName(sellerCity((String) o.get("seller"))[1]);
        boolean done = (Integer) o.get("step") >= 5;
        List<Object> detail = Json.list(
                Json.map("waktu", Accounts.format(t, "yyyy-MM-dd HH:mm:ss"), "pesan", "Paket diterima di gerai " + o.get("courier"),
                        "posisi", origin, "status", "manifested"),
                Json.map("waktu", Accounts.format(new Date(t.getTime() + 3600000L), "yyyy-MM-dd HH:mm:ss"),
                        "pesan", "Paket dalam perjalanan ke kota tujuan", "posisi", origin, "status", "on process"));
        if (done) detail.add(Json.map("waktu", Accounts.now(), "pesan", "Paket diterima oleh " + o.get("buyer_name"),
                "posisi", "Alamat penerima", "status", "delivered"));
        return Req.apiList(Json.list(Json.map("status", done ? "delivered" : "on process", "detail", detail)));
    }

    // ------------------------------------------------------------------ discussion

    private Object discussTypes() {
        List<Object> l = new ArrayList<>();
        for (String[] t : DISCUSS_TYPES) l.add(Json.map("id", t[0], "type", t[1]));
        return Req.apiList(l);
    }

    /** GET {seller_id, buyer_phone, reff_id} -> data[] the thread's messages, or rc "01" when there is none yet. */
    @SuppressWarnings("unchecked")
    private Object discussList(Req r, Shop shop) {
        Map<String, Object> thread = shop.discussions.get(r.str("reff_id"));
        if (thread == null) return Json.map("rc", "01", "data", new ArrayList<Object>(), "total", "0");
        List<Object> messages = (List<Object>) thread.get("messages");
        if (messages.isEmpty()) {
            return Req.apiList(Json.list(Json.map("transaction_id", thread.get("id"),
                    "discussion_forum", r.baseUrl() + "/web/diskusi/" + thread.get("id"), "buyer_forum_id", thread.get("forum_id"))));
        }
        return Req.apiList(new ArrayList<>(messages));
    }

    /** POST form {seller_id, buyer_phone, reff_id, suggestion} -> data = the new thread id. */
    private Object discussAdd(Req r, Shop shop) {
        Map<String, Object> o = findOrder(shop, "reff", r.str("reff_id"));
        if (o == null) return Req.api("14", "Transaksi " + r.str("reff_id") + " tidak ditemukan");
        Map<String, Object> thread = shop.discussions.get(r.str("reff_id"));
        if (thread == null) {
            thread = Json.map("id", String.valueOf(700 + shop.nextThread++), "reff", o.get("reff"), "seller", o.get("seller"),
                    "buyer_phone", r.str("buyer_phone"), "suggestion", r.str("suggestion"),
                    "forum_id", o.get("buyer") + ":" + o.get("reff"), "messages", new ArrayList<Object>());
            shop.discussions.put(r.str("reff_id"), thread);
        }
        return Req.api("00", thread.get("id"));
    }

    /** POST form {…, transaction_id, suggestion, subject, content}: a message in the thread. */
    @SuppressWarnings("unchecked")
    private Object discussReply(Req r, Shop shop) {
        Map<String, Object> thread = shop.discussions.get(r.str("reff_id"));
        if (thread == null || !thread.get("id").equals(r.str("transaction_id"))) {
            return Req.api("14", "Diskusi " + r.str("transaction_id") + " tidak ditemukan");
        }
        if (r.str("subject").trim().isEmpty() || r.str("content").trim().isEmpty()) return Req.api("05", "Judul dan isi diskusi wajib diisi");
        String type = r.str("suggestion");
        for (String[] t : DISCUSS_TYPES) if (t[0].equals(type)) type = t[1];
        ((List<Object>) thread.get("messages")).add(Json.map("transaction_id", thread.get("id"),
                "message_subject", r.str("subject"), "message_content", r.str("content"), "transaction_time", Accounts.now(),
                "type_name", type, "discussion_forum", r.baseUrl() + "/web/diskusi/" + thread.get("id"),
                "buyer_forum_id", thread.get("forum_id")));
        return Req.api("00", "Diskusi terkirim");
    }
}
