/*
 * Base for upload jobs: a fixed "Uploading data" message, indeterminate progress, and a final
 * non-cancelable setting.
 */
package app.clinical;

public abstract class UploadTask extends BaseJob
{
    @Override
    public String getProgressMessage() { return Localizer.translateSimple("Uploading data"); }
    @Override
    public boolean isIndeterminate() { return true; }

    @Override
    public final boolean isCancelable() { return false; }
}
