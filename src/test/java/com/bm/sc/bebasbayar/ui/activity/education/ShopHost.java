package com.bm.sc.bebasbayar.ui.activity.education;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.bm.sc.bebasbayar.AppHost;
import com.bm.sc.bebasbayar.R;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The user's part in the shopping tests: taps what the screen (or its open dialog) shows by its
 * text, picks entries of the side menu, and waits for text to appear.
 */
final class ShopHost {

    private ShopHost() {
    }

    /** The windows a user sees: the open dialogs (newest first), then the activity. */
    private static List<View> windows(Activity activity) {
        List<View> roots = new ArrayList<>();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog d = dialogs.get(i);
            if (d.isShowing() && d.getWindow() != null && ownedBy(d, activity)) roots.add(d.getWindow().getDecorView());
        }
        roots.add(activity.getWindow().getDecorView());
        return roots;
    }

    private static boolean ownedBy(Dialog dialog, Activity activity) {
        android.content.Context c = dialog.getContext();
        while (c instanceof android.content.ContextWrapper) {
            if (c == activity) return true;
            c = ((android.content.ContextWrapper) c).getBaseContext();
        }
        return false;
    }

    private static TextView find(View view, String text, boolean exact) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && (!exact || !(view instanceof EditText))) {
            String shown = ((TextView) view).getText().toString().trim();
            if (exact ? shown.equals(text) : shown.contains(text)) return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = find(g.getChildAt(i), text, exact);
                if (t != null) return t;
            }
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

    /** Waits until a window of the activity shows a text containing this one. */
    static void waitText(final Activity activity, final String text) {
        try {
            AppHost.waitFor("text \"" + text + "\"", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return findShown(activity, text, false) != null;
                }
            });
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + " on a screen showing:\n" + screen(activity)
                    + "\nafter the calls " + AppHost.server().seen(), e);
        }
    }

    /** All the text the activity's windows show. */
    static String screen(Activity activity) {
        StringBuilder b = new StringBuilder();
        for (View root : windows(activity)) b.append(AppHost.visibleText(root));
        return b.toString();
    }

    /** Waits for a shown text equal to this one, and taps it (or the nearest view holding it that takes taps). */
    static void tapText(final Activity activity, final String text) {
        final TextView[] found = new TextView[1];
        AppHost.waitFor("text \"" + text + "\" to tap", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                found[0] = findShown(activity, text, true);
                return found[0] != null;
            }
        });
        tapHolder(found[0]);
    }

    /** Like tapText, within one part of the screen. */
    static void tapTextIn(final View root, final String text) {
        final TextView[] found = new TextView[1];
        AppHost.waitFor("text \"" + text + "\" to tap", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                found[0] = find(root, text, true);
                return found[0] != null;
            }
        });
        tapHolder(found[0]);
    }

    private static void tapHolder(View shown) {
        View v = shown;
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            if (v.getParent() instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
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

    /**
     * On the purchase screen: once the addresses are loaded, delivers to an address in Senayan
     * (Kebayoran Baru, Jakarta Selatan; the province and city come from the agent's profile):
     * added on the screen when there is no address, else picked from the address list (added
     * there first when none is in Senayan).
     */
    static void deliverToSenayan(final Activity buy) {
        AppHost.waitFor("the addresses", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return view(buy, R.id.edit_address) != null || view(buy, R.id.layout_add_address) != null;
            }
        });
        if (view(buy, R.id.layout_add_address) != null) {
            tap(buy, R.id.layout_add_address);
            fillSenayan(buy);
            return;
        }
        tap(buy, R.id.edit_address);
        View list = waitView(buy, R.id.rv_address);
        if (find(list, "Senayan", false) == null) {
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

    /** Taps the n-th card of a section of the shop home (a tag's row, found by its name). */
    static void tapCard(Activity shop, String section, int n) {
        waitText(shop, section);
        View row = findShown(shop, section, true);
        while (row.findViewById(R.id.cst_recycler) == null) row = (View) row.getParent();
        ((ViewGroup) row.findViewById(R.id.cst_recycler)).getChildAt(n).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * An earlier purchase of the demo agent (as another of its devices makes it): the order and
     * payment calls of the purchase screen, sent to the payment host, for one item of a book that
     * ships free to Jakarta Selatan. Returns the order's reference.
     */
    static String paidBook(String productId, long price) {
        Map<String, Object> order = post("spi/inputtransactionpin", standin.Json.map("cms", "BBMAXIPAY",
                "spi_buyer_id", "BB0001", "spi_quantity", 1, "spi_amount", price, "spi_token", "TK" + productId,
                "spi_billingPhone", "081200000001", "spi_billingName", "Demo Agen",
                "spi_billingAddress", "Jl. Merdeka No. 1, Senayan, Kebayoran Baru, Kota Jakarta Selatan, DKI Jakarta, Kodepos 12190",
                "spi_billingCity", 3171, "spi_billingPostalCode", "12190", "spi_expedition_code", "jne",
                "spi_expedition_name", "Layanan Reguler", "spi_expedition_price", 0, "spi_expedition_type", "REG",
                "spi_item", standin.Json.list(standin.Json.map("product_id", productId, "qty", 1, "unitPrice", price)),
                "spi_merchant_discount", 0, "spi_merchant_discount_reff", ""));
        Map<String, Object> paid = post("spi/paymenttransactionpin", standin.Json.map("payment_code", "123456",
                "order_reff", order.get("order_reff"), "spi_merchant_transaction_reff", order.get("merchant_transaction_reff")));
        if (!"00".equals(paid.get("rc"))) throw new AssertionError("purchase refused: " + order + " " + paid);
        return (String) paid.get("reff");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> post(String path, Map<String, Object> body) {
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(AppHost.server().url() + "/" + path).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(standin.Json.write(body).getBytes("UTF-8"));
            java.util.Scanner in = new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
            return (Map<String, Object>) standin.Json.parse(in.next());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The product names the list screen shows, in order. */
    static List<String> productNames(Activity list) {
        android.support.v7.widget.RecyclerView rv = waitView(list, R.id.fsup_recycler_container);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView name = rv.getChildAt(i).findViewById(R.id.cs_product_name);
            if (name != null) names.add(name.getText().toString());
        }
        return names;
    }

    /** From the home screen: the last tile of the menu grid ("Lainnya"), then an entry of the grid it opens. */
    static void homeMenu(Activity home, String entry) {
        tapText(home, "Lainnya");
        tapTextIn(waitView(home, R.id.component_recycler_view), entry);
    }

    /** Waits until a window shows a view with this id, and taps it. */
    static void tap(Activity activity, int id) {
        ShopHost.<View>waitView(activity, id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Taps a view until the text it opens shows, as a user taps again a button whose sheet is
     * still being built (the product list builds its sort sheet in the background).
     */
    static void tapUntil(final Activity activity, final int id, final String text) {
        AppHost.waitFor("text \"" + text + "\" after tapping", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View v = view(activity, id);
                if (v != null) v.performClick();
                return findShown(activity, text, true) != null;
            }
        });
    }

    /** Waits until a window shows a view with this id, and returns it. */
    @SuppressWarnings("unchecked")
    static <T extends View> T waitView(final Activity activity, final int id) {
        final View[] found = new View[1];
        AppHost.waitFor("view " + activity.getResources().getResourceEntryName(id), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (View root : windows(activity)) {
                    View v = root.findViewById(id);
                    if (v != null && v.isShown()) {
                        found[0] = v;
                        return true;
                    }
                }
                return false;
            }
        });
        return (T) found[0];
    }

    /** The shown view with this id in the activity's windows (null when none). */
    @SuppressWarnings("unchecked")
    static <T extends View> T view(Activity activity, int id) {
        for (View root : windows(activity)) {
            View v = root.findViewById(id);
            if (v != null && v.isShown()) return (T) v;
        }
        return null;
    }

    /**
     * Taps an entry of the side menu: the row the drawer's adapter makes for it (a group without
     * entries, or an entry of a group).
     */
    static void menu(Activity activity, String entry) {
        ExpandableListView list = (ExpandableListView) ((ViewGroup) activity.findViewById(R.id.bb_drawer_wrapper)).getChildAt(0);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        StringBuilder seen = new StringBuilder();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            View row = adapter.getGroupView(g, true, null, list);
            if (row.findViewById(R.id.drawer_list_group) == null) continue;
            seen.append(((TextView) row.findViewById(R.id.drawer_list_group)).getText()).append(" | ");
            if (tapRow(row, R.id.drawer_list_group, R.id.drawer_list_group_root, entry)) return;
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                row = adapter.getChildView(g, c, false, null, list);
                if (tapRow(row, R.id.drawer_list_item, R.id.drawer_list_item_root, entry)) return;
            }
        }
        throw new AssertionError("no menu entry " + entry + " in " + seen);
    }

    private static boolean tapRow(View row, int titleId, int rootId, String entry) {
        TextView title = row.findViewById(titleId);
        if (title == null || !title.getText().toString().equals(entry)) return false;
        row.findViewById(rootId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }
}
