package com.bm.sc.bebasbayar.ui.activity.education;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.bm.sc.bebasbayar.AppHost;
import com.bm.sc.bebasbayar.R;

import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import standin.Json;

import static org.robolectric.Shadows.shadowOf;

/**
 * The user's part in the shopping tests: finds what the screen and its open dialogs show, taps it
 * by its text or id, and picks entries of the home and side menus.
 */
final class ShopHost {

    private ShopHost() {
    }

    /** The windows a user sees: the activity's open dialogs (newest first), then the activity. */
    private static List<View> windows(Activity activity) {
        List<View> roots = new ArrayList<>();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog d = dialogs.get(i);
            Context c = d.getContext();
            while (c instanceof ContextWrapper && c != activity) c = ((ContextWrapper) c).getBaseContext();
            if (d.isShowing() && c == activity) roots.add(d.getWindow().getDecorView());
        }
        roots.add(activity.getWindow().getDecorView());
        return roots;
    }

    /** A shown text view holding this text (equal to it, or containing it; fields only then). */
    private static TextView find(View view, String text, boolean exact) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && (!exact || !(view instanceof EditText))) {
            String shown = ((TextView) view).getText().toString().trim();
            if (exact ? shown.equals(text) : shown.contains(text)) return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView t = find(((ViewGroup) view).getChildAt(i), text, exact);
            if (t != null) return t;
        }
        return null;
    }

    private static TextView findShown(Activity activity, String text, boolean exact) {
        for (View root : windows(activity)) {
            TextView t = find(root, text, exact);
            if (t != null) return t;
        }
        return null;
    }

    /** Waits until the screen shows a text containing this one. */
    static void waitText(Activity activity, String text) {
        try {
            AppHost.waitFor("text \"" + text + "\"", () -> findShown(activity, text, false) != null);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + " on a screen showing:\n" + screen(activity)
                    + "\nafter the calls " + AppHost.server().seen(), e);
        }
    }

    /** All the text the screen shows. */
    static String screen(Activity activity) {
        StringBuilder b = new StringBuilder();
        for (View root : windows(activity)) b.append(AppHost.visibleText(root));
        return b.toString();
    }

    /** Waits for a shown text equal to this one, and taps the view holding it that takes taps. */
    static void tapText(Activity activity, String text) {
        TextView[] found = new TextView[1];
        AppHost.waitFor("text \"" + text + "\" to tap", () -> (found[0] = findShown(activity, text, true)) != null);
        tapHolder(found[0]);
    }

    private static void tapHolder(View shown) {
        View v = shown;
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            v = (View) v.getParent();
        }
        (v.hasOnClickListeners() ? v : shown).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the screen shows a view with this id, and taps it. */
    static void tap(Activity activity, int id) {
        ShopHost.<View>waitView(activity, id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Taps a view until the text it opens shows, as a user taps again a button whose sheet is
     * still being built (the product list builds its sort sheet in the background).
     */
    static void tapUntil(Activity activity, int id, String text) {
        AppHost.waitFor("text \"" + text + "\" after tapping", () -> {
            View v = view(activity, id);
            if (v != null) v.performClick();
            return findShown(activity, text, true) != null;
        });
    }

    /** Waits until the screen shows a view with this id, and returns it. */
    static <T extends View> T waitView(Activity activity, int id) {
        AppHost.waitFor("view " + activity.getResources().getResourceEntryName(id), () -> view(activity, id) != null);
        return view(activity, id);
    }

    /** The shown view with this id (null when none). */
    @SuppressWarnings("unchecked")
    static <T extends View> T view(Activity activity, int id) {
        for (View root : windows(activity)) {
            View v = root.findViewById(id);
            if (v != null && v.isShown()) return (T) v;
        }
        return null;
    }

    /** From the home screen: the last tile of the menu grid ("Lainnya"), then an entry of the grid it opens. */
    static void homeMenu(Activity home, String entry) {
        tapText(home, "Lainnya");
        View grid = waitView(home, R.id.component_recycler_view);
        TextView[] found = new TextView[1];
        AppHost.waitFor("menu " + entry, () -> (found[0] = find(grid, entry, true)) != null);
        tapHolder(found[0]);
    }

    /** Taps an entry of a group of the side menu: the row the drawer's adapter makes for it. */
    static void menu(Activity activity, String entry) {
        ExpandableListView list = (ExpandableListView) ((ViewGroup) activity.findViewById(R.id.bb_drawer_wrapper)).getChildAt(0);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 1; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                View row = adapter.getChildView(g, c, false, null, list);
                if (((TextView) row.findViewById(R.id.drawer_list_item)).getText().toString().equals(entry)) {
                    row.findViewById(R.id.drawer_list_item_root).performClick();
                    shadowOf(Looper.getMainLooper()).idle();
                    return;
                }
            }
        }
        throw new AssertionError("no menu entry " + entry);
    }

    /** Taps the n-th card of a section of the shop home (a tag's row, found by its name). */
    static void tapCard(Activity shop, String section, int n) {
        waitText(shop, section);
        View row = findShown(shop, section, true);
        while (row.findViewById(R.id.cst_recycler) == null) row = (View) row.getParent();
        ((ViewGroup) row.findViewById(R.id.cst_recycler)).getChildAt(n).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The product names the list screen shows, in order. */
    static List<String> productNames(Activity list) {
        RecyclerView rv = waitView(list, R.id.fsup_recycler_container);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView name = rv.getChildAt(i).findViewById(R.id.cs_product_name);
            if (name != null) names.add(name.getText().toString());
        }
        return names;
    }

    /**
     * On the purchase screen: once the addresses are loaded, delivers to an address in Senayan
     * (Kebayoran Baru, Jakarta Selatan; the province and city come from the agent's profile):
     * added on the screen when there is no address, else picked from the address list (added
     * there first when none is in Senayan).
     */
    static void deliverToSenayan(Activity buy) {
        AppHost.waitFor("the addresses", () -> view(buy, R.id.edit_address) != null || view(buy, R.id.layout_add_address) != null);
        if (view(buy, R.id.layout_add_address) != null) {
            tap(buy, R.id.layout_add_address);
            fillSenayan(buy);
            return;
        }
        tap(buy, R.id.edit_address);
        if (find(waitView(buy, R.id.rv_address), "Senayan", false) == null) {
            tap(buy, R.id.add_address);
            fillSenayan(buy);
        }
        waitText(buy, "Senayan");
        tapHolder(find(waitView(buy, R.id.rv_address), "Senayan", false));
    }

    private static void fillSenayan(Activity buy) {
        tap(buy, R.id.input_district);
        tapText(buy, "Kebayoran Baru");
        tap(buy, R.id.input_subdistrict);
        tapText(buy, "Senayan");
        tap(buy, R.id.input_kodepos);
        tapText(buy, "12190");
        tap(buy, R.id.btn_process_payment);
    }

    /**
     * An earlier purchase of the demo agent (as another of its devices makes it): the order and
     * payment calls of the purchase screen, sent to the payment host, for one item of a book that
     * ships free to Jakarta Selatan. Returns the order's reference.
     */
    static String paidBook(String productId, long price) {
        Map<String, Object> order = post("spi/inputtransactionpin", Json.map("cms", "BBMAXIPAY",
                "spi_buyer_id", "BB0001", "spi_quantity", 1, "spi_amount", price, "spi_token", "TK" + productId,
                "spi_billingPhone", "081200000001", "spi_billingName", "Demo Agen",
                "spi_billingAddress", "Jl. Merdeka No. 1, Senayan, Kebayoran Baru, Kota Jakarta Selatan, DKI Jakarta, Kodepos 12190",
                "spi_billingCity", 3171, "spi_billingPostalCode", "12190", "spi_expedition_code", "jne",
                "spi_expedition_name", "Layanan Reguler", "spi_expedition_price", 0, "spi_expedition_type", "REG",
                "spi_item", Json.list(Json.map("product_id", productId, "qty", 1, "unitPrice", price))));
        Map<String, Object> paid = post("spi/paymenttransactionpin", Json.map("payment_code", "123456",
                "order_reff", order.get("order_reff"), "spi_merchant_transaction_reff", order.get("merchant_transaction_reff")));
        if (!"00".equals(paid.get("rc"))) throw new AssertionError("purchase refused: " + order + " " + paid);
        return (String) paid.get("reff");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> post(String path, Map<String, Object> body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(AppHost.server().url() + "/" + path).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(Json.write(body).getBytes("UTF-8"));
            return (Map<String, Object>) Json.parse(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
