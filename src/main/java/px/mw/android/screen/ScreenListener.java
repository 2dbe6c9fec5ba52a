/*
 * An interface with no methods, so implementing it adds no behaviour.
 */
package px.mw.android.screen;

public interface ScreenListener {


}
