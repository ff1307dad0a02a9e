/*
 * Shows a history of BookHistoryEntity records in four tabs, each a BookHistoryFragment for one
 * status code. onCreate fills the start and end date fields with a range from 365 days ago to
 * today, then attaches MainPagerAdapter to the pager and the tab strip to the pager. Each fragment
 * takes its date bounds from those fields when the adapter creates it, so the fields have to be
 * filled before the adapter is set.
 */
package com.bm.sc.bebasbayar.ui.activity.education;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.widget.EditText;

import com.astuetz.PagerSlidingTabStrip;
import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.entity.BookHistoryEntity;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.ui.BaseActivity;
import com.bm.sc.bebasbayar.ui.fragment.selling.BookHistoryFragment;
import com.bm.sc.bebasbayar.ui.widget.AspectViewPager;
import com.bm.sc.util.format.DateTime;

import java.util.Calendar;

public class BookHistoryActivity extends BaseActivity implements AdapterInvoker<BookHistoryEntity> {

    /**
     * Number of days the default range reaches back from today.
     */
    private final static int DAYS_LIMIT = 365;
    private EditText book_date_start, book_date_end;

    @Override
    protected String getClassSimpleName() {
        return "bookhistory";
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_book_history;
    }

    @Override
    public Activity getInvokerActivity() {
        return this;
    }

    @Override
    protected String getWikiNameSpace() {
        return null;
    }

    @Override
    public boolean isEligibleForFavorit() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both dates use the dd-MM-yyyy pattern, the same text later handed to every fragment.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DATE, -DAYS_LIMIT);
        Calendar end = Calendar.getInstance();
        book_date_start = (EditText)findViewById(R.id.book_date_start);
        book_date_start.setText(DateTime.format(start.getTime(), "dd-MM-yyyy"));

        book_date_end = (EditText)findViewById(R.id.book_date_end);
        book_date_end.setText(DateTime.format(end.getTime(), "dd-MM-yyyy"));

        AspectViewPager pager = (AspectViewPager) findViewById(R.id.act_shop_history_view_pager);
        pager.setAdapter(new MainPagerAdapter(getSupportFragmentManager()));

        // The tab strip takes its titles from getPageTitle.
        PagerSlidingTabStrip tab_strip = (PagerSlidingTabStrip) findViewById(R.id.act_shop_history_tab_strip);
        tab_strip.setViewPager(pager);
    }

    private class MainPagerAdapter extends FragmentPagerAdapter {

        MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Tab positions map to status codes: 0 to "0", 1 to "1", 2 to "3" and 3 to "4". Dates
            // are read when the fragment is created, and FragmentPagerAdapter calls getItem only
            // for a page whose fragment does not yet exist.
            switch (position) {
                case 1:
                    return BookHistoryFragment.get("1", book_date_start.getText().toString(), book_date_end.getText().toString());
                case 2:
                    return BookHistoryFragment.get("3", book_date_start.getText().toString(), book_date_end.getText().toString());
                case 3:
                    return BookHistoryFragment.get("4", book_date_start.getText().toString(), book_date_end.getText().toString());
                default:
                    return BookHistoryFragment.get("0", book_date_start.getText().toString(), book_date_end.getText().toString());
            }
        }

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles follow the same order as getItem: Proses, Selesai, Batal, Dispute.
            switch (position) {
                case 1:
                    return "Selesai";
                case 2:
                    return "Batal";
                case 3:
                    return "Dispute";
                default:
                    return "Proses";
            }
        }
    }

    @Override
    public void adapterResult(BaseAdapter baseAdapter, BookHistoryEntity data, int position) {
    }
}
