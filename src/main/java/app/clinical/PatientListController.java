/*
 * Adapts a mixed list of heading strings and PatientInfo rows for PatientListScreen2.
 * getItemViewType marks strings as type 1 and anything else as type 2. createLayout builds a
 * HeadingPanel or RowAdapter for each type, and bindItem fills it. Pressing a patient row opens
 * that patient through the screen, and actions and action sources are also handed to the screen.
 */
package app.clinical;

class PatientListController extends ListAdapter<ViewItem, Object>
{
	public PatientListController(PatientListScreen2 screen)
	{
		super(screen);
	}

	public void bindItem(ViewItem previousView, Object item)
	{
		if(getItemType(item) == 1)
			((HeadingPanel)previousView).setHeading((String)item);
		else
		{
			PatientInfo patientInfo = (PatientInfo)item;
			((RowAdapter)previousView).bind(patientInfo);
		}
	}

	public void onPrimaryAction(Object item)
	{
		if(getItemType(item) == 2)
		{
			String patientUniqueId = ((PatientInfo)item).getPatientUniqueId();
			getScreen().openPatient(patientUniqueId);
		}
		else
			super.onPrimaryAction(item);
	}

	public void onUnexpectedAction(String action, Object obj)
	{
		// Casts the object to PatientInfo, so only patient rows may reach this path.
		getScreen().onUnexpectedAction(action, (PatientInfo)obj);
	}

	public PatientListScreen2 getScreen()
	{
		return (PatientListScreen2)super.getScreen();
	}

	public String getGhostText()
	{
		return Localizer.translateSimple("There are no patients to display");
	}

	public int[] getItemTypes()
	{
		// 1: heading rows, 2: patient rows
		return new int[] { 1, 2 };
	}

	public ViewItem createLayout(Screen screen, int type)
	{
		if(type == 1)
			return new HeadingPanel(screen);
		else
			return new RowAdapter(screen);
	}

	public int getItemViewType(Object obj)
	{
		if(obj instanceof String)
			return 1;
		else
			return 2;
	}

	public String getItemText(Object item)
	{
		// Only patient rows report text; heading rows return null.
		if(getItemType(item) == 2)
			return "Patient Selected";
		else
			return null;
	}

	public PropertyNotifier<PatientInfo> getActionSource(Object obj)
	{
		if(obj instanceof PatientInfo)
			return getScreen().createItemHandler(this, (PatientInfo)obj);
		else
			return null;
	}
}
