package app.clinical;

public class ResetCachesTask extends DownloadTask {
    private int currentStep = -1;

    @Override
    public int run() {
        // Steps currentStep through each cache in turn: 0 for Read codes, 1 for drugs, 2 to reload
        // action rules. run always returns 0.
        for (this.currentStep = 0; this.currentStep <= 2; this.currentStep++) {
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
