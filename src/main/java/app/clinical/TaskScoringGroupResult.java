package app.clinical;

/**
 * The score of a scoring group as carried by the task that reports it: the value, whether it was
 * recorded, its colour and, when the score was skipped, the reason.
 */
public final class TaskScoringGroupResult extends Score
{
    private String skippedReason = "";

    /** Reads the TaskScoringGroupResult element of the task's details. */
    public void load(XmlTag resultTag)
    {
        parse(resultTag);
        skippedReason = resultTag.getAttributeOrEmpty("SkippedReason");
    }

    @Override
    public boolean isSkipped()
    {
        return !skippedReason.isEmpty();
    }

    @Override
    public String getSkippedLabel()
    {
        return ScoringGroupPerformItem.getReasonText(skippedReason);
    }
}
