package com.bm.sc.bebasbayar.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.bm.sc.bebasbayar.BBApplication;
import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.ui.activity.info.HelpActivity;
import com.bm.sc.bebasbayar.ui.fragment.dialog.LiveChatFragment;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Base of the screens outside a session (start, login, register, lock) and of printing: the
 * content (getContentResource) under a toolbar (R.id.bb_toolbar) that shows the
 * getToolbarIconResource logo and the getMenuResource options menu. A layout that already holds a
 * view with id bb_toolbar keeps it as the toolbar.
 */
public abstract class SuperActivity extends AppCompatActivity {

    private Toolbar toolbar;

    protected abstract int getContentResource();

    /**
     * The toolbar logo; 0 for none.
     */
    protected abstract int getToolbarIconResource();

    /**
     * The options menu; 0 for none.
     */
    protected abstract int getMenuResource();

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View content = getLayoutInflater().inflate(getContentResource(), null, false);
        View ownToolbar = content.findViewById(R.id.bb_toolbar);
        if (ownToolbar instanceof Toolbar) {
            toolbar = (Toolbar) ownToolbar;
            setContentView(content);
        } else {
            toolbar = new Toolbar(new ContextThemeWrapper(this,
                    android.support.v7.appcompat.R.style.ThemeOverlay_AppCompat_Dark_ActionBar));
            toolbar.setId(R.id.bb_toolbar);
            toolbar.setPopupTheme(android.support.v7.appcompat.R.style.ThemeOverlay_AppCompat_Light);
            toolbar.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null));
            TypedValue tv = new TypedValue();
            if (getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.actionBarSize, tv, true)) {
                toolbar.setMinimumHeight(TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics()));
            }

            LinearLayout main = new LinearLayout(this);
            main.setOrientation(LinearLayout.VERTICAL);
            main.addView(toolbar, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            main.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            setContentView(main);
        }

        setSupportActionBar(toolbar);
        if (getToolbarIconResource() != 0) {
            toolbar.setLogo(getToolbarIconResource());
        }
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * Waiting for another app's result (camera, gallery, sign-in, scanner) does not lock the app.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        ((BBApplication) getApplication()).setResultPending(requestCode >= 0);
        super.startActivityForResult(intent, requestCode, options);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (getMenuResource() != 0) {
            getMenuInflater().inflate(getMenuResource(), menu);
            // Items that need a session have nothing to do on these screens.
            int[] sessionItems = {R.id.menu_item_new_mail, R.id.menu_qr_code, R.id.menu_item_set_favorit,
                    R.id.menu_refresh, R.id.menu_item_cart};
            for (int id : sessionItems) {
                MenuItem item = menu.findItem(id);
                if (item != null) item.setVisible(false);
            }
        }
        return true;
    }

    /**
     * Up goes back; live chat and help work as on the logged-in screens. Other items are left to
     * the subclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.menu_item_live_chat) {
            new LiveChatFragment().show(getSupportFragmentManager(), getString(R.string.app_name));
            return true;
        } else if (id == R.id.menu_item_help) {
            Affinity.launch(this, HelpActivity.class);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void hideKeyboard() {
        View view = getCurrentFocus();
        if (view == null) view = getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
