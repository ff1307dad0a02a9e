/*
 * Checks that the set-favourite menu item on the BPJS screen switches its title to the remove text
 * and stores exactly one session entry for this screen. It then checks that a freshly launched
 * home screen lists the BPJS entry under Favorit in the side menu, and that tapping it opens the
 * BPJS screen again.
 */
package com.bm.sc.bebasbayar.ui.activity.ubp.bpjstk;

import android.support.v4.view.GravityCompat;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.bm.sc.bebasbayar.AppHost;
import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.setting.session.AppSession;
import com.bm.sc.bebasbayar.ui.activity.HomeActivitySC;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A screen marked as favourite is listed under "Favorit" in the side menu and opens from there. */
@RunWith(RobolectricTestRunner.class)
public class FavoritTest {

    @Test
    public void markedScreenOpensFromFavourites() {
        BPJSTKActivity screen = BpjsHost.open();
        assertTrue(shadowOf(screen).clickMenuItem(R.id.menu_item_set_favorit));
        MenuItem item = screen.getMenuItem(R.id.menu_item_set_favorit);
        assertTrue(item.isVisible());
        assertEquals("Hapus dari Favorit", item.getTitle().toString());
        // The key is the stored merchant id, a colon and the package name. Counting the session
        // entries under that prefix, the single tap must have stored exactly one.
        String key = new AppSession(screen).retrieve("prop:app:merchantid") + ":" + screen.getPackageName();
        assertEquals(1, new AppSession(screen).retrieveByPrefix(key).size());

        // back on the home screen: side menu, "Favorit", the BPJS entry
        HomeActivitySC home = AppHost.launch(HomeActivitySC.class, null);
        AppHost.sideMenu(home, home.getString(R.string.app_favorit), null);
        AppHost.tapText(BpjsHost.fragment(home, home.getString(R.string.app_favorit)), home.getString(R.string.app_bpjs));
        AppHost.follow(BPJSTKActivity.class);
    }

}
