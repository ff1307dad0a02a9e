/*
 * Shows a search bar with a scan button and a cart icon, and reports what the user does in it to a
 * listener supplied by the host. Typing is debounced: each change cancels the pending Timer and
 * schedules a task that, 500 ms later, moves to the UI thread, shows the loading indicator,
 * switches the search icon between search and close, and passes the trimmed text to
 * onSearchFieldSearch. Editor actions send the text to searchAction, and focus changes and taps on
 * the field go to onSearchFieldFocus. The cart and scan icons open other activities. The host can
 * then call loadingVisibility and updateSearch, which rely on onViewCreated having already run.
 */
package com.bm.sc.bebasbayar.ui.fragment.belanja;

import android.annotation.SuppressLint;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.helper.CartHelper;
import com.bm.sc.bebasbayar.setting.session.AppSession;
import com.bm.sc.bebasbayar.ui.activity.ScanQRSSNActivity;
import com.bm.sc.bebasbayar.ui.activity.education.BelanjaCartActivity;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The listener is supplied only through the listener constructor and is absent when the system
 * re-creates the fragment, so every call into it below is guarded against null.
 */
@SuppressLint("ValidFragment")
public class FragmentSearchLayout extends Fragment implements View.OnClickListener {
    /**
     * The views are looked up in onViewCreated and stay null until then, so loadingVisibility,
     * updateSearch and the getters must not be used before the view exists.
     */
    private EditText search_field;
    private AVLoadingIndicatorView search_loading;
    /**
     * Holds the current debounce task; cancelling the previous Timer drops any task of it that has
     * not yet run.
     */
    private Timer timer;
    private BelanjaSearchFieldListener listener;
    private ImageView search_icon, scan_icon;

    public FragmentSearchLayout() {
    }

    @SuppressLint("ValidFragment")
    public FragmentSearchLayout(BelanjaSearchFieldListener listener) {
        this.listener = listener;
    }

    public interface BelanjaSearchFieldListener {
        void onSearchFieldFocus(boolean state, String search_key);

        void searchAction(String search_key);

        void onSearchFieldSearch(String search_key);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.component_layout_search, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        scan_icon = view.findViewById(R.id.scan_icon);
        search_icon = view.findViewById(R.id.search_icon);
        View cart_icon = view.findViewById(R.id.cart_icon);
        // The cart icon is an included layout whose inner ids are reused here; the inner image
        // also gets this click listener, so a tap on it reaches onClick under its own id.
        ImageView cart_icon_base = cart_icon.findViewById(R.id.mail_new_icon);
        cart_icon_base.setOnClickListener(this);
        cart_icon_base.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_shopping_cart_white_24dp));
        cart_icon_base.setColorFilter(ResourcesCompat.getColor(getActivity().getResources(), R.color.colorPrimary, null), PorterDuff.Mode.SRC_IN);

        // Clears whatever margins the included layout gives the counter container.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) cart_icon.findViewById(R.id.mail_new_counter_container).getLayoutParams();
        layoutParams.setMargins(0, 0, 0, 0);
        cart_icon.findViewById(R.id.mail_new_counter_container).setLayoutParams(layoutParams);

        TextView cart_text_base = cart_icon.findViewById(R.id.mail_new_counter);
        // getDimension returns pixels, so dividing by density gives a dp value, which is then
        // applied as sp; for example 20 px at density 2.0 becomes 10 sp.
        cart_text_base.setTextSize(TypedValue.COMPLEX_UNIT_SP, getActivity().getResources().getDimension(R.dimen.bb_text_size_tiny) / getActivity().getResources().getDisplayMetrics().density);

        // Fills the counter inside cart_icon for the merchant id stored in the app session.
        CartHelper.getCartCount(getActivity(), new AppSession(getActivity()).retrieve("prop:app:merchantid"), cart_icon);

        search_loading = view.findViewById(R.id.search_loading);
        search_field = view.findViewById(R.id.search_field);
        search_field.setOnClickListener(this);
        search_field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change first hides the indicator, and it shows again only when the delayed
                // task fires.
                search_loading.setVisibility(View.GONE);
                if (timer != null) {
                    timer.cancel();
                }
                // Debounce: run the search 500 ms after the last change
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The task runs on the Timer's own thread, so it touches views only
                        // through runOnUiThread; getActivity() is null once the fragment is
                        // detached, and the search is then dropped.
                        FragmentActivity activity = getActivity();
                        if (activity == null) {
                            return;
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                search_loading.setVisibility(View.VISIBLE);
                                // The text is read again here rather than taken from s, so the
                                // search uses whatever the field holds when the delay runs out.
                                String search = search_field.getText().toString().trim();
                                // The icon also acts as a clear button: close while there is text,
                                // search when the field is empty, matching the two branches for
                                // search_icon in onClick.
                                if (search.isEmpty()) {
                                    search_icon.setImageResource(R.drawable.ic_search_white_36dp);
                                } else {
                                    search_icon.setImageResource(R.drawable.ic_close_white_36dp);
                                }
                                if (listener != null) {
                                    listener.onSearchFieldSearch(search);
                                }
                            }
                        });
                    }
                }, 500);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        search_field.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Accepts the IME search action, IME_NULL, or any key-down event delivered with
                // the action; returning true consumes every editor action, including ones that
                // start no search.
                if (actionId == EditorInfo.IME_NULL
                        || actionId == EditorInfo.IME_ACTION_SEARCH
                        || (event != null && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    String search = search_field.getText().toString().trim();
                    if (listener != null) {
                        listener.searchAction(search);
                    }
                }
                return true;
            }
        });
        search_field.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (listener != null) listener.onSearchFieldFocus(hasFocus, search_field.getText().toString().trim());
            }
        });
        // setImeActionLabel keeps a single label and action id pair, so after the second call the
        // id in effect is IME_NULL.
        search_field.setImeActionLabel("Cari", KeyEvent.KEYCODE_ENTER);
        search_field.setImeActionLabel("Cari", EditorInfo.IME_NULL);
        // A non-empty "search" argument pre-fills the field; the TextWatcher is already attached,
        // so setText also schedules the delayed search.
        if (getArguments()!=null)
            if (!getArguments().getString("search", "").isEmpty())
                search_field.setText(getArguments().getString("search"));

        scan_icon.setOnClickListener(this);
        cart_icon.setOnClickListener(this);
        search_icon.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cart_icon:
            case R.id.mail_new_icon:
                Affinity.launch(getActivity(), BelanjaCartActivity.class);
                break;
            case R.id.scan_icon:
                Affinity.listen(getActivity(), ScanQRSSNActivity.class, 212);
                break;
            case R.id.search_icon:
                // With text present, the icon clears the field, and through the TextWatcher that
                // later reports an empty search and restores the search icon. With an empty field,
                // it sends an empty string to searchAction.
                String search = search_field.getText().toString().trim();
                if (!search.isEmpty()) {
                    search_field.setText("");
                } else {
                    if (listener != null) {
                        listener.searchAction(search);
                    }
                }
                break;
            case R.id.search_field:
                if (listener != null) {
                    listener.onSearchFieldFocus(true, search_field.getText().toString().trim());
                }
                break;
        }
    }

    /**
     * Lets the host hide the indicator once results arrive; the delayed task shows it, and nothing
     * else here hides it until the next text change.
     */
    public void loadingVisibility(int visibility) {
        search_loading.setVisibility(visibility);
    }

    /**
     * Clearing and then appending leaves the cursor at the end of the new text. Both edits fire
     * the TextWatcher, but the second cancels the first one's timer, so one delayed search runs,
     * for update_search.
     */
    public void updateSearch(String update_search) {
        search_field.setText("");
        search_field.append(update_search);
    }

    public View getSearchField() {
        return search_field;
    }

    public View getScanButton() {
        return scan_icon;
    }
}
