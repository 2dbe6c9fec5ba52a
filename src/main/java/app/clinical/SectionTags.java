/*
 * Tests whether a tag begins with "<Sect"; a null tag throws NullPointerException.
 */
package app.clinical;

public abstract class SectionTags {

	public static boolean isSectionTag(String tag) {
		return tag.startsWith("<Sect");
	}

}
