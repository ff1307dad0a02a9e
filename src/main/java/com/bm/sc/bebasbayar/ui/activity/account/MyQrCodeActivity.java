/*
 * Shows two pages in a vertical pager: page 0 is a QRCodeDialog and page 1 a LogTransferFragment.
 * While the pager is moving, both pages' navigation is made invisible, and it is shown again once
 * the pager is idle. Back on page 1 returns to page 0, and a new intent carrying a specific "uuid"
 * extra jumps to page 1. The adapter overwrites the two fragment fields with whatever it actually
 * instantiates, so the scroll listener always reaches the fragments that are on screen.
 */
package com.bm.sc.bebasbayar.ui.activity.account;

import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.ui.BaseActivity;
import com.bm.sc.bebasbayar.ui.fragment.account.LogTransferFragment;
import com.bm.sc.bebasbayar.ui.fragment.account.QRCodeDialog;
import com.bm.sc.bebasbayar.ui.widget.VerticalViewPager;

public class MyQrCodeActivity extends BaseActivity {
	private VerticalViewPager verticalViewPager;
	private QRCodeDialog qrcodepage;
	private LogTransferFragment logtransferpage;

	@Override protected int getLayoutResource() {return R.layout.dialog_qr_code_pager;}
	@Override protected String getWikiNameSpace() {return null;}

	@Override public boolean isEligibleForFavorit() {return false;}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		getToolbar().setVisibility(View.GONE);
		// These instances are shown only when the fragment manager has no saved fragment for that
		// position; otherwise instantiateItem replaces them with the restored ones.
		qrcodepage = new QRCodeDialog();
		logtransferpage = new LogTransferFragment();
		MainPagerAdapter adapter = new MainPagerAdapter(getSupportFragmentManager());
		verticalViewPager = (VerticalViewPager)findViewById(R.id.vertical_view_pager);
		verticalViewPager.setAdapter(adapter);
		verticalViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// Dragging or settling hides the navigation on both pages at once; only the idle
				// state brings it back.
				if (state == ViewPager.SCROLL_STATE_IDLE) {
					qrcodepage.navVisibility(View.VISIBLE);
					logtransferpage.navVisibility(View.VISIBLE);
				} else {
					qrcodepage.navVisibility(View.INVISIBLE);
					logtransferpage.navVisibility(View.INVISIBLE);
				}
			}
		});

	}

	private class MainPagerAdapter extends FragmentPagerAdapter {

		public MainPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			// The page count is fixed at two, and getItem maps every position other than 0 to the
			// log page.
			return 2;
		}

		@Override
		public Fragment getItem(int position) {
			if (position == 0)
				return qrcodepage;
			else
				return logtransferpage;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Keep the fields pointing at the fragments the pager actually shows, including ones
			// restored by the fragment manager.
			Fragment f = (Fragment) super.instantiateItem(container, position);
			if (position == 0)
				qrcodepage = (QRCodeDialog) f;
			else
				logtransferpage = (LogTransferFragment) f;
			return f;
		}
	}

	@Override
	public void onBackPressed() {
		// Any page past the first goes back to page 0 instead of finishing the activity.
		if (verticalViewPager.getCurrentItem()>0)
			setPage(0);
		else
			super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Only a "uuid" extra exactly equal to this fixed string switches to the log page; a
		// missing extra, a null value or any other value leaves the current page unchanged.
		if (intent!=null&&intent.getExtras()!=null) {
			String tmp = intent.getExtras().getString("uuid");
			if (tmp!=null&&tmp.equals("00001101-0000-1000-8000-00805F9B34FB"))
				setPage(1);
		}
	}
	/**
	 * Public, so callers holding this activity can switch pages; 0 is the QR page and 1 the log
	 * page.
	 */
	public void setPage(int p) {
		verticalViewPager.setCurrentItem(p);
	}
}
