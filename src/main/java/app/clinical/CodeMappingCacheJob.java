package app.clinical;

/**
 * Locally caches code mappings on the device.
 */
public final class CodeMappingCacheJob
    extends BaseJob {

    @Override
    public int run() {
        CodeMapping.loadCache();
        // Always reports 0, whatever loadCache() does.
        return 0;
    }

    @Override
    public boolean shouldRun() {
        // Skipped in the patient app.
        return AppState.isPatientApp() == false;
    }

    @Override
    public String getDescription() {
        return "Locally caching code mappings";
    }

    @Override
    public int getJobType() {
        return 249;
    }

    @Override
    public boolean isInteractive() {
        return true;
    }

}
