// Stand-in for the MaterialShowcaseView library (uk.co.deanwild, not served here): colours and delay
// shared by the showcases of a screen.
package uk.co.deanwild.materialshowcaseview;

import android.graphics.Color;

/**
 * Only the colours and the delay are held, unlike the library's ShowcaseConfig, which also carries
 * shape and fade settings.
 */
public class ShowcaseConfig {

    private int maskColor = Color.parseColor("#dd335075");
    private int contentTextColor = Color.WHITE;
    private int dismissTextColor = Color.WHITE;
    private long delay = 0;

    public int getMaskColor() {
        return maskColor;
    }

    public void setMaskColor(int maskColor) {
        this.maskColor = maskColor;
    }

    public int getContentTextColor() {
        return contentTextColor;
    }

    public void setContentTextColor(int contentTextColor) {
        this.contentTextColor = contentTextColor;
    }

    public int getDismissTextColor() {
        return dismissTextColor;
    }

    public void setDismissTextColor(int dismissTextColor) {
        this.dismissTextColor = dismissTextColor;
    }

    public long getDelay() {
        return delay;
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }
}
