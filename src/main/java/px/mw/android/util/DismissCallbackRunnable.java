/*
 * Once its dialog closes, passes false to the owning PermissionDeniedRunnable's callback to report
 * that calendar permission was refused.
 */
package px.mw.android.util;

/** Runnable called when dialog is dismissed */
class DismissCallbackRunnable implements Runnable
{
    final PermissionDeniedRunnable owner;

    DismissCallbackRunnable(PermissionDeniedRunnable owner)
    { this.owner = owner; }

    @Override
    public void run()
    { owner.callback.accept(false); }
}
