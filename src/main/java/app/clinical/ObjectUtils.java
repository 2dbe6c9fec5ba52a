package app.clinical;

/** null-safe object helpers */
public final class ObjectUtils {

  /**
   * <p>Compares two objects for equality, where either one or both
   * objects may be <code>null</code>.</p>
   *
   * @param object1  the first object, may be <code>null</code>
   * @param object2  the second object, may be <code>null</code>
   * @return <code>true</code> if the values of both objects are the same
   */
  public static boolean areEqual(Object object1, Object object2) {
    return areEqualNullSafe(object1, object2);
  }

  public static boolean areEqualNullSafe(Object original, Object changed) {
    // Two nulls are equal, and exactly one null is unequal. Otherwise original's equals decides,
    // so an asymmetric equals makes the argument order matter.
    if (original == null && changed == null) {
      return true;
    } else if (original == null || changed == null) {
      return false;
    } else {
      return original.equals(changed);
    }
  }

  public static String toSafeString(Object originalObject) {
    // This gives the class, such as "class java.lang.String", never the object's own toString.
    return originalObject == null ? "null" : originalObject.getClass() + "";
  }
}
