/*
 * Gives callers views by id and the host activity, typed by the caller.
 */
package app.clinical;

import android.view.View;

import px.mw.android.screen.BaseActivity;

public interface ActivityViewHost {
    <Z extends View> Z findView(int id);
    <T extends BaseActivity> T getPxActivity();
}
