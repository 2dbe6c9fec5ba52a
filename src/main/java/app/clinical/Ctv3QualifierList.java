/*
 * Extends CodedEntry with a list of CTV3Qualifier child values and a CTV3QualifierSubject
 * attribute, both read from and written to the same XML tag.
 */
package app.clinical;

import java.util.ArrayList;

public class Ctv3QualifierList extends CodedEntry
{
	
	private SmartList<String> ctv3Qualifiers = null;	
	private String ctv3QualifierSubject = null;
	
	@Override
	public void loadFields(XmlTag tag)
	{
		super.loadFields(tag);
		
		ctv3Qualifiers = new SmartList<String>();	
		
		ArrayList<XmlTag> children = tag.getChildrenNamed("CTV3Qualifier");		
		int count = children.size();
		
		for(int i = 0; i < count; i++)
		{
			XmlTag child = children.get(i);	
            String qualifier = child.getValue();
			ctv3Qualifiers.add(qualifier);	
		}
		
		ctv3QualifierSubject = tag.getAttributeValue("CTV3QualifierSubject");		
	}
	
	@Override
	public void saveFields(XmlTag tag)
	{
		// Needs ctv3Qualifiers to have been created by loadFields; each qualifier becomes a child
		// tag, in list order.
		super.saveFields(tag);

		int size = ctv3Qualifiers.size();
	
		for(int i = 0; i < size; i++)
		{
			String qualifier = ctv3Qualifiers.get(i);
			XmlTag qtag = new XmlTag("CTV3Qualifier", qualifier);
			tag.addChildTag(qtag);
		}
		
		tag.setAttribute("CTV3QualifierSubject", ctv3QualifierSubject);
	}
	
	@Override
	public Diagnosis createPromiseByDate(DateTime date, Patient otherPatient, String code, String value)
	{
		// Builds the diagnosis by name from value, then passes code and the stored subject to
		// applyIfPresent for it.
		Diagnosis d = super.createPromiseByName(value, otherPatient, date);
		
		applyIfPresent(otherPatient, d, code, ctv3QualifierSubject);
		
		return d;
	}
	
	@Override
	public String getTagName()
	{
		return "CTV3QualifierList";
	}
	

}
