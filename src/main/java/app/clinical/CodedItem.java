/*
 * Contract for a coded clinical item: its code and coding system, display texts, numeric weight,
 * score, maximum and priority, its source, and whether it applies to a given patient record.
 */
package app.clinical;

public interface CodedItem extends Sized
{
    /**
     * Lets keyed collection helpers index items by getCode().
     */
    public static final KeyExtractor<String, CodedItem> codeKey=new KeyExtractor<String, CodedItem>()
    {
        @Override
        public String keyOf(final CodedItem codedItem)
        {
            return codedItem.getCode();
        }
    };

    public boolean appliesTo(ClinicalRecord patient);

    public String getDisplayName();

    public String getShortDescription();

    public long getUniqueNumber();

    public String getSystemName();

    public String getCode();

    public float getWeight();

    public String getTerm();

    public int getPriority();

    public ItemSource getItemSource();

    public float getScore();

    public String getSourceLabel();

    public float getMaxValue();

    public UniqueIdentified getUniqueIdentity();

}
