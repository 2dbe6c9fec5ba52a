/*
 * A score that also carries a reason text: it counts as skipped when the text is non-empty, and
 * its skipped label is looked up from that text.
 */
package app.clinical;

public final class TextOutcome extends Score
{
  public TextOutcome()
    {
    }
    
  public TextOutcome(float value, boolean recorded, int colour, String text)
  {
    super(value,recorded,colour);
    this.text = text;
  }

  @Override
  public boolean isSkipped()
  {
    return !text.isEmpty();
  }

  @Override
  public String getSkippedLabel()
  {
    return ScoringGroupPerformItem.getReasonText(text);
  }

  private String text = "";

}
