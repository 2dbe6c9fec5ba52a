/*
 * Contract for items that give a title, a description, and append text to a builder.
 */
package app.clinical;

public interface Describable {

    public String getTitle();

    public void appendTo(StringBuilder sb);

    public String getDescription();

}
