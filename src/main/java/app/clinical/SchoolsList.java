package app.clinical;

/**
 * Template section listing the schools the patient attends. It adds no attributes to the event
 * filter.
 */
public class SchoolsList extends EventFilter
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
	return("Schools");
	}
}
