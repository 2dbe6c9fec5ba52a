/* Stand-in for FancyShowcaseView's listener (the library is not served): told when a showcase goes. */
package me.toptas.fancyshowcase.listener;

public interface DismissListener {

    void onDismiss(String id);

    void onSkipped(String id);
}
