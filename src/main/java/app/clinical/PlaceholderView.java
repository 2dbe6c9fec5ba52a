/*
 * Marker interface for placeholder views, adding nothing to ViewItem.
 */
package app.clinical;

public interface PlaceholderView extends ViewItem {

}
