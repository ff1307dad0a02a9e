// Stand-in for the flexible-adapter-ui library (eu.davidea, not served here): shows a view while its
// FlexibleAdapter is empty and fades it out otherwise.
package eu.davidea.flexibleadapter.helpers;

import android.view.View;

import eu.davidea.flexibleadapter.FlexibleAdapter;

public class EmptyViewHelper implements FlexibleAdapter.OnUpdateListener {

    private final View emptyDataView;

    public static EmptyViewHelper create(FlexibleAdapter adapter, View emptyDataView) {
        return new EmptyViewHelper(adapter, emptyDataView);
    }

    /**
     * Registers with the adapter, which reports its current size at once.
     */
    public EmptyViewHelper(FlexibleAdapter adapter, View emptyDataView) {
        this.emptyDataView = emptyDataView;
        adapter.addListener(this);
    }

    @Override
    public void onUpdateEmptyView(int size) {
        if (emptyDataView == null) return;
        if (size > 0) {
            emptyDataView.setAlpha(0f);
        } else {
            emptyDataView.setVisibility(View.VISIBLE);
            emptyDataView.setAlpha(1f);
        }
    }
}
