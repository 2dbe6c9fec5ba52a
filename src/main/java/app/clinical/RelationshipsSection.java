package app.clinical;

/**
 * Template section listing the patient's relationships. It adds no attributes to the event filter.
 */
public class RelationshipsSection extends EventFilter
{
/**
 * The section has no filter of its own.
 */
@Override
public boolean hasCustomFilter()
	{
	return false;
	}


@Override
public String getTagName()
	{
	return("Relationships");
	}
}
