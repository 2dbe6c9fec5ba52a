/*
 * Items exposing a sort time, title, description and active state.
 */
package app.clinical;

public interface EpisodeSource {
	long getSortTime();
	String getDisplayTitle();
	String getDescription();
	boolean isActive();

}
