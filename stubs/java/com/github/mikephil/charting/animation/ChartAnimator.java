/*
 * Stand-in for MPAndroidChart (not available as a package): a small line chart written from the calls the app
 * makes. It draws its data sets as lines (and circles), its axes with labels and grid lines, and a
 * marker at the highlighted entry; it pans by drag and highlights the nearest entry on a tap.
 */
package com.github.mikephil.charting.animation;

/** How much of the data is shown; the stand-in does not animate, so all of it always is. */
public class ChartAnimator {

    public float getPhaseX() {
        return 1f;
    }

    public float getPhaseY() {
        return 1f;
    }
}
