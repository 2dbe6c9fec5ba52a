/*
 * Wraps diagnoses whose read code descends from a configured ethnicity parent code, and shows that
 * read code as the item's title.
 */
package app.clinical;

/**
 * A representation of a coded entry.
 */
public final class EthnicityItem implements HasTitle
{
	private Diagnosis source = null;

	public EthnicityItem(Diagnosis source)
	{
		super();
		this.source = source;
	}

	public static SmartList<EthnicityItem> filterEthnicity(Patient patHelper,
			SmartList<Diagnosis> diagnoses)
	{
		SmartList<EthnicityItem> ethnicity = new SmartList<EthnicityItem>();
		// Keeps the input order, and an empty diagnosis list yields an empty result.
		for (int i = 0; i < diagnoses.size(); i++)
		{
			Diagnosis diagnosis = diagnoses.get(i);
			if (isEthnicityParent(diagnosis))
			{
				ethnicity.add(new EthnicityItem(diagnosis));
			}
		}
		return ethnicity;
	}

	private static boolean isEthnicityParent(Diagnosis consultationItem)
	{
		// A diagnosis matches when its read code descends from any code in the
		// ETHNICITY_PARENT_CODE mapping list.
		return ReadCode.anyDescendantOf(consultationItem.getReadCode(),
			CodeMapping.getCodeStringList("ETHNICITY_PARENT_CODE"));
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see HasTitle#getTitle()
	 */
	@Override
	public String getTitle()
	{
		// The title is the raw read code of the wrapped diagnosis, not a description.
		return source.getReadCode();
	}
}
