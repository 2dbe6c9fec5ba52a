/* Stand-in for FancyShowcaseView's listener (not available as a package): told when a showcase goes. */
package me.toptas.fancyshowcase.listener;

public interface DismissListener {

    void onDismiss(String id);

    void onSkipped(String id);
}
