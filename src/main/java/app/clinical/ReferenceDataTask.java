package app.clinical;

/**
 * Makes sure the reference data that stored records point at is cached, scanning the stored
 * records once.
 */
public final class ReferenceDataTask extends DownloadTask {

    @Override
    public int execute() {
        return EntityReferenceScanner.ensureReferenceDataScanned() ? 0 : 1;
    }

    @Override
    public String getProgressMessage() {
        return Localizer.translateSimple("Downloading reference data");
    }

    @Override
    public int getJobType() {
        return 238;
    }
}
