package app.clinical;

import java.util.List;

public abstract class FilterCriteria<T> extends ReportBuilder {
	/**
	 * A common implementation of readInto: Populates the current list of a ResultContext and
	 * then filters it according to the return value of matches(T)
	 */
	@Override
	public void readInto(ClinicalRecord patient, TreeNode source, ResultContext context)
	throws ServiceException {
		// Order matters: populate the list, filter it through visitItems, then add the entry.
		// Subclasses override visitItems to post-process the filtered list.
		context.populate(this);
		visitItems(context, source);
		context.addEntryWithList(getSource());
	}

	protected void visitItems(ResultContext context, TreeNode source)
	throws ServiceException {
		context.filter(this, source);
	}

	/**
	 * Get the list of items for this criteria to iterate over.
	 */
	public abstract List<T> getItems(ClinicalRecord patient)
	throws ServiceException;

	/**
	 * Return true if the item passes this filter.
	 *
	 * @param item to test
	 * @param source to calculate information from
	 */
	public abstract boolean matches(T item, TreeNode source)
	throws ServiceException;
}
