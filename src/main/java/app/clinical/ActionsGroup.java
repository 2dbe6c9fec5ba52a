package app.clinical;

/**
 * Fake component grouping actions; it is never read from or written to xml.
 */
public class ActionsGroup extends ProtocolNode {

	/**
	 * Filled only through addAction, since loadFields reads nothing.
	 */
	private SmartList<FlaggedEntity> actions = new SmartList<FlaggedEntity>();
	
	@Override
	public void loadFields(XmlTag xmlTag) {
		Diagnostics.reportMessage("Should not be reading xml - fake component");
	}

	@Override
	public void saveFields(XmlTag xmlTag) {
		Diagnostics.reportMessage("Should not be writing xml - fake component");
	}

	public void addAction(FlaggedEntity flaggedEntity){
		actions.add(flaggedEntity);
	}
	
	/**
	 * Returns false if one or more actions is not required.
	 */
	@Override
	public boolean isRequired(){
		// An empty group reports required. The loop stops at the first action that is not
		// required.
		int len = actions.size();
		for(int i = 0; i < len; ++i){
			boolean isRequired = actions.get(i).isRequired();
			if(!isRequired){
				return false;
			}
		}
		return true;
	}
	
	@Override
	public String getTagName() {
		return "ActionsGroup";
	}

	@Override
	public String getTitle() {
		return null;
	}
}
