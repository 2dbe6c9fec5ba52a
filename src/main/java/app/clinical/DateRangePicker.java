/*
 * A view component that takes a date range and a set of selectable dates.
 */
package app.clinical;

public interface DateRangePicker extends ViewItem, DataConnectComponent
{
	public void setDateRange(DateTime from, DateTime to);
	
	public void setAvailableDates(ExtendedHashSet<DateTime> availableDates);
}
