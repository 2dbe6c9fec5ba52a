/*
 * Reports a width and a height as floats.
 */
package app.clinical;

public interface Sized {
    public float getWidth();

    public float getHeight();

}
