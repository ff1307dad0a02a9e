// Stand-in for the CarouselView library (com.synnapps, not served here): told which image page was
// tapped.
package com.synnapps.carouselview;

public interface ImageClickListener {
    void onClick(int position);
}
