/*
 * Stand-in for MPAndroidChart (not available as a package): a small line chart written from the calls the app
 * makes. It draws its data sets as lines (and circles), its axes with labels and grid lines, and a
 * marker at the highlighted entry; it pans by drag and highlights the nearest entry on a tap.
 */
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {

    public enum XAxisPosition {
        TOP, BOTTOM, BOTH_SIDED, TOP_INSIDE, BOTTOM_INSIDE
    }

    private XAxisPosition mPosition = XAxisPosition.TOP;

    public void setPosition(XAxisPosition position) {
        mPosition = position;
    }

    public XAxisPosition getPosition() {
        return mPosition;
    }

    public float getLabelRotationAngle() {
        return 0f;
    }
}
