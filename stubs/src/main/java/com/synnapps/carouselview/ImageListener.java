// Stand-in for the CarouselView library (com.synnapps, not served here): fills the image of a page.
package com.synnapps.carouselview;

import android.widget.ImageView;

public interface ImageListener {
    void setImageForPosition(int position, ImageView imageView);
}
