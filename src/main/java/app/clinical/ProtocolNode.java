/*
 * Base class for template nodes that are read from and written to XML. parseChildren chooses a
 * factory from the Template's type code; each factory maps a tag name to a concrete subclass, and
 * MissingItem stands in when nothing matches. Every node then gets the template ids and loads its
 * common data in a fixed order: sequence number, position, dependency mode, dependencies, and last
 * the subclass's own loadFields. toElement writes the same pieces back in the same order before
 * saveFields, and appendAll applies it to a list. Subclasses supply the tag name, title, required
 * flag and field persistence.
 */
package app.clinical;

import java.util.ArrayList;

public abstract class ProtocolNode implements LookupConstants {

	/**
	 * Orders nodes by position, and a node with no Position gets the key -1.
	 */
	public static final SortKeyComparator<ProtocolNode> sortKey = new SortKeyComparator<ProtocolNode>() {

		public Long primaryKey(ProtocolNode protocolNode) {
			return Long.valueOf(protocolNode.getPosition());
		}
	};

	/**
	 * Null means the attribute was absent; toElement writes these two only when present.
	 */
	private Long sequenceNumber = null;
	private Long position = null;
	/**
	 * -1 means no dependencyMode child was read, and in that case writeDependencyMode writes
	 * nothing.
	 */
	private int dependencyMode = -1;
	private SmartList<ReadCodeDependency> dependencies;
	private int depth;

	/** Local unique identifier along the lines of a UID */
	private String uniqueId;

	/** Unique id of the template version that contains this node */
	private String originalUniqueId;

	public ProtocolNode() {
		this.dependencies = new SmartList();
		this.depth = 0;
		this.uniqueId = null;
		this.originalUniqueId = null;
	}

	public void setDepth(int depth) {
		this.depth = depth;
	}

	public void addDependency(ReadCodeDependency dependency) {
		dependencies.add(dependency);
	}

	/**
	 * Appends to the existing dependency list, so loading the same node twice would duplicate its
	 * dependencies.
	 */
	private void loadDependencies(XmlTag parent) {
		ArrayList children = parent.getChildrenNamed("dependency");
		int total = children.size();

		for(int i = 0; i < total; i++) {
			XmlTag child = (XmlTag) children.get(i);
			ReadCodeDependency dependency = new ReadCodeDependency();

			dependency.readFrom(child);
			this.addDependency(dependency);
		}
	}

	private void loadDependencyMode(XmlTag ele) {
		// With no dependencyMode child the current mode is left as it is, normally -1.
		XmlTag element = ele.getSingleChildNamed("dependencyMode");
		if(element == null) {
			return;
		}

		dependencyMode = element.getInt("mode");
	}

	/**
	 * loadFields runs last, so the common values and context ids are already set when a subclass
	 * loads its own fields.
	 */
	private void loadCommon(XmlTag reader) {
		sequenceNumber = reader.getLongObject("SequenceNumber");
		position = reader.getLongObject("Position");
		loadDependencyMode(reader);
		loadDependencies(reader);
		loadFields(reader);
	}

	private void writeDependencies(XmlTag writer) {
		for(int i = 0; i < dependencies.size(); i++) {
			ReadCodeDependency dependency = dependencies.get(i);

			dependency.writeTo(writer);
		}
	}

	private void writeDependencyMode(XmlTag writer) {
		if(dependencyMode == -1){
			return;
		}
		XmlTag modeElement = new XmlTag("dependencyMode");
		modeElement.setInt("mode", dependencyMode);
		writer.addChildTag(modeElement);
	}

	/**
	 * The tag name comes from the subclass, and the write order mirrors loadCommon.
	 */
	private XmlTag toElement() {
		XmlTag element = new XmlTag(getTagName());

		element.setLongIfPresent("SequenceNumber", sequenceNumber);
		element.setLongIfPresent("Position", position);

		writeDependencyMode(element);
		writeDependencies(element);
		saveFields(element);
		return element;
	}

	public static void appendAll(SmartList<ProtocolNode> entries, XmlTag parent) {
		int total = entries.size();

		for(int i = 0; i < total; i++) {
			ProtocolNode node = entries.get(i);
			XmlTag element = node.toElement();

			parent.addChildTag(element);
		}
	}

	/**
	 * Each child element becomes exactly one node, so the result has as many entries as there are
	 * children. An unexpected template type is logged once per child, and every node then falls
	 * back to MissingItem.
	 */
	public static SmartList<ProtocolNode> parseChildren(XmlTag parent, Template context) {
		ProtocolNode nodeInstance;
		int type = context.getType();
		ArrayList children = parent.getChildren();
		SmartList<ProtocolNode> nodes = new SmartList<ProtocolNode>();

		for(int i = 0, total = children.size(); i < total; i++) {
			XmlTag element = (XmlTag) children.get(i);
			// Reset on each pass so that a node from the previous child is never reused.
			nodeInstance = null;

			if (type == 0) {
				nodeInstance = createPageNode(element);
			} else if (type == 1) {
				nodeInstance = createQuestionnaireNode(element);
			} else if (type == 2) {
				nodeInstance = createViewNode(element);
			} else if (type == 3) {
				nodeInstance = createTriggerNode(element);
			} else if (type == 4) {
				nodeInstance = createUrlNode(element);
			} else if(type == 5) {
				nodeInstance = createTaskNode(element);
			} else {
				AppLogger.reportMessage("Unexpected type " + type);
			}

			// Unrecognised tag names still produce a MissingItem with its common data loaded, so
			// no element is lost from the list.
			if (nodeInstance == null) {
				nodeInstance = new MissingItem();
			}

			// Context ids are set before loadCommon, which lets loadFields read them.
			nodeInstance.setContext(context);
			nodeInstance.loadCommon(element);
			nodes.add(nodeInstance);
		}
		return nodes;
	}

	/**
	 * Type 3 covers both the trigger tags and the Node* flow tags. NotSupported maps to a
	 * placeholder action, and any other name returns null.
	 */
	private static ProtocolNode createTriggerNode(XmlTag element) {
		String name = element.getName();
		if(name.equals("TriggerReadCodeEntered")){
			return new TriggerReadCodeEntered();
		} else  if(name.equals("TriggerFreeTextEntered")){
			return new TriggerFreeTextEntered();
		} else if(name.equals("TriggerNumericValueAdded")){
			return new NumericValueTrigger();			
		} else if(name.equals("TriggerMedicationPrescribedSpecificDrugs")){
			return new SpecificDrugTrigger();
	    } else if(name.equals("NodeStart")){
			return new StartNode();
		} else if(name.equals("NodeInformation")){
			return new NodeInformation();
		} else if(name.equals("NodeQuestion")){
			return new NodeQuestion();
		} else if(name.equals("NodeAction")){
			return new NodeAction();
		} else if(name.equals("NodeLink")){
			return new NodeLink();
		} else if(name.equals("NotSupported")) {
			return new UnsupportedProtocolAction();
		}
		return null;
	}

	private static ProtocolNode createQuestionnaireNode(XmlTag element) {
		String name = element.getName();
		if (name.equals("Questionnaire")) {
			return new Questionnaire();
		} else if (name.equals("Section")) {
			return new QuestionnaireSection();
		} else if (name.equals("ListAnswers")) {
			return new ListQuestion();
		} else if (name.equals("Textual")) {
			return new TextualQuestion();
		} else if (name.equals("Date")) {
			return new DateQuestion();
		} else if (name.equals("Information")) {
			return new InformationRecord();
		} else if (name.equals("Table")) {
			return new TableElement();
        } else if (name.equals("NumericReading")) {
            return new NumericReadingQuestion();
        }
		return null;	
	}

	/**
	 * Unlike the other factories, this one logs a warning for an unknown name before returning
	 * null.
	 */
	private static ProtocolNode createTaskNode(XmlTag element) {
		ProtocolNode node = null;
		String name = element.getName();
		if(name.equals("TaskTemplate")) {
			node =  new TaskTemplate();
		} else {
			Logger.logWarning("Unexpected name [" + name + "]");
		}
		return node;
	}

	/**
	 * Type 0 page items. Several tag names map to classes with different names, for example
	 * MedicalDrawing maps to MedicalDrawing2.
	 */
	private static ProtocolNode createPageNode(XmlTag element) {
		String name = element.getName();
		if (name.equals("Page")) {
			return new Page();
		}else if (name.equals("CTV3Numerical")) {
			return new NumericItem();
		}else if (name.equals("CTV3TickBox")) {
			return new CTV3TickBox();
		}else if (name.equals("TemplateBody")) {
			return new TemplateBody();
		}else if (name.equals("CTV3SelectList")) {
			return new Ctv3SelectList();
		}else if (name.equals("CTV3QualifierList")) {
			return new Ctv3QualifierList();
		}else if (name.equals("CTV3Notes")) {
			return new Ctv3Notes();
		}else if (name.equals("CTV3Date")) {
			return new Ctv3DateField();
		}else if (name.equals("CTV3ScoredAssessment")) {
			return new ScoredAssessment();
		}else if (name.equals("Heading")) {
			return new HeadingItem();
		}else if (name.equals("Line")) {
			return new LineItem();
		}else if (name.equals("Image")) {
			return new ImageItem();
		}else if (name.equals("ViewLatestVersion")){
			return new ViewLatestVersion();
		}else if (name.equals("RecordLanguage")){
			return new RecordLanguage();
		}else if (name.equals("RecordEthnicity")){
			return new RecordEthnicity();
		}else if (name.equals("CTV3LimitedSelection")){
			return new CTV3LimitedSelection();
		}else if (name.equals("MedicalDrawing")){
			return new MedicalDrawing2();
		}else if (name.equals("TemplateTo")){
			return new TemplateToElement();
		}else if (name.equals("Hyperlink")){
			return new HyperlinkItem();
		}else if (name.equals("BmiCalculator")) {
			return new BmiCalculatorItem();
		} else if (name.equals("BloodPressure")) {
			return new BloodPressure();
		}

		return null;
	}

	private static ProtocolNode createUrlNode(XmlTag element) {
		String name = element.getName();
		if(name.equals("UrlRoot")){
			return new UrlRoot();
		} 

		return null;
	}

	private static ProtocolNode createViewNode(XmlTag element) {
		String name = element.getName();
        if (name.equals("ViewBody")){
			return new ViewBody();
		}else if (name.equals("CTV3Items")){
			return new Ctv3ItemFilter();
		}else if (name.equals("Separator")){
			return new Separator();
		}else if (name.equals("Medication")){
			return new MedicationCriteria();
		}else if (name.equals("MedicationTemplate")){
			return new MedicationTemplate();
		}else if (name.equals("SensitivitiesAllergies")){
			return new SensitivityAllergies();
		}else if (name.equals("Numerics")){
			return new Numerics();
		}else if (name.equals("Journal")){
			return new JournalFilter();
		}else if (name.equals("Referrals")){
			return new ReferralsItem();
		}else if (name.equals("Relationships")){
			return new RelationshipsSection();
		}else if(name.equals("Demographics")){
			return new DemographicsSection();
		} else if(name.equals("Schools")){
			return new SchoolsList();
		} else if(name.equals("Vaccinations")){
			return new VaccinationList();
		} else if (name.equals("VaccinationConsents")) {
			return new VaccinationConsentFilter();
		} else if (name.equals("Problems")){
			return new ProblemsSection();
		} else if(name.equals("Reminders")){
			return new RemindersFilter();
		} else if(name.equals("SpecialNotes")){
			return new SpecialNotes();
		} else if(name.equals("ReferralAllocations")){
			return new ReferralAllocationList();
		}

		return null;
	}

	/**
	 * Copies the template's unique id and version unique id; these are what getUniqueId and
	 * getOriginalUniqueId return.
	 */
	public void setContext(Template template) {
		this.uniqueId = template.getTemplateUniqueId();
		this.originalUniqueId = template.getTemplateVersionUniqueId();
	}

	public EntityWidget createWrapper() {
		return new UnsupportedItemWrapper(this);
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public String getOriginalUniqueId() {
		return originalUniqueId;
	}

	public SmartList<ReadCodeDependency> getDependencies() {
		return dependencies;
	}

	public int getDepth() {
		return depth;
	}

	public int getDependencyMode() {
		return dependencyMode;
	}

	/**
	 * Returns -1 when no Position was loaded.
	 */
	public long getPosition() {
		if(this.position == null){
			return -1;
		}
		return this.position;
	}

	/**
	 * Returns the read code description looked up for the value; no escaping happens here.
	 */
	public String escapeValue(String value) {
		return ReadCode.getDescription(value);
	}

	public abstract void loadFields(XmlTag reader);

	public abstract void saveFields(XmlTag writer);

	public abstract String getTitle();

	public abstract String getTagName();

	/**
	 * Bitwise test: with value 5 (binary 101), flag 4 gives true and flag 2 gives false.
	 */
	public boolean hasFlag(long value, long flag) {
		return (value & flag) > 0;
	}

	public abstract boolean isRequired();

	public boolean isRepeatable() {
		return false;
	}

	public int getPriority() {
		return 0;
	}

	public FlaggedEntity getChildren() { return null; }

	public boolean isEnabled() { return true; }

	public Long getSequenceNumber() { return this.sequenceNumber; }
}
