/*
 * Supplies a piece of text through text().
 */
package app.clinical;

public interface TextProvider
{
   String text();
}
