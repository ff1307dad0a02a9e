package com.bm.sc.bebasbayar.ui.activity.education;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.bm.sc.bebasbayar.AppHost;
import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.service.BBFirebaseListenerService;
import com.bm.sc.bebasbayar.ui.activity.HomeActivitySC;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The product list of a supplier (tapped on the shop home), sorted by price, also when a collection runs as
 * the screens' build tasks start; and the list of a tag opened from a push that points at the shop.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class ProductListTest {

    @Test
    public void supplierListSortedByPrice() {
        HomeActivitySC home = AppHost.login("BB0001", "123456");
        // A garbage collection as each task starts: the screens' build tasks hold their callbacks only weakly.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            System.gc();
            AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
        });
        ShopHost.homeMenu(home, "Belanja");
        BelanjaActivity shop = AppHost.follow(BelanjaActivity.class);
        ShopHost.tapCard(shop, "Toko Pilihan", 0);
        BelanjaProductListActivity list = AppHost.follow(BelanjaProductListActivity.class);
        ShopHost.waitText(list, "Kopi Bubuk 250 g");
        assertEquals(Arrays.asList("Beras Premium 5 kg", "Minyak Goreng 2 Liter", "Gula Pasir 1 kg", "Kopi Bubuk 250 g"),
                ShopHost.productNames(list));

        ShopHost.tapUntil(list, R.id.layout_sort, "Urutkan harga");
        ShopHost.tapText(list, "Urutkan harga");
        assertEquals(Arrays.asList("Gula Pasir 1 kg", "Kopi Bubuk 250 g", "Minyak Goreng 2 Liter", "Beras Premium 5 kg"),
                ShopHost.productNames(list));
    }

    /** A push to "/belanja/11" opens the shop with the command "belanja/11": the list of tag 11. */
    @Test
    public void pushToAShopTagOpensItsList() {
        AppHost.login("BB0001", "123456");
        RemoteMessage push = new RemoteMessage.Builder("agent").addData("display", "page").addData("next", "/belanja/11")
                .addData("title", "Produk Terlaris").addData("message", "Belanja kebutuhan warung").addData("mid", "77").build();
        Robolectric.setupService(BBFirebaseListenerService.class).onMessageReceived(push);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        AppHost.launch(BelanjaActivity.class, open);
        BelanjaProductListActivity list = AppHost.follow(BelanjaProductListActivity.class);
        ShopHost.waitText(list, "Buku Pintar Usaha Warung");
        List<String> names = ShopHost.productNames(list);
        assertEquals(5, names.size());
        assertEquals("Produk Terlaris", ((android.widget.TextView) list.findViewById(R.id.shop_title)).getText().toString());
    }
}
