package app.clinical;

/**
 * Template section listing the schools the patient attends. It adds no attributes to the event
 * filter.
 */
public class SchoolsList extends EventFilter
{
@Override
public String getTagName()
	{
	return("Schools");
	}
}
