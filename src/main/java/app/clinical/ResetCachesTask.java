package app.clinical;

public class ResetCachesTask extends DownloadTask {
    private int currentStep = -1;

    @Override
    public int run() {
        // Clears one cache, chosen by currentStep: 0 for Read codes, 1 for drugs, 2 to reload
        // action rules. Any other value does nothing. run always returns 0.
        switch (this.currentStep) {
            case 0:
                ReadCode.clearCaches();
                break;
            case 1:
                MultiLexDrug.clearCache();
                break;
            case 2:
                ActionRule.reloadCache();
                break;
        }
        return 0;
    }

    @Override
    public String getProgressMessage() {
        return Localizer.translateSimple("Resetting drug and Read code caches");
    }

    @Override
    public boolean isBlocking() {
        return true;
    }

    @Override
    public int getTaskId() {
        return 239;
    }
}
