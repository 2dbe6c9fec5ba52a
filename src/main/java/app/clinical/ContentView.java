/*
 * Declares a view with a heading, caption, loading flag and added content, on top of
 * ActionContainer.
 */
package app.clinical;

public interface ContentView extends ActionContainer
	{
		void setHeading(String heading);

		void addContent(ViewItem child);
		void setCaption(String shortDescription);
		void setLoading(boolean b);
	}
