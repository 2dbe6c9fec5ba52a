/*
 * Checkable whose isChecked always returns false.
 */
package app.clinical;

public class DisabledFlag implements Checkable {
   @Override
   public boolean isChecked() {
      return false;
   }
}
