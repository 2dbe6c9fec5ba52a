package app.clinical;

/**
 * Template section listing the patient's relationships. It adds no attributes to the event filter.
 */
public class RelationshipsSection extends EventFilter
{
@Override
public String getTagName()
	{
	return("Relationships");
	}
}
