/*
 * Shows the splash screen in one of two looks: a remote background image named by the splash
 * config, or a default layout with logo, version text and wording. initIntro first hides
 * everything over a black background through switchView(false). Only when the "parse_cfg" argument
 * is true does it ask ApiConfig for an image url. A file already in the cache dir is used
 * directly; otherwise Glide downloads the image, shows it and saves it for later starts. A missing
 * url, a failed download or a failed save ends in switchView(true), which restores the default
 * layout.
 */
package com.bm.sc.bebasbayar.ui.fragment.intro;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.iface.BBCallback;
import com.bm.sc.bebasbayar.setting.ApiConfig;
import com.bm.sc.util.android.Compat;
import com.bm.sc.util.android.Imagery;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.File;

public class IntroSplashFragment extends BaseIntroFragment
{
	private static final String SHOW_PROGRESS = "show:progress";

	private ImageView mLogo;
	private TextView mText, splash_wording;
	private AVLoadingIndicatorView splash_progress_bar;
	private FrameLayout splash_version_frame;

	@Override
	protected void initIntro(View view, @Nullable Bundle savedInstanceState)
	{
		mLogo = view.findViewById(R.id.splash_logo);
		mText = view.findViewById(R.id.splash_version);
		splash_progress_bar = view.findViewById(R.id.splash_progress_bar);
		splash_wording = view.findViewById(R.id.splash_wording);
		splash_version_frame = view.findViewById(R.id.splash_version_frame);

		switchView(false);

		if (getArguments() != null && getArguments().getBoolean("parse_cfg", false)) {
			ApiConfig.fetchSplashConfig(getActivity(), new BBCallback<String>() {
				@Override
				public void do_callback(int success, final String url)
				{
					// An empty url, or the text "null" in any letter case with surrounding spaces,
					// counts as no image and falls back to the default layout.
					if (url != null && !url.isEmpty() && !url.trim().equalsIgnoreCase("null")) {
						int sepos = url.lastIndexOf("/");
						// The name keeps the slash found by lastIndexOf, so a url ending in
						// /bg.png gives "/bg.png", and the cache file is keyed by that last path
						// segment only.
						String filename = sepos > -1 ? url.substring(sepos) : url;
						final File destdir = new File(getContext().getCacheDir(), filename);

						if (!destdir.exists()) {
							Display display = getActivity().getWindowManager().getDefaultDisplay();
							Point size = new Point();
							display.getSize(size);
							// The bitmap is requested with an override of the display's width and
							// height in pixels.
							Glide.with(getActivity())
									.asBitmap()
									.load(url)
									.apply(new RequestOptions().override(size.x, size.y).diskCacheStrategy(DiskCacheStrategy.ALL))
									.into(new SimpleTarget<Bitmap>() {
										@Override
										public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition)
										{
											// The downloaded background is shown before saving
											// starts, and the logo and text stay hidden because
											// switchView(true) is not called on this path.
											Compat.setBackground(rootView, new BitmapDrawable(getResources(), resource));

											// cache the downloaded background for the next start
											new Imagery.saveImg(destdir, new Imagery.saveImg.createImgeListener() {
												@Override
												public void onDone(boolean status)
												{
													// A failed save replaces the downloaded background
													// that was just shown with the default layout.
													if (!status)
														switchView(true);
												}
											}).execute(resource);
										}

										@Override
										public void onLoadFailed(@Nullable Drawable errorDrawable)
										{
											super.onLoadFailed(errorDrawable);
											// Without the remote image, the default layout is shown.
											switchView(true);
										}
									});
						} else {
							// Later starts read the saved file back here without any network
							// request, and the logo and text stay hidden.
							Compat.setBackground(rootView, BitmapDrawable.createFromPath(destdir.getAbsolutePath()));
						}
					} else
						switchView(true);
				}
			});
		} else {
			switchView(true);
		}

		// This runs right after the config request is issued, so if fetchSplashConfig answers
		// later, the background can still change after the listener has been told.
		if (getIntroListener() != null)
			getIntroListener().afterIntroFragmentStarted(this, null);
	}

	/**
	 * true shows the version text, logo, wording and version frame over the bb_main_bg background;
	 * false hides them all, paints the root black and hides the spinner.
	 */
	private void switchView(boolean state)
	{
		if (state) {
			mText.setVisibility(View.VISIBLE);
			mLogo.setVisibility(View.VISIBLE);
			mText.setText(Compat.Html_fromHtml(getString(R.string.info_version_client_short, "1.2")));

			// Any environment value other than 2 swaps in the bb_splash_hexagon_devel logo; with 2
			// the layout's own logo stays.
			if (ApiConfig.getEnvironment() != 2)
				mLogo.setImageResource(R.drawable.bb_splash_hexagon_devel);

			splash_wording.setVisibility(View.VISIBLE);
			splash_version_frame.setVisibility(View.VISIBLE);
			rootView.setBackgroundResource(R.drawable.bb_main_bg);
		} else {
			mText.setVisibility(View.GONE);
			mLogo.setVisibility(View.GONE);
			splash_wording.setVisibility(View.GONE);
			splash_version_frame.setVisibility(View.GONE);
			rootView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.Black));
			setProgressVisible(false);
		}
	}

	@Override
	protected int getIntroLayout()
	{
		return R.layout.fragment_intro_splash;
	}

	/**
	 * Set visibility for Swipe indication
	 *
	 * @param visible show swipe
	 */
	public void setSwipeInfoVisible(boolean visible)
	{
		// A layout without splash_swipe_info is tolerated, and INVISIBLE rather than GONE keeps
		// its space so the layout does not shift.
		View swipe_info = rootView.findViewById(R.id.splash_swipe_info);
		if (swipe_info != null)
			swipe_info.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		// Showing the swipe hint also hides the spinner.
		if (visible)
			setProgressVisible(false);
	}

	/**
	 * Set spinner progress visibility on splash layout
	 *
	 * @param visible show progress
	 */
	public void setProgressVisible(boolean visible)
	{
		// The null check lets callers use this before initIntro has bound the views, in which case
		// it does nothing.
		if (splash_progress_bar != null)
			if (visible)
				splash_progress_bar.smoothToShow();
			else
				splash_progress_bar.smoothToHide();
	}
}
