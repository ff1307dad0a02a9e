// Stand-in for the MaterialShowcaseView library (uk.co.deanwild, not served here): shows its showcases
// one after another, reports each dismissal, and remembers in SharedPreferences that a sequence id
// has been shown to the end.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class MaterialShowcaseSequence implements MaterialShowcaseView.DismissListener {

    public interface OnSequenceItemDismissedListener {
        void onDismiss(MaterialShowcaseView itemView, int position);
    }

    private static final String PREFS = "uk.co.deanwild.materialshowcaseview.standin";

    private final Activity activity;
    private final String sequenceId;
    private final List<MaterialShowcaseView> items = new ArrayList<>();
    private OnSequenceItemDismissedListener dismissedListener;
    private int current = -1;

    public MaterialShowcaseSequence(Activity activity, String sequenceId) {
        this.activity = activity;
        this.sequenceId = sequenceId;
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean hasFired() {
        return sequenceId != null && prefs().getBoolean("fired:" + sequenceId, false);
    }

    public MaterialShowcaseSequence addSequenceItem(MaterialShowcaseView item) {
        items.add(item);
        return this;
    }

    public void setOnItemDismissedListener(OnSequenceItemDismissedListener listener) {
        dismissedListener = listener;
    }

    /**
     * Does nothing once the sequence id has fired.
     */
    public void start() {
        if (hasFired() || current >= 0) return;
        showNext();
    }

    private void showNext() {
        current++;
        if (current < items.size()) {
            MaterialShowcaseView item = items.get(current);
            item.setDismissListener(this);
            item.show(activity);
        } else if (sequenceId != null) {
            // Only completion is stored here. The library also saves the position after each
            // dismissal, so a restarted sequence resumes from there; an unfinished sequence in
            // this stub starts again from its first item.
            prefs().edit().putBoolean("fired:" + sequenceId, true).apply();
        }
    }

    @Override
    public void onShowcaseDismissed(MaterialShowcaseView view) {
        int position = items.indexOf(view);
        if (dismissedListener != null) dismissedListener.onDismiss(view, position);
        showNext();
    }
}
