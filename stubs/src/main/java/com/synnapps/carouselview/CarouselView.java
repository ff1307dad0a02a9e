// Stand-in for the CarouselView library (com.synnapps, not served here): a ViewPager whose pages are
// images filled by an ImageListener (or views made by a ViewListener), with a row of page dots;
// image taps are reported to an ImageClickListener.
package com.synnapps.carouselview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class CarouselView extends FrameLayout {

    private final ViewPager pager;
    private final LinearLayout indicator;
    private ImageListener imageListener;
    private ViewListener viewListener;
    private ImageClickListener imageClickListener;
    private int pageCount = 0;

    public CarouselView(Context context) {
        this(context, null);
    }

    public CarouselView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The attrs reach only FrameLayout here, so options the library reads from XML, such as auto
     * play, slide interval and indicator colours, are ignored. The library's pages also slide by
     * themselves by default, but here they turn only by swiping or through setCurrentItem.
     */
    public CarouselView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        pager = new ViewPager(context);
        addView(pager, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        indicator = new LinearLayout(context);
        indicator.setOrientation(LinearLayout.HORIZONTAL);
        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        addView(indicator, lp);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateIndicator();
            }
        });
    }

    public void setImageListener(ImageListener imageListener) {
        this.imageListener = imageListener;
    }

    public void setViewListener(ViewListener viewListener) {
        this.viewListener = viewListener;
    }

    public void setImageClickListener(ImageClickListener imageClickListener) {
        this.imageClickListener = imageClickListener;
    }

    /**
     * Rebuilds the pages; each one asks the listener for its content.
     */
    public void setPageCount(int count) {
        pageCount = Math.max(0, count);
        pager.setAdapter(new CarouselAdapter());
        indicator.removeAllViews();
        int size = dp(8), margin = dp(3);
        for (int i = 0; i < pageCount; i++) {
            View dot = new View(getContext());
            LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(size, size);
            dlp.setMargins(margin, 0, margin, 0);
            indicator.addView(dot, dlp);
        }
        updateIndicator();
    }

    public int getCurrentItem() {
        return pager.getCurrentItem();
    }

    public void setCurrentItem(int item) {
        pager.setCurrentItem(item);
    }

    public void setIndicatorGravity(int gravity) {
        LayoutParams lp = (LayoutParams) indicator.getLayoutParams();
        lp.gravity = gravity;
        indicator.setLayoutParams(lp);
    }

    public void setIndicatorMarginVertical(int margin) {
        LayoutParams lp = (LayoutParams) indicator.getLayoutParams();
        lp.topMargin = margin;
        lp.bottomMargin = margin;
        indicator.setLayoutParams(lp);
    }

    private void updateIndicator() {
        int current = pager.getCurrentItem();
        for (int i = 0; i < indicator.getChildCount(); i++) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(i == current ? Color.WHITE : Color.argb(0x88, 0xff, 0xff, 0xff));
            dot.setStroke(1, Color.GRAY);
            indicator.getChildAt(i).setBackground(dot);
        }
    }

    private int dp(int v) {
        return (int) (v * getResources().getDisplayMetrics().density);
    }

    private class CarouselAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View page = null;
            if (viewListener != null) page = viewListener.setViewForPosition(position);
            if (page == null) {
                ImageView image = new ImageView(getContext());
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                if (imageListener != null) imageListener.setImageForPosition(position, image);
                image.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (imageClickListener != null) imageClickListener.onClick(position);
                    }
                });
                page = image;
            }
            if (page.getParent() instanceof ViewGroup) ((ViewGroup) page.getParent()).removeView(page);
            container.addView(page, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
