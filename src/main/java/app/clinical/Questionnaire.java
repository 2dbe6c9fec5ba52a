/*
 * Keeps a questionnaire's score groups: loadFields replaces the list with one ScoreGroup per
 * ScoreGroup child tag, in document order. saveFields appends each group's XML back as a child
 * tag.
 */
package app.clinical;

import java.util.ArrayList;

public class Questionnaire extends BaseFormItem {

	/*
	 * Local data
	 */
	private SmartList<ScoreGroup> scoreGroups = null;
	
	@Override
	public void loadFields(XmlTag xmlTag) {
		scoreGroups = new SmartList<ScoreGroup>();
		ArrayList<XmlTag> nodes = xmlTag.getChildrenNamed("ScoreGroup");
		int len = nodes.size();
		for(int i = 0; i < len; ++i){
			XmlTag node = nodes.get(i);
			ScoreGroup scoreGroup = new ScoreGroup();
			scoreGroup.load(node);
			scoreGroups.add(scoreGroup);
		}
	}

	@Override
	public void saveFields(XmlTag xmlTag) {
		// Requires loadFields to have run first, since scoreGroups starts null and size() would
		// throw NullPointerException.
		int len = scoreGroups.size();
		for(int i = 0; i < len; ++i){
			ScoreGroup scoreGroup = scoreGroups.get(i);
			xmlTag.addChildTag(scoreGroup.toXml());
		}
	}
	
	/**
	 * Returns the list of scoreGroups.
	 * 
	 * @return list of scoreGroups.
	 */
	public SmartList<ScoreGroup> getScoreGroups(){
		return scoreGroups;
	}

	@Override
	public String getTagName() {
		return "Questionnaire";
	}
}
