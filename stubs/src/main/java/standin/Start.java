/*
 * Answers the app's start, login, registration, home and background calls from the in-memory
 * Accounts and Catalog's fixed lists. register adds one Start per ROUTES row, and each instance
 * keeps a call name that handle switches on to reach its private method. Replies are built with
 * Req helpers: mp for MP-shaped maps sized with additional_datas slots, and api or apiList for
 * rc/data maps. Some calls change shared Accounts state. A successful login sets lastLogin and
 * maps the request's bearer token to the account. A social sign-on for a known e-mail parks the
 * social id in pendingSocial, which linkSocial clears when the link is made.
 */
package standin;

/*
 * Stand-in server part: the calls of the app's start, login, registration, home and background
 * services, answered in the shapes the screens read, from the request and
 * the accounts in memory.
 */

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Start implements StandInServer.Handler {

    /** route key -> call name; "mp#PC:PRODUCT" keys are MP messages (hosts 1 and 7, path ""). */
    private static final String[][] ROUTES = {
            {"api/login", "login"},
            {"mp#ACCMNGMT:GDETAILACC", "detail"},
            {"mp#ACCMNGMT:ODETAILACC", "detail"},
            {"mp#ADMTRASI:MENU", "menu"},
            {"mp#RESTIKET:AIRPORT", "airport"},
            {"api/login/privileges", "privileges"},
            {"api/login/explore", "explore"},
            {"api/merchants/newregistration", "register"},
            {"api/merchants/registration", "register"},
            {"api/socialmedia/change_status", "link_social"},
            {"api/merchants/declinkafiliasi", "affiliate"},
            {"api/merchants/newquicknews", "quicknews"},
            {"api/ticketing/get_rute_airplane", "plane_routes"},
            {"mp2/stations", "stations"},
            {"api/products/ubp/comission", "commission"},
            {"api/products/ubp", "ubp"},
            {"api/autodebit/products", "autodebit_products"},
            {"api/event", "events"},
            {"api/gcm/register", "gcm"},
            {"api/device/updateLocation", "location"},
            {"api/submit/stacktrace", "crash"},
            {"api/reward-point/get-point", "points"},
            {"api/booksale/tag", "shop_tags"},
            {"api/booksale/product", "shop_products"},
            {"api/booksale/supplier", "shop_suppliers"},
            {"api/web/contents", "contents"},
            {"blog/*", "blog"},
    };

    static void register(StandInServer s) {
        for (String[] r : ROUTES) s.route(r[0], new Start(r[1]));
    }

    private final String call;

    private Start(String call) {
        this.call = call;
    }

    @Override
    public Object handle(Req r) {
        switch (call) {
            case "login": return login(r);
            case "detail": return detail(r);
            case "menu": return menu(r);
            case "airport": return airport(r);
            case "privileges": return privileges(r);
            case "explore": return explore(r);
            case "register": return register(r);
            case "link_social": return linkSocial(r);
            case "affiliate": return affiliate(r);
            case "quicknews": return quicknews(r);
            case "plane_routes": return planeRoutes();
            case "stations": return stations();
            case "commission": return Req.apiList(Catalog.commissions());
            case "ubp": return ubp(r);
            case "autodebit_products": return autodebitProducts(r);
            case "events": return Req.apiList(Catalog.events());
            case "gcm": return gcm(r);
            case "location": return location(r);
            case "crash": return crash(r);
            case "points": return points(r);
            case "shop_tags": return shopTags(r);
            case "shop_products": return shopProducts(r);
            case "shop_suppliers": return shopSuppliers(r);
            case "contents": return contents(r);
            case "blog": return blog(r);
            default: throw new IllegalStateException(call);
        }
    }

    // ------------------------------------------------------------------ login (host 2 "login")

    /**
     * LoginMessage (MP shape) on host 2: SIGNON (id/phone + PIN; the legacy LoginFragment sends no
     * product code), SIGNONV (OTP in additional_datas[5]), SIGNONS (social: outlet_id = e-mail,
     * pin = social id, [10] = provider), SIGNONP (PIN re-prompt, outlet_id = phone).
     */
    private Object login(Req r) {
        Accounts acc = r.accounts();
        String prod = r.inc("product_code").isEmpty() ? "SIGNON" : r.inc("product_code").toUpperCase(Locale.US);
        String id = r.str("outlet_id"), pin = r.str("pin");
        if (prod.equals("SIGNONS")) {
            String provider = r.add(10).toUpperCase(Locale.US);
            Accounts.Account a = acc.findBySocial(provider, pin);
            if (a != null) return loginOk(r, a);
            a = id.contains("@") ? acc.find(id) : null;
            if (a == null) {
                return r.mp("132", "Email " + id + " belum terdaftar. Silakan lengkapi data Anda untuk mendaftar.", 11);
            }
            acc.pendingSocial.put(a.id, pin);
            Map<String, Object> m = r.mp("133", "Email ini sudah terdaftar pada akun " + a.id
                    + ". Tautkan akun " + provider + " Anda dengan akun tersebut.", 11);
            m.put("outlet_id", a.id);
            return m;
        }
        if (!prod.equals("SIGNON") && !prod.equals("SIGNONV") && !prod.equals("SIGNONP")) {
            return r.mp("12", "Jenis login " + prod + " tidak dikenal", 11);
        }
        Accounts.Account a = acc.find(id);
        if (a == null) return r.mp("14", "ID Agen atau nomor HP " + id + " tidak terdaftar", 11);
        if (!pin.equals(a.pin)) return r.mp("55", "PIN yang Anda masukkan salah", 11);
        if (prod.equals("SIGNONV")) {
            String otp = r.add(5);
            if (otp.isEmpty()) {
                return r.mp("130", "Kode OTP baru telah dikirim ke nomor " + masked(a.phone) + ".", 11);
            }
            if (!otp.equals(Accounts.OTP)) {
                return r.mp("131", "Kode OTP salah. Silakan periksa kembali kode OTP yang dikirim ke nomor "
                        + masked(a.phone) + ".", 11);
            }
        } else if (prod.equals("SIGNON") && a.needsOtp) {
            Map<String, Object> m = r.mp("130", "Perangkat baru terdeteksi. Masukkan kode OTP yang dikirim ke nomor "
                    + masked(a.phone) + ".", 11);
            m.put("outlet_id", a.id);
            return m;
        }
        return loginOk(r, a);
    }

    private Object loginOk(Req r, Accounts.Account a) {
        Map<String, Object> m = r.mp("00", "Selamat datang, " + a.owner, 11);
        m.put("outlet_id", a.id);
        Req.incOf(m).put("balance", String.valueOf(a.balance));
        m.put("inbox", String.valueOf(a.unread()));
        m.put("setting", a.privilege);
        List<String> add = Req.addOf(m);
        add.set(0, a.greetingMenu);
        add.set(1, a.greetingTitle);
        add.set(2, a.greetingBody);
        a.lastActive = Accounts.now();
        r.accounts().lastLogin = a;
        if (!r.bearer().isEmpty()) r.accounts().tokens.put(r.bearer(), a.id);
        return m;
    }

    private static String masked(String phone) {
        return phone.length() > 8 ? phone.substring(0, 4) + "****" + phone.substring(phone.length() - 4) : phone;
    }

    // ------------------------------------------------------------------ MP messages

    /** ACCMNGMT GDETAILACC / ODETAILACC: the 40 profile slots of DetailMessage. */
    private Object detail(Req r) {
        Accounts.Account a = r.mpAccount(40);
        Map<String, Object> m = r.mp("00", "Sukses", 40);
        m.put("outlet_id", a.id);
        m.put("additional_datas", a.detail());
        m.put("data_detail", new ArrayList<Object>());
        return m;
    }

    /** ADMTRASI MENU: the delimited lists MainActivityLogin stores in DataSession. */
    private Object menu(Req r) {
        Accounts.Account a = r.mpAccount(0);
        Map<String, Object> m = r.mp("00", "Sukses", 0);
        m.put("outlet_id", a.id);
        Map<String, Object> inc = Req.incOf(m);
        inc.put("bank", Catalog.BANKS);
        inc.put("bank_va", Catalog.bankVa(a));
        inc.put("propinsi", Catalog.PROVINCES);
        inc.put("kota", Catalog.CITIES);
        inc.put("produk_payment", Catalog.payment());
        inc.put("produk_pulsa", Catalog.prepaidGroups("pulsa"));
        inc.put("produk_game", Catalog.prepaidGroups("game"));
        inc.put("produk_cash", Catalog.CASH);
        inc.put("setting_menu", a.privilege);
        return m;
    }

    /** RESTIKET AIRPORT step "01" (PesawatMessage GET_RUTE): carriers [22], carrier form flags [25], airports [47]. */
    private Object airport(Req r) {
        String step = r.add(19);
        if (!step.isEmpty() && !step.equals("01")) return Flights.airportStep(r);
        Accounts.Account a = r.mpAccount(0x59);
        Map<String, Object> m = r.mp("00", "Sukses", 0x59);
        List<String> add = Req.addOf(m);
        add.set(22, Catalog.carriers());
        add.set(25, Catalog.carrierConfig());
        add.set(47, Catalog.routes());
        return m;
    }

    // ------------------------------------------------------------------ API: account

    /** POST {id, action:"akses"} -> data{hak_akses} (an object: the app casts it to a map). */
    private Object privileges(Req r) {
        Accounts.Account a = r.apiAccount("id");
        return Req.api("00", Json.map("id", a.id, "action", r.first("action"), "hak_akses", a.privilege));
    }

    /** Demo browsing (LoginFragment): the guest profile of the config's defid, or a named account's lists. */
    private Object explore(Req r) {
        String id = r.first("id");
        Accounts.Account a = r.accounts().find(id);
        if (a == null && !Accounts.DEMO_DEF_ID.equalsIgnoreCase(id)) {
            return Req.api("14", "ID demo " + id + " tidak dikenal");
        }
        return Req.apiList(Json.list(Json.map("id", a == null ? Accounts.DEMO_DEF_ID : a.id,
                "hak_akses", a == null ? Accounts.FULL_PRIVILEGE : a.privilege,
                "setting_bank", Catalog.BANKS, "propinsi", Catalog.PROVINCES, "kota", Catalog.CITIES,
                "produk_payment", Catalog.payment(), "produk_pulsa", Catalog.prepaidGroups("pulsa"),
                "produk_game", Catalog.prepaidGroups("game"), "produk_cash", Catalog.CASH)));
    }

    /**
     * RegisterMessage {nama, no_hp, email, nominal, bank, upline[, social_media_id, social_media_provider]}:
     * a new account (PIN = last 6 digits of the phone) and its first deposit request; rd and rd2 (HTML)
     * tell the agent the new id and PIN.
     */
    private Object register(Req r) {
        Accounts acc = r.accounts();
        String name = r.str("nama").trim(), phone = Accounts.normPhone(r.str("no_hp")), email = r.str("email").trim();
        if (name.isEmpty()) return Json.map("rc", "05", "rd", "Nama wajib diisi");
        if (!phone.matches("0[0-9]{8,13}")) return Json.map("rc", "05", "rd", "Nomor HP " + r.str("no_hp") + " tidak valid");
        if (acc.find(phone) != null) return Json.map("rc", "05", "rd", "Nomor HP " + phone + " sudah terdaftar");
        if (!email.isEmpty() && acc.find(email) != null) return Json.map("rc", "05", "rd", "Email " + email + " sudah terdaftar");
        Accounts.Account up = acc.find(r.str("upline"));
        Accounts.Account a = acc.register(name, phone, email, up != null ? up.id : "BB0001");
        String provider = r.str("social_media_provider").toUpperCase(Locale.US);
        if (!r.str("social_media_id").isEmpty()) a.social.put(provider, r.str("social_media_id"));
        long nominal = r.num("nominal", 0);
        String bank = r.str("bank");
        if (nominal > 0) {
            acc.record(a, "DEPOSIT", bank, nominal, 0, "MENUNGGU", "Deposit awal melalui " + bank);
        }
        String rd2 = "ID Agen: <b>" + a.id + "</b><br/>PIN: <b>" + a.pin + "</b><br/>Nomor HP: " + a.phone
                + (nominal > 0 ? "<br/>Silakan transfer deposit <b>Rp " + Accounts.rupiah(nominal) + "</b> melalui " + bank : "")
                + "<br/>Upline: " + a.upline;
        Map<String, Object> m = Json.map("rc", "00",
                "rd", "Pendaftaran berhasil. ID Agen Anda " + a.id + ", PIN dikirim melalui SMS ke " + a.phone + ".",
                "rd2", rd2, "id_outlet", a.id);
        m.put("data", Json.map("id_outlet", a.id, "no_hp", a.phone, "nama", a.owner));
        return m;
    }

    /**
     * {id_outlet, provider, id_social, display_name, photo, token, is_active}: links (or unlinks) a
     * social login.
     */
    private Object linkSocial(Req r) {
        Accounts acc = r.accounts();
        Accounts.Account a = r.account("id_outlet");
        if (a == null) return Req.api("14", "ID Agen " + r.str("id_outlet") + " tidak terdaftar");
        String provider = r.str("provider").toUpperCase(Locale.US), sid = r.str("id_social");
        if (provider.isEmpty() || sid.isEmpty()) return Req.api("05", "Data akun media sosial tidak lengkap");
        if ("0".equals(r.str("is_active"))) {
            a.social.remove(provider);
            return Req.api("00", "Akun " + provider + " dilepas dari " + a.id);
        }
        a.social.put(provider, sid);
        acc.pendingSocial.remove(a.id);
        return Req.api("00", "Akun " + provider + " berhasil ditautkan ke " + a.id);
    }

    /** GET {id = affiliate code} -> data[0] = the inviter's phone (the register form's upline). */
    private Object affiliate(Req r) {
        Accounts.Account a = r.accounts().decodeAffiliate(r.str("id"));
        if (a == null) return Req.api("14", "Kode afiliasi " + r.str("id") + " tidak dikenal");
        return Req.apiList(Json.list(a.phone));
    }

    /** GET {idsc} -> data[0]{unread_messages, unread_notifications, current_balance "1.250.000,00"}. */
    private Object quicknews(Req r) {
        Accounts.Account a = r.apiAccount("idsc");
        return Req.apiList(Json.list(Json.map("id", a.id, "nama", a.owner,
                "unread_messages", String.valueOf(a.unreadMessages),
                "unread_notifications", String.valueOf(a.unreadNotifications),
                "current_balance", Accounts.rupiah(a.balance))));
    }

    private Object gcm(Req r) {
        Accounts.Account a = r.apiAccount("idsc");
        a.fcmId = r.str("idmc");
        return Req.api("00", "Perangkat " + a.id + " terdaftar untuk notifikasi");
    }

    private Object location(Req r) {
        Accounts.Account a = r.apiAccount("id_merchant");
        a.location = r.str("location");
        return Req.api("00", "Lokasi " + a.id + " diperbarui: " + a.location);
    }

    private Object crash(Req r) {
        Map<String, Object> report = new LinkedHashMap<>(r.params);
        report.put("received", Accounts.now());
        r.accounts().crashes.add(report);
        return Req.api("00", "Laporan kesalahan diterima (" + r.accounts().crashes.size() + ")");
    }

    private Object points(Req r) {
        Accounts.Account a = r.apiAccount("id_outlet");
        return Req.api("00", String.valueOf(a.points));
    }

    // ------------------------------------------------------------------ API: catalogues

    private Object planeRoutes() {
        Map<String, Object> regions = new LinkedHashMap<>();
        for (String[] ap : Catalog.AIRPORTS) {
            @SuppressWarnings("unchecked")
            List<Object> l = (List<Object>) regions.get(ap[0]);
            if (l == null) regions.put(ap[0], l = new ArrayList<>());
            l.add(Catalog.airport(ap));
        }
        List<Object> popular = new ArrayList<>();
        for (String[] ap : Catalog.AIRPORTS) {
            if ("CGK DPS SUB KNO UPG".contains(ap[1])) popular.add(Catalog.airport(ap));
        }
        return Req.apiList(Json.list(Json.map("list_rute", Json.map("Indonesia", regions, "Destinasi Populer", popular))));
    }

    /** GET mp2/stations: {group: [{city_code, city_name}]}; the app stores the whole map. */
    private Object stations() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("rc", "00");
        m.putAll(Catalog.stations());
        return m;
    }

    /** GET {id, grupubp: pulsa|game|topup} -> data{provider: {provider, image, products[]}} (a map). */
    private Object ubp(Req r) {
        Map<String, Object> data = Catalog.ubp(r.str("grupubp"), r.baseUrl());
        if (data.isEmpty()) return Req.api("14", "Produk " + r.str("grupubp") + " tidak tersedia");
        return Json.map("rc", "00", "data", data, "total", String.valueOf(data.size()));
    }

    /** GET {id, pin} -> data[0]{segment: [{idkategori, kategori, list_produk[{idproduk, namaproduk, type}]}]}. */
    private Object autodebitProducts(Req r) {
        Accounts.Account a = r.apiAccount("id");
        if (!r.str("pin").isEmpty() && !r.accounts().pinOk(a, r.str("pin"))) return Req.api("55", "PIN yang Anda masukkan salah");
        Map<String, Object> segments = new LinkedHashMap<>();
        segments.put("TAGIHAN", Json.list(
                adCategory("1", "Listrik PLN", "PLNPASC", "PLNPRA"),
                adCategory("2", "Air PDAM", "PDAMKBMG", "PDAMBGR", "PDAMDKI"),
                adCategory("3", "Telepon & Internet", "TELEPON", "SPEEDY"),
                adCategory("4", "BPJS & Asuransi", "ASRBPJSKS")));
        segments.put("PULSA", Json.list(
                adCategory("5", "Pulsa Telkomsel", "S10", "S25", "S50"),
                adCategory("6", "Pulsa Indosat", "I10", "I25")));
        return Req.apiList(Json.list(segments));
    }

    private static Map<String, Object> adCategory(String id, String name, String... codes) {
        List<Object> products = new ArrayList<>();
        for (String c : codes) {
            Catalog.Product p = Catalog.product(c);
            products.add(Json.map("idproduk", c, "namaproduk", p == null ? c : p.name, "type", "non-recurring,monthly"));
        }
        return Json.map("idkategori", id, "kategori", name, "list_produk", products);
    }

    // ------------------------------------------------------------------ API: shop strip, promos

    /**
     * GET {tag[, limit]} -> data[]{id, view_type, nama, keterangan}: "belanja" (home strip) gives the
     * product tags, a book tag the book tag, a seminar tag none, any other tag all of them.
     */
    private Object shopTags(Req r) {
        String tag = r.str("tag").toLowerCase(Locale.US);
        List<Object> l = new ArrayList<>();
        for (String[] t : Catalog.SHOP_TAGS) {
            boolean keep = tag.equals("belanja") ? t[1].equals("product")
                    : tag.contains("buku") || tag.contains("book") ? t[0].equals("13")
                    : !tag.contains("seminar");
            if (keep) l.add(Json.map("id", t[0], "view_type", t[1], "nama", t[2], "keterangan", t[3]));
        }
        return Req.apiList(Req.page(l, 0, r.num("limit", l.size())));
    }

    /**
     * GET {tipe, limit, offset, q, sort} -> data[] of shop items in that tag; q holds
     * "groupId-eq-X", "addedFeePrice-gt-N", "addedFeePrice-lt-N", "productName-eq-text" filters.
     */
    private Object shopProducts(Req r) {
        String tipe = r.str("tipe");
        List<Object> l = new ArrayList<>();
        for (String[] s : Catalog.SHOP_ITEMS) {
            boolean inTag = tipe.isEmpty() || ("," + s[6] + ",").contains("," + tipe + ",") || s[4].equals(tipe)
                    || r.str("q").contains("groupId-eq-" + s[4]);
            if (inTag && matches(s, r.str("q"))) l.add(Catalog.shopItem(s, r.baseUrl()));
        }
        Map<String, Object> m = Req.apiList(Req.page(l, r.num("offset", 0), r.num("limit", 20)));
        m.put("total", String.valueOf(l.size()));
        return m;
    }

    private static boolean matches(String[] s, String q) {
        for (String f : q.split(",")) {
            String[] p = f.split("-", 3);
            if (p.length < 3) continue;
            long price = Long.parseLong(s[8]);
            if (p[0].equals("groupId") && p[1].equals("eq") && !p[2].equals(s[4])) return false;
            if (p[0].equals("addedFeePrice") && p[1].equals("gt") && !(price > Long.parseLong(p[2]))) return false;
            if (p[0].equals("addedFeePrice") && p[1].equals("lt") && !(price < Long.parseLong(p[2]))) return false;
            if (p[0].toLowerCase(Locale.US).contains("productname") && !s[2].toLowerCase(Locale.US).contains(p[2].toLowerCase(Locale.US))) return false;
        }
        return true;
    }

    private Object shopSuppliers(Req r) {
        List<Object> l = new ArrayList<>();
        for (String[] s : Catalog.SUPPLIERS) {
            int count = 0;
            for (String[] i : Catalog.SHOP_ITEMS) if (i[4].equals(s[0])) count++;
            l.add(Json.map("groupId", s[0], "groupName", s[1], "memberName", s[2], "productCount", String.valueOf(count),
                    "imageLogo", r.baseUrl() + "/web/img/toko_" + s[0] + ".png",
                    "imageBanner", r.baseUrl() + "/web/img/toko_banner_" + s[0] + ".png", "tipe", r.str("tipe")));
        }
        Map<String, Object> m = Req.apiList(Req.page(l, r.num("offset", 0), r.num("limit", 20)));
        m.put("total", String.valueOf(l.size()));
        return m;
    }

    /** GET {type: p_code | p_iklanbannerm, outletid} -> data[] promos (+ afiliasi[] the agent's referral code). */
    private Object contents(Req r) {
        String type = r.str("type");
        List<Object> data = "p_code".equals(type) ? Catalog.promos()
                : "p_iklanbannerm".equals(type) ? Catalog.banners() : new ArrayList<Object>();
        Map<String, Object> m = Req.apiList(data);
        Accounts.Account a = r.accounts().find(r.str("outletid"));
        m.put("afiliasi", a == null ? Json.list() : Json.list(Accounts.affiliateCode(a)));
        return m;
    }

    // ------------------------------------------------------------------ blog (host 99)

    /** WordPress-style: /blog (post list), /blog/posts/<id> (content), /blog/media?parent=<id> (image sizes). */
    private Object blog(Req r) {
        String u = r.baseUrl();
        String[] seg = r.path.split("/");
        if (seg.length >= 2 && seg[0].equals("posts")) {
            for (int i = 0; i < Catalog.POSTS.length; i++) {
                if (Catalog.POSTS[i][0].equals(seg[1])) return post(Catalog.POSTS[i], i, u);
            }
            return StandInServer.Reply.json(404, Json.map("code", "rest_post_invalid_id", "message", "Artikel tidak ditemukan"));
        }
        if (r.path.equals("media")) {
            String parent = r.str("parent");
            Map<String, Object> sizes = Json.map(
                    "thumbnail", Json.map("source_url", u + "/web/img/blog_" + parent + "_thumb.png"),
                    "medium_large", Json.map("source_url", u + "/web/img/blog_" + parent + ".png"));
            return Json.list(Json.map("id", "9" + parent, "post", parent, "media_details", Json.map("sizes", sizes)));
        }
        List<Object> posts = new ArrayList<>();
        for (int i = 0; i < Catalog.POSTS.length; i++) posts.add(post(Catalog.POSTS[i], i, u));
        return posts;
    }

    private static Map<String, Object> post(String[] p, int index, String u) {
        return Json.map("id", p[0],
                "date", Accounts.format(Catalog.daysFromNow(-2 * (index + 1)), "yyyy-MM-dd HH:mm"),
                "link", u + "/web/blog/" + p[0],
                "title", Json.map("rendered", p[1]),
                "excerpt", Json.map("rendered", "<p>" + p[2] + "</p>"),
                "content", Json.map("rendered", p[3]),
                "_links", Json.map(
                        "self", Json.list(Json.map("href", u + "/blog/posts/" + p[0])),
                        "wp:attachment", Json.list(Json.map("href", u + "/blog/media?parent=" + p[0]))));
    }
}
