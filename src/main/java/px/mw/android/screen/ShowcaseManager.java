package px.mw.android.screen;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;

import me.toptas.fancyshowcase.FancyShowCaseView;
import me.toptas.fancyshowcase.listener.DismissListener;

import org.jetbrains.annotations.Nullable;

import px.mw.android.PxApplication;
import px.mw.android.aihealth.patient.chnlive.production.R;

import app.clinical.ShowcaseQueue;

/**
 * Single shared instance. Entries pass through the ShowcaseQueue with enqueue, and each one leaves
 * it through completeFirst or skipFirst when the user dismisses or skips it.
 */
public final class ShowcaseManager extends ShowcaseQueue {

    public static ShowcaseManager getInstance() {
        return INSTANCE;
    }

    private static final ShowcaseManager INSTANCE = new ShowcaseManager();

    /**
     * Show an overlay on the given view.
     *
     * @param key      - a key associated with the overlay in the queue
     * @param view     - the view to place the overlay over.
     * @param text     - a message describing the target
     * @param circular - set whether a circular or rectangular spotlight is used
     */
    public void show(String key, View view, String text, boolean circular) {
        showWhenLaidOut(key, view, text, circular, null);
    }

    /**
     * A null view is ignored. A view with both width and height zero counts as not laid out yet. A
     * view with only one zero dimension counts as laid out and is queued straight away.
     */
    public void showWhenLaidOut(final String key, final View view, final String text, final boolean circular, final Runnable callback) {
        if (view == null) {
            // The specified view does not exist, abort.
            return;
        }

        if (view.getWidth() == 0 && view.getHeight() == 0) {
            // The view has not been laid out yet; wait for the layout.
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Remove the listener.
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // Call the method again, with the new information.
                    showWhenLaidOut(key, view, text, circular, callback);
                }
            });
        } else {
            // It has been laid out.
            view.post(new Runnable() {
                @Override
                public void run() {
                    // Enqueueing is posted to the view, so the entry is built on the UI thread
                    // after the current pass, using the view's final size and position.
                    enqueue(buildShowcase(key, view, text, circular, callback));
                }
            });
        }
    }

    private ShowcaseEntry buildShowcase(String key, View view, String text, boolean circular, final Runnable callback) {
        Activity activity = PxApplication.getCurrentActivity();
        FancyShowCaseView.Builder builder = new FancyShowCaseView.Builder(activity);

        int dx = view.getWidth();
        int dy = view.getHeight();

        int[] location = new int[2];
        view.getLocationInWindow(location);

        final int[] activityLocation = new int[2];
        View content = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        content.getLocationInWindow(activityLocation);
        // The centre is measured relative to the content view. For a 200x80 view at window
        // position (100,300), with content at (0,75), the centre is x 200, y 265.
        int x = (location[0] - activityLocation[0]) + dx / 2;
        int y = (location[1] - activityLocation[1]) + dy / 2;

        if (circular) {
            // The radius uses the width only, and the halving uses integer division first. A width
            // of 200 or 201 both give 100 * 1.25 = 125.
            int r = (int) (dx / 2 * 1.25f);
            builder.focusCircleAtPosition(x, y, r);
        } else {
            builder.focusRectAtPosition(x, y, dx, dy);
        }

        builder.title(text);
        builder.disableFocusAnimation();
        builder.titleStyle(R.style.PxShowcaseText, Gravity.CENTER);
        builder.enableAutoTextPosition();
        // On both dismiss and skip, the caller's callback runs before the queue advances.
        builder.dismissListener(new DismissListener() {

            @Override
            public void onDismiss(@Nullable String id) {
                if (callback != null) {
                    callback.run();
                }
                completeFirst();
            }

            @Override
            public void onSkipped(@Nullable String id) {
                if (callback != null) {
                    callback.run();
                }
                skipFirst();
            }
        });
        return new ShowcaseEntry(key, builder.build());
    }
}
