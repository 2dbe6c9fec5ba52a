/*
 * Wraps one built FancyShowCaseView under a string key so that it can serve as an Overlay. hide
 * and cleanup both detach the dismiss listener. show displays the view and then, on a later pass
 * of the view's message queue, gives it focus and hides the keyboard in the current activity.
 */
package px.mw.android.screen;

import me.toptas.fancyshowcase.FancyShowCaseView;

import px.mw.android.PxApplication;
import px.mw.android.screen.util.ViewUtils;

import app.clinical.Overlay;

public class ShowcaseEntry implements Overlay {

    private String key = null;
    private FancyShowCaseView showcase = null;

    public FancyShowCaseView getShowcase() {
        return showcase;
    }

    public ShowcaseEntry(String key, FancyShowCaseView showcase) {
        this.key = key;
        this.showcase = showcase;
    }

    @Override
    public void cleanup() {
        getShowcase().setDismissListener(null);
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public void hide() {
        final FancyShowCaseView showcase = getShowcase();
        showcase.setDismissListener(null); // ensure this doesn't get called back
        showcase.hide();
    }

    @Override
    public void show() {
        final FancyShowCaseView showcase = getShowcase();
        showcase.show();
        // post defers this step until after show has run, so requestFocus and hiding the keyboard
        // apply to the showcase that is already displayed.
        showcase.post(new Runnable() {
            @Override
            public void run() {
                showcase.requestFocus();
                ViewUtils.hideKeyboard(PxApplication.getCurrentActivity());
            }
        });
    }
}
