/*
 * Navigation action for one coded item, named by that code's description text. Its single page,
 * keyed by an empty string, holds the foreground patient's diagnoses for the code, grouped by
 * event. It starts hidden and reports 0 as both code and id.
 */
package app.clinical;

import java.util.LinkedHashMap;

/** Shows all events where an item occurred. */

public class SummaryNavigationAction extends NavigationAction {

    private ReadCode source = null;
    
    public SummaryNavigationAction (ReadCode item) {
    	source = item;
    }
    
    public boolean isInitiallyVisible() {return false;}
    
    /** Page is by event. */
    public LinkedHashMap<String,SmartList<EventGroup>> getPages() {
		Patient patient = Session.getForegroundPatient();
    	SmartList<EventGroup> pages = EventGroup.groupByEvent(Diagnosis.findByReadCode(patient, source));
    	LinkedHashMap<String,SmartList<EventGroup>> result = new LinkedHashMap();
    	result.put("", pages);
    	return result;
    }

    public short getCode() {return 0;}

    public String getName() {return source.getDescriptionText();}
    
    public int getId() {return 0;}
}
