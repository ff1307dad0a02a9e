package standin;

/*
 * Stand-in server part: the news list dialog (ListBeritaFragment).
 *
 *   GET api/merchants/broadcastnews  {id_outlet, limit, offset} -> data[{description (title), url_image,
 *                                    message (HTML with & < > sent as &amp; &lt; &gt;, as the app
 *                                    decodes), published, url_link}], newest first; images and
 *                                    links are served by /web
 */

import java.util.ArrayList;
import java.util.List;

final class News implements StandInServer.Handler {

    /** News broadcast to the agents: id, title, content (HTML), days ago. */
    static final String[][] NEWS = {
            {"81", "Promo Bayar PLN & PDAM", "<p>Bayar tagihan PLN & PDAM sebelum tanggal 20, dapatkan cashback <b>Rp 1.000</b>.</p>", "1"},
            {"82", "Harga Pulsa Baru", "<p>Harga pulsa semua operator turun mulai minggu ini.</p>", "3"},
    };

    static void register(StandInServer s) {
        s.route("api/merchants/broadcastnews", new News());
    }

    @Override
    public Object handle(Req r) {
        r.apiAccount("id_outlet");
        String u = r.baseUrl();
        List<Object> l = new ArrayList<>();
        for (String[] n : NEWS) {
            l.add(Json.map("description", n[1], "url_image", u + "/web/img/berita_" + n[0] + ".png",
                    "message", n[2].replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"),
                    "published", Accounts.format(Catalog.daysFromNow(-Integer.parseInt(n[3])), "yyyy-MM-dd HH:mm:ss"),
                    "url_link", u + "/web/berita/" + n[0]));
        }
        return Req.apiList(Req.page(l, r.num("offset", 0), r.num("limit", NEWS.length)));
    }
}
