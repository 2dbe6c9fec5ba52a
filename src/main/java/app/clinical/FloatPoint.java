/*
 * Mutable 2D point of floats whose offset methods shift it in place; copy returns a separate
 * point, so offsetting one never moves the other.
 */
package app.clinical;

/**
 * Pair of floats representing a 2D point.
 * 
 */
public class FloatPoint {
    private float x = 0;
    private float y = 0;

    public FloatPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public void offsetX(float offset) {
        x += offset;
    }

    public void offsetY(float offset) {
        y += offset;
    }

    public FloatPoint copy() {
        return new FloatPoint(x, y);
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public void setX(float x) {
        this.x = x;
    }
}
