/*
 * Shows version details and a list of new features, and lets the user either open the app's store
 * page or go on. initIntro fills the client version from fixed values and the minimum server
 * version from two ConfigSession entries. It then adds one icon-prefixed row per stored feature
 * string, or a centred "n/a" row when the stored set is empty. The ignore button reports to the
 * intro listener through afterIntroFragmentStarted, the same call the splash fragment makes.
 */
package com.bm.sc.bebasbayar.ui.fragment.intro;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.setting.session.ConfigSession;
import com.bm.sc.util.android.Compat;

import java.util.Set;

public class IntroVersionFragment extends BaseIntroFragment implements View.OnClickListener
{
	@Override
	protected int getIntroLayout()
	{
		return R.layout.fragment_intro_version;
	}

	@Override
	protected void initIntro(View rootView, @Nullable Bundle savedInstanceState)
	{
		ConfigSession cfg = new ConfigSession(getActivity());
		TextView tv_client_version = rootView.findViewById(R.id.intro_client_version);
		// The client version text comes from the fixed arguments "1.2" and 73.
		tv_client_version.setText(Compat.Html_fromHtml(getString(R.string.info_version_client, "1.2", 73)));
		tv_client_version = rootView.findViewById(R.id.intro_server_version);
		tv_client_version.setText(Compat.Html_fromHtml(getString(R.string.info_version_server,
				cfg.retrieve("prop:conf:app:minversionname"),
				cfg.retrieve("prop:conf:app:minversioncode"))));
		LinearLayout new_feature_container = rootView.findViewById(R.id.intro_new_feature);
		// One params object is shared by every added row: full width, with height fitting the
		// text.
		LinearLayout.LayoutParams new_feature_param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		Set<String> list_feature = cfg.retrieveSet("prop:conf:list:latest:feature");
		if (list_feature.size() > 0) {
			// Rows follow the set's iteration order, which ConfigSession's set decides.
			for (String feature : list_feature) {
				AppCompatTextView mTextView = new AppCompatTextView(getActivity());
				mTextView.setText(feature);
				mTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_new_releases_black_18dp, 0, 0, 0);
				// These paddings are raw pixels, not dp.
				mTextView.setCompoundDrawablePadding(8);
				mTextView.setPadding(8, 8, 8, 8);
				new_feature_container.addView(mTextView, new_feature_param);
			}
		} else {
			AppCompatTextView mTextView = new AppCompatTextView(getActivity());
			mTextView.setText("n/a");
			mTextView.setGravity(Gravity.CENTER);
			new_feature_container.addView(mTextView, new_feature_param);
		}

		rootView.findViewById(R.id.btn_update).setOnClickListener(this);
		rootView.findViewById(R.id.btn_ignore).setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.btn_update) {
			final String appPackageName = getActivity().getPackageName();
			try {
				// The market scheme targets the Play Store app; when no activity handles it, the
				// web store page for the same package id is opened instead.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
			} catch (ActivityNotFoundException anfe) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
			}
		} else if (v.getId() == R.id.btn_ignore) {
			// Ignoring the update only notifies the listener and stores nothing.
			if (getIntroListener() != null)
				getIntroListener().afterIntroFragmentStarted(this, null);
		}
	}
}
