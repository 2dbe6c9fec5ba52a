/*
 * Single-method callback that receives one string value when it arrives.
 */
package app.clinical;

public interface ValueListener {
    void onReceived(String value);
}
