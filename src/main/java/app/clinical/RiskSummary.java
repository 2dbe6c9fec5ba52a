/*
 * Event link that round-trips one ContextValue, created by ContextValue.ofNow(), through the
 * RiskSummaryEndedWho and RiskSummaryEndedWhen attributes, with no other state.
 */
package app.clinical;

public class RiskSummary extends AbstractEventLink {
    private ContextValue summary = ContextValue.ofNow();

    public RiskSummary() {
    }

    @Override
    public void readFields(XmlTag tag) {
        this.summary.loadFields(tag, "RiskSummaryEndedWho", "RiskSummaryEndedWhen");
    }

    @Override
    public void writeFields(XmlTag tag, boolean blankOnly) {
        this.summary.saveFields(tag, "RiskSummaryEndedWho", "RiskSummaryEndedWhen");
    }

    @Override
    public <T extends ClinicalEntity> T newEmptyInstance() {
        return (T)(new RiskSummary());
    }

    @Override
    public String getTagName() {
        return "RiskSummary";
    }
}
