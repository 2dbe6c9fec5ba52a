/*
 * Parses a server reply that lists staff roles and user groups. isValid accepts the reply only
 * when its staffId attribute equals the id given to the constructor. readXml collects Role
 * entries, including those nested under StaffInSpg, into the item list. It also saves the two
 * user-group lists as preferences of types 4 and 5.
 */
package app.clinical;

import java.util.ArrayList;

public final class ListOtherStaffReply extends ProcessedListReply
{
	private String staffUniqueId = null;

	/**
	 * Creates a new instance of ListOtherStaffReply
	 */
	public ListOtherStaffReply(String staffUniqueId)
	{
		super("ListOtherStaffReply");
		this.staffUniqueId = staffUniqueId;
	}

	/**
	 * Roles nested under StaffInSpg are added without the setOrgId call that top-level roles get.
	 */
	private void readStaffRoles(SmartList<PatientSession> items, XmlTag entry)
	{
		ArrayList<XmlTag> children = entry.getChildren();

		for (int i = 0, x = children.size(); i < x; i++)
		{
			XmlTag messageTag = children.get(i);
			String messageTagName = messageTag.getName();

			if (messageTagName.equals("Role"))
			{
				ClinicalEntity clinicalEntity = new StaffRole();

				clinicalEntity.processXml(messageTag);
				((ArrayList) items).add(clinicalEntity);
			}
		}
	}

	/**
	 * Gathers the UserGroup values and replaces the list in the preference of the given type,
	 * creating that preference when none exists, then saves it.
	 */
	private void readUserGroups(XmlTag xmlTag, long type)
	{
		SmartList<String> groups = new SmartList<String>();

		for (XmlTag userGroupTag : xmlTag.getChildrenNamed("UserGroup"))
		{
			groups.add(userGroupTag.getValue());
		}

		Preference2 item = AppState.findItemByType(type);

		if (item == null)
		{
			item = Preference2.createPreference(type);
		}

		item.setStringList(groups);
		AppState.saveItem(item);
	}

	public boolean isValid(XmlTag messageTag)
	{
		String staffUniqueId = messageTag.getAttributeValue("staffId");
		boolean returnValue = false;

		// A missing or empty staffId is rejected as well as a different one, and both cases are
		// logged.
		if ((!StringUtils.isNullOrEmpty(staffUniqueId)) && (staffUniqueId.equals(this.staffUniqueId)))
		{
			returnValue = true;
		}

		if (returnValue == false)
		{
			AppLogger.logInfo("ID received from server [" + staffUniqueId + "] is different to ID on client [" + this.staffUniqueId + "]");
		}

		return returnValue;
	}

	public void readXml(XmlTag rootTag) throws BookingException
	{
		SmartList<PatientSession> items = new SmartList<PatientSession>();
		String patientUniqueId = AppState.getPatientId();
		ArrayList<XmlTag> children = rootTag.getChildren();

		for (int i = 0, x = children.size(); i < x; i++)
		{
			XmlTag messageTag = children.get(i);
			String messageTagName = messageTag.getName();

			if (messageTagName.equals("Role"))
			{
				StaffRole staffRole = new StaffRole();
				staffRole.processXml(messageTag);
				// Top-level roles record the current patient id through setOrgId.
				staffRole.setOrgId(patientUniqueId);
				items.add(staffRole);
			}
			else if (messageTagName.equals("AllUserGroups"))
			{
				readUserGroups(messageTag, 4L);
			}
			else if (messageTagName.equals("StaffInSpg"))
			{
				readStaffRoles(items, messageTag);
			}
			else if (messageTagName.equals("RoleUserGroups"))
			{
				readUserGroups(messageTag, 5L);
			}
		}

		setItems(items);
		// Whether the server sent only changes comes from the HaveGotChangesOnly attribute.
		haveChangesOnly = rootTag.getBooleanAttr("HaveGotChangesOnly");
	}

	/**
	 * Return the xml tag of this reply.
	 */
	public String getTagName()
	{
		return "ListOtherStaffReply";
	}
}
