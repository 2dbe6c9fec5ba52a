/*
 * Narrows a patient's sections, obtained through getItems, against age criteria from getSource.
 * retainMatching keeps entries whose label equals the criteria's first unit label.
 * retainMatchingChecked keeps active entries that pass the ConditionEvaluator2 bounds. create maps
 * a comparison code to a handler.
 */
package app.clinical;

import java.util.List;

public abstract class ClinicalEventFilter extends FilterCriteria<Timestamped>
{
	
	public static ReportBuilder create(AgeCriteria det)
	{
		// Codes 1001 to 1004 each give a new handler; any other code returns null, so callers must
		// check the result.
		switch((int)det.getAgeComparison())
	{
		case 1001 : return new AlwaysTrueRule();
		case 1002 : return new ValidityRule();
		case 1003 : return new SectionHandler();
		case 1004 : return new ConsultationFilter();
	}
		return null;
	}
	
	@Override
	public List<Timestamped> getItems(ClinicalRecord patient) throws ServiceException
	{
		return patient.getSections();
	}
	
	protected final  void retainMatching(CapacityList<Timestamped> input, ResultContext ctx)
	{
		int inputSize = input.size();
		// Matches are gathered in a separate list sized to the input and passed back through
		// addAllFrom after the loop, so input is not changed while it is being indexed.
		List<Timestamped> output = ctx.newResultListWithCapacity(inputSize);
		for(int n = 0; n < inputSize; ++n)
		{
			Timestamped e = input.get(n);
			if(matchesCode(e))
				output.add(e);
		}
		input.addAllFrom(output);
	}
	
	protected void retainMatchingChecked(CapacityList<Timestamped> theCollection, ResultContext ctx) throws ServiceException
	{
		int theCollectionSize = theCollection.size();
		List<Timestamped> results = ctx.newResultListWithCapacity(theCollectionSize);
		for(int n = 0; n < theCollectionSize; ++n)
		{
			Timestamped item = theCollection.get(n);
			if(matchesCriteria(item))
			{	
				results.add(item);
			}
		}
		theCollection.addAllFrom(results);
	}
	
	protected boolean matchesCode(Timestamped ent)
	{
		String code = getSource().getAgeUnitLabel(1);
		return ent.getLabel().equals(code);
	}
	
	protected boolean matchesCriteria(Timestamped item) throws ServiceException
	{
		// Inactive items are rejected before any criteria are read.
		if(!item.isActive())
			return false;
		
		AgeCriteria crit = getSource();
		int type = (int)crit.getAgeComparisonType();
		float units = crit.getAgeFactor(2); 
		float quantity = crit.getAgeFactor(3);
		
		return ConditionEvaluator2.evaluateWithBounds(type,units, quantity, item);
	}
}
