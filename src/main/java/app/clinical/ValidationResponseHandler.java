/*
 * Collects server save errors on failure and hands successful responses to a subclass through
 * processErrorElement. getErrors returns null until onFailure has run.
 */
package app.clinical;

import java.util.ArrayList;

public abstract class ValidationResponseHandler extends SaveResultHandler
{
	private SmartList<String> errors = null;
	
	public SmartList<String> getErrors()
	{
		return errors;
	}

	@Override
	public final void onFailure(XmlTag container)
	{
		// A fresh list on every failure: a SaveError tag gives a single entry, otherwise each
		// ValidationError value is added in order, and with no such tags the list stays empty.
		errors = new SmartList<String>();
		XmlTag singleErrorTag = container.getSingleChildNamed("SaveError");
		if (singleErrorTag != null) {
			String error = singleErrorTag.getValue();
			errors.add(error);
		} else {
			ArrayList validationErrors = container.getChildrenNamed("ValidationError");
			int count = validationErrors.size();
			for (int i=0;i<count;i++) {
				String error = ((XmlTag) validationErrors.get(i)).getValue();
				errors.add(error);
			}
		}
		container.getSingleChildNamed("Task");	
	}

	@Override
	public final void onSuccess(XmlTag container)
	{
		processErrorElement(container);
	}

	protected abstract void processErrorElement(XmlTag container);

	@Override
	public final void onFinished(XmlTag containerTag, boolean successful) {}

	@Override
	public final boolean isValid(XmlTag container) { return true; }
}
