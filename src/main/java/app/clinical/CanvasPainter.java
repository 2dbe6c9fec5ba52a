package app.clinical;

/**
 * Interface used to allow custom rendering on new containers
 */
public interface CanvasPainter {

  /**
   * Preferred size of the drawing; paint receives the actual area.
   */
  public float getWidth();

  public float getHeight();

  public void paint(GraphicsSink g,
                    PixelRect rect);
}
