/*
 * A mutable float rectangle stored as the top-left x and y plus width and height; the right edge,
 * bottom and center are derived from these. Its methods move and resize it in place. Growth
 * helpers clamp width and height at 0, while the constructor and setters accept any value.
 * Containment tests include the edges, and keepWithin slides the rectangle horizontally into an
 * outer one.
 */
package app.clinical;

public class PixelRect {
   private float x = 0.0F;
   private float y = 0.0F;
   private float width = 0.0F;
   private float height = 0.0F;

   public PixelRect(float x, float y, float width, float height) {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
   }

   /**
    * Half the size is subtracted from the center, so center (10, 10) with size 4 x 2 gives x 8 and
    * y 9.
    */
   public static PixelRect fromCenter(FloatPoint center, float width, float height) {
      float cx = center.getX();
      float cy = center.getY();
      float x = cx - width / 2.0F;
      float y = cy - height / 2.0F;
      return new PixelRect(x, y, width, height);
   }

   /**
    * Maps each corner (px, py) to (-py, px) and swaps width and height. (1, 2, 3, 4) becomes x -6,
    * y 1, width 4, height 3.
    */
   public void rotate() {
      float w = this.width;
      float h = this.height;
      float neww = h;
      float newh = w;
      float newx = -this.y - h;
      float newy = this.x;
      this.width = neww;
      this.height = newh;
      this.x = newx;
      this.y = newy;
   }

   public void setHeight(float height) {
      this.height = height;
   }

   public void setWidth(float width) {
      this.width = width;
   }

   public void setX(float x) {
      this.x = x;
   }

   public void setY(float y) {
      this.y = y;
   }

   public void addHeight(float amount) {
      // Clamps at 0, so height 5 plus -8 gives 0.
      this.height += amount;
      if (this.height < 0.0F) {
         this.height = 0.0F;
      }

   }

   /**
    * Moves the left edge right by amount and narrows by the same amount, so the right edge stays
    * put. x 0 with width 10 and amount 2 gives x 2, width 8.
    */
   public void inflate(float amount) {
      this.moveX(amount);
      this.growWidth(-amount);
   }

   public void addWidth(float amount) {
      this.growWidth(amount);
   }

   public void expand(float amount) {
      this.growWidth(amount);
      this.addHeight(amount);
   }

   /**
    * Moves the top-left corner by -amount and grows each size by 2 * amount. (0, 0, 10, 10) with
    * amount 1 becomes (-1, -1, 12, 12).
    */
   public void shrinkAround(float amount) {
      this.moveX(-amount);
      this.moveY(-amount);
      this.expand(2.0F * amount);
   }

   public void adjustTop(float amount) {
      // Moves the top down and reduces the height by the same amount, so the bottom stays fixed
      // unless the height clamps at 0.
      this.moveY(amount);
      this.addHeight(-amount);
   }

   public void growWidth(float f) {
      this.width += f;
      if (this.width < 0.0F) {
         this.width = 0.0F;
      }

   }

   public void adjustLeft(float amount) {
      // Moves left by amount and widens by twice that, so the center stays put. x 5 with width 10
      // and amount 2 gives x 3, width 14, center still 10.
      this.moveX(-amount);
      this.growWidth(2.0F * amount);
   }

   public void moveX(float f) {
      this.x += f;
   }

   public void moveY(float f) {
      this.y += f;
   }

   public boolean containsRect(PixelRect r) {
      // Contained only when all four edges lie inside, edges included.
      return this.containsX(r.getX()) && this.containsX(r.getRight()) && this.containsY(r.getY()) && this.containsY(r.getBottom());
   }

   public boolean containsX(float xValue) {
      return xValue >= this.x && xValue <= this.getRight();
   }

   public boolean containsY(float yValue) {
      return yValue >= this.y && yValue <= this.getBottom();
   }

   /**
    * Steps in whole units. It shifts right until x reaches outer.x, then shifts left until the
    * right edge is inside. If that leaves the left edge outside, it takes outer's x and width.
    * With outer x 0 and width 100, x -2.5 and width 10 ends at x 0.5.
    */
   public void keepWithin(PixelRect outer) {
      while(this.x < outer.x) {
         this.moveX(1.0F);
      }

      while(!outer.containsX(this.getRight())) {
         this.moveX(-1.0F);
      }

      if (!outer.containsX(this.x)) {
         this.x = outer.x;
         this.width = outer.width;
      }

   }

   public PixelRect copy() {
      return new PixelRect(this.x, this.y, this.width, this.height);
   }

   public float getHeight() {
      return this.height;
   }

   public float getRight() {
      return this.x + this.width;
   }

   public float getBottom() {
      return this.y + this.height;
   }

   public float getCenterX() {
      return this.x + this.width / 2.0F;
   }

   @Override
   public String toString() {
      StringBuilder result = StringBuilders.newBuilder();
      result.append("PxRect [x=").append(this.x).append(", y=").append(this.y);
      result.append(", width=").append(this.width).append(", height=").append(this.height).append("]");
      return StringBuilders.toStringAndWipe(result);
   }

   public float getCenterY() {
      return this.y + this.height / 2.0F;
   }

   public FloatPoint getTopLeft() {
      return new FloatPoint(this.x, this.y);
   }

   public float getWidth() {
      return this.width;
   }

   public float getX() {
      return this.x;
   }

   public float getY() {
      return this.y;
   }

   public boolean isTall() {
      return this.height > this.width;
   }
}
