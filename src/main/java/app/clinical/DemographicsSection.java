/*
 * Event filter section that carries an optional DemographicsFilter number, which is read from and
 * written to XML alongside the base fields.
 */
package app.clinical;

public class DemographicsSection extends EventFilter
{
private Long demographicsFilter = null;

@Override
public void loadFields(XmlTag fields)
	{
	super.loadFields(fields);

	demographicsFilter = fields.getLongObject("DemographicsFilter");
	}


@Override
public void saveFields(XmlTag fields)
	{
	super.saveFields(fields);

	fields.setLongIfPresent("DemographicsFilter",demographicsFilter);
	}


@Override
public boolean hasCustomFilter()
	{
	// A missing value, or any value other than 0 or 1 such as 2, means there is no custom filter.
	return(demographicsFilter != null && (demographicsFilter.longValue() == 1L || demographicsFilter.longValue() == 0L));
	}


@Override
public String getTagName()
	{
	return("Demographics");
	}
}
