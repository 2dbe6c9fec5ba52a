/*
 * Holds an x, y pair of doubles, set by the constructor and read through the getters.
 */
package app.clinical;

/**
 * 2 dimensional point.
 */
public final class Point2 {
    double x = 0.0;
    double y = 0.0;


    public Point2(double xx, double yy) {
        y = yy;
        x = xx;
    }


    public double getX() {
        return x;
    }


    public double getY() {
        return y;
    }
}
