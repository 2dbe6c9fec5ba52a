package app.clinical;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Stored answers to a questionnaire template, with weighted score totals. They are read from and
 * written to XML under the tag Questionnaire.
 */
public class Questionnaire2 extends AbstractEventLink implements ItemDetail
{
	/**
	 * These modes are compared with ==, not as bit flags. Any value other than MODE_UPDATE makes
	 * every comment get a new note.
	 */
	public static int MODE_UPDATE = 1;
	public static int MODE_CLEAR = 3;
	/**
	 * A list of the answers to each question.
	 */
	private SmartList<QuestionItem2> answers = null;
	/**
	 * The UniqueId of the template used for this questionnaire.
	 */
	private String templateId = null;
	/**
	 * The version number of the template used for this questionnaire.
	 */
	private long versionNumber = -1;
	/**
	 * The total score given for this questionnaire.
	 */
	private float totalScore = 0;
	private String eventIdFinalized = null;

	public static void syncComments(Questionnaire2 questionnaire,
			SmartList<QuestionItem2> answers, Event event, int modeFlags)
	{
		// Links each answer comment to a ConsultationNote and stores the note's unique id back on
		// the comment. In MODE_CLEAR each answer's comments are first replaced with an empty list,
		// so the inner loop then has nothing to write for that answer.
		int answersSize = answers.size();
		for (int i = 0; i < answersSize; i++)
		{
			QuestionItem2 answer = answers.get(i);
			if (modeFlags == MODE_CLEAR)
			{
				//Get rid of any old comments to be rewritten later
				answer.setComments(new SmartList<CommentData>());
			}
			ArrayList comments = answer.getComments();
			int commentsSize = comments.size();
			for (int j = 0; j < commentsSize; j++)
			{
				CommentData comment = (CommentData)comments.get(j);
				String ownerId = comment.getNoteUniqueId();
				ConsultationNote target = null;
				String text = comment.getFallbackId();
				if (modeFlags == MODE_UPDATE &&
						!StringUtils.isEmpty(ownerId))
				{
					//Find existing comment and update its text
					target = questionnaire.findNoteByUniqueId(ownerId);
					if (target != null)
					{
						target.setText(text);
						target.markDirtyForSave();
					}
				}
				if (target == null)
				{
					//We are in "clear and write" mode, or this is a new comment
					target = ConsultationNote.create(text, questionnaire, event);
				}
				comment.setNoteUniqueId(target.getUniqueId());
			}
		}
	}

	public static Questionnaire2 buildEvent(Patient patient,
			Template template, Questionnaire2 questionnaire,
			SmartList<QuestionItem2> answers, boolean finalize, int modeFlags,
			HashMap<AddableItem, SmartList<QuestionAnswer>> codeToAnsweredQuestions,
			SmartList<Question> questions, MultiValueMap<String, BigDecimal> totals)
	{
		// totals must be filled here before computeTotalScore reads them.
		computeSectionWeights(answers, codeToAnsweredQuestions, questions, totals);
		float newTotal = computeTotalScore(totals);
		Event event = patient.getCurrentEventOrCreate();
		String templateId = template.getTemplateUniqueId();
		long versionNumber = template.getVersionNumber();
		// A null questionnaire makes a new one, attached to the current event and added to the
		// patient. An existing one is only marked dirty and keeps its original event.
		if (questionnaire == null)
		{
			questionnaire = new Questionnaire2();
			questionnaire.markNew();
			questionnaire.setEvent(event);
			patient.getQuestionnaires().add(questionnaire);
		}
		else
		{
			questionnaire.markDirtyForSave();
		}
		questionnaire.setTemplateId(templateId);
		questionnaire.setVersionNumber(versionNumber);
		questionnaire.setAnswers(answers);
		questionnaire.setTotalScore(newTotal);
		if (finalize)
		{
			// Finalising records the current event id, which getFinalisedDate later turns into
			// that event's date. Without finalize, any earlier value is left as it was.
			questionnaire.setEventIdFinalized(event.getUniqueId());
		}
		// Runs after setAnswers, so the notes are linked to the answers now stored on the
		// questionnaire.
		syncComments(questionnaire, answers, event, modeFlags);
		return questionnaire;
	}

	/**
	 * Set the values of each score returned by this questionnaire.
	 * @param template The template this questionnaire is filled with.
	 * @param totals The hash map used to calculate the total of each score.
	 * @param scores A list of the scores returned by this questionnaire.
	 */
	public static void collectScores(Template template,
			MultiValueMap<String, BigDecimal> totals, SmartList<AddableItem> scores)
	{
		// Every key in totals must have a matching score in the template. Scores with no code are
		// skipped, and each total is rounded to two places.
		ArrayList<String> ids = totals.keyList();
		for (int i = 0; i < ids.size(); i++)
		{
			String id = ids.get(i);
			ScoreGroup tScore = template.getQuestionnaireItem(id);
			String cdField = tScore.getRc();
			if (StringUtils.isNullOrEmpty(cdField) == false)
			{
				float total = NumericUtils.roundFloat(totals.get(id).floatValue(), 2);
				scores.add(new AddableItem(cdField, total));
			}
		}
	}
	
	/**
	 * Only answers whose question has a score id contribute to their section's weight. Null
	 * answers and null questions are skipped.
	 */
	private static void accumulateSectionWeights(    SmartList<QuestionItem2> answers,      MultiValueMap<QuestionnaireSection, BigDecimal> sectionWeights)
	{  
		int answersSize = answers.size();
		for (int i = 0; i < answersSize; i++)
		{
			QuestionItem2 answer = answers.get(i);
			if (answer != null)
			{
				Question question = answer.getQuestion();
				if (question != null &&
						!StringUtils.isNullOrEmpty(question.getScoreId()))
				{
					SmartList<QuestionAnswer> answersToQuestion = answer.getAnswers();
					QuestionnaireSection section = answer.getSection();
					accumulateWeights(sectionWeights, section, answersToQuestion);
				}
			}
		}
	}
	/**
	 * Each answer multiplies its section weight, which starts at 1. Scoring type 1 uses score/100
	 * as the factor, and any other type uses 1. For example, answers of 50 and 80 give 1 × 0.50 ×
	 * 0.80 = 0.40.
	 */
	private static void accumulateWeights(
			MultiValueMap<QuestionnaireSection, BigDecimal> weights,
			QuestionnaireSection section, SmartList<QuestionAnswer> answersToQuestion)
	{
		for (int k = 0; k < answersToQuestion.size(); k++)
		{
			QuestionAnswer answer = answersToQuestion.get(k);
			Integer scoringType = answer.getScoringType();
			double score = 1d;
			if (scoringType != null &&
					scoringType.intValue() == 1)
			{
				score = (double)answer.getScore() / 100;
			}
			BigDecimal multiplier = NumericUtils.toBigDecimal((float)score, 2);
			//Accumulate into the question section's total
			BigDecimal sectionTotal = weights.get(section);
			if (sectionTotal == null)
			{
				sectionTotal = new BigDecimal(1);
			}
			sectionTotal = sectionTotal.multiply(multiplier);
			// The weight is rounded to two places after every multiplication, so small factors can
			// vanish: 0.05 × 0.05 = 0.0025 is stored as 0.00.
			weights.put(section, NumericUtils.toBigDecimal(sectionTotal.floatValue(), 2));
		}
	}

	/**
	 * Only scoring type null or 0 adds to totals. Type 1 answers act as section multipliers
	 * instead. For example, a score of 10 in a section weighted 0.40 adds 4.00 to its score id's
	 * total.
	 */
	private static void accumulateScore(     MultiValueMap<String, BigDecimal> totals,       QuestionAnswer answer,
			QuestionItem2 questionItem,
			MultiValueMap<QuestionnaireSection, BigDecimal> sectionWeights)
	{
		Question question = questionItem.getQuestion();
		QuestionnaireSection questionSection = questionItem.getSection();
		String scoreId = question.getScoreId();
		if (StringUtils.isNullOrEmpty(scoreId))
		{
			return;
		}
		BigDecimal score = NumericUtils.toBigDecimal(answer.getScore(), 2);
		Integer scoringType = answer.getScoringType();
		if (scoringType == null ||
				scoringType.intValue() == 0)
		{
			BigDecimal sectionScore = sectionWeights.get(questionSection);
			if (sectionScore != null)
			{
				score = score.multiply(sectionScore);
			}
			BigDecimal helper = totals.get(scoreId);
			if (helper == null)
			{
				helper = new BigDecimal(0);
			}
			helper = helper.add(score);
			totals.put(scoreId, helper);
		}
	}

	private boolean isUpdating()
	{
		return isOwnedByCurrentUser();
	}

	/**
	 * Compute the section weights of the given answers.
	 * @param answers The answers to compute the section weights of.
	 * @param codeToAnsweredQuestions The map of read codes to lists of questions.
	 * @param questions The list of questions used to answer a template.
	 * @param totals The hash map used to calculate the total of each score.
	 */
	public static void computeSectionWeights(
			SmartList<QuestionItem2> answers,
			HashMap<AddableItem, SmartList<QuestionAnswer>> codeToAnsweredQuestions,
			SmartList<Question> questions, MultiValueMap<String, BigDecimal> totals)
	{
		// All section weights must be complete before any score is added, because each score is
		// scaled by its section's final weight.
		MultiValueMap<QuestionnaireSection, BigDecimal> sectionWeights =
			new MultiValueMap<QuestionnaireSection, BigDecimal>();
		accumulateSectionWeights(answers, sectionWeights);
		// Then build the indexes as normal, but scale the scores as we go.
		int answersSize = answers.size();
		for (int i = 0; i < answersSize; i++)
		{
			QuestionItem2 answer = answers.get(i);
			indexAnswers(codeToAnsweredQuestions, answer, questions, totals, sectionWeights);
		}
	}

	/**
	 * Compute the total score of the given hash map of weighted scores.
	 * @param totals The hash map used to calculate the total of each score.
	 * @return The total score of the given hash map of weighted scores.
	 */
	public static float computeTotalScore(MultiValueMap<String, BigDecimal> totals)
	{
		// Sums the totals of every score id. An empty map gives 0.
		BigDecimal total = new BigDecimal(0);
		ArrayList totalValues = SmartList.valuesOf(totals);
		int totalValuesSize = totalValues.size();
		for (int i = 0;
				i < totalValuesSize;
				i++)
		{
			total = total.add((BigDecimal) totalValues.get(i));
		}
		return NumericUtils.roundFloat(total.floatValue(), 2);
	}

	private static void indexAnswers(HashMap<AddableItem, SmartList<QuestionAnswer>> codeToAnsweredQuestions,
			QuestionItem2 questionItem, SmartList<Question> questions,
			MultiValueMap<String, BigDecimal> totals,
			MultiValueMap<QuestionnaireSection, BigDecimal> sectionWeights)
	{
		// The question is added to questions even when it has no answers. Each answer is listed
		// under every code it carries, and is then scored.
		final ArrayList answerList = questionItem.getAnswers();
		Question question = questionItem.getQuestion();
		if (question != null)
		{
			questions.add(question);
		}
		if (CollectionUtils.isNullOrEmpty(answerList))
		{
			return;
		}
		int answersSize = answerList.size();
		for (int j = 0; j < answersSize; j++)
		{
			final QuestionAnswer answer = (QuestionAnswer) answerList.get(j);
			ArrayList codeList = answer.getCtv3Codes();
			for (int k = 0; k < codeList.size(); k++)
			{
				final AddableItem code = (AddableItem) codeList.get(k);
				SmartList<QuestionAnswer> answeredQuestions =
					codeToAnsweredQuestions.get(code);
				if (answeredQuestions == null)
				{
					answeredQuestions = new SmartList<QuestionAnswer>();
					codeToAnsweredQuestions.put(code, answeredQuestions);
				}
				answeredQuestions.add(answer);
			}
			accumulateScore(totals, answer, questionItem, sectionWeights);
		}
	}

	public void setAnswers(SmartList<QuestionItem2> answers)
	{
		this.answers = answers;
	}

	public void setEventIdFinalized(String eventIdFinalized)
	{
		this.eventIdFinalized = eventIdFinalized;
	}

	/**
	 * Get the template UniqueId for this questionnaire.
	 * @return The template UniqueId for this questionnaire.
	 */
	public String getTemplateId()
	{
		return templateId;
	}

	@Override
	public void readFields(XmlTag dataObject)
	{
		templateId = dataObject.getAttributeValue("TemplateUniqueId");
		versionNumber = dataObject.getLong("VersionNumber");
		totalScore = dataObject.getFloat("TotalScore");
		eventIdFinalized = dataObject.getAttributeValue("EventIdFinalized");
		// A missing Answers tag gives an empty list, so later loops over answers never see null.
		XmlTag answersTag = dataObject.getSingleChildNamed("Answers");
		if (answersTag != null)
		{
			final ArrayList children = answersTag.getChildren();
			final int size = children.size();
			answers = new SmartList<QuestionItem2>(size);
			for (int i = 0; i < size; i++)
			{
				final XmlTag child = (XmlTag) children.get(i);
				QuestionItem2 item = QuestionItem2.create(child);
				item.readFrom(child);
				answers.add(item);
			}
		}
		else
		{
			answers = new SmartList<QuestionItem2>(0);
		}
	}

	/**
	 * Set the template UniqueId for this questionnaire.
	 * @param templateId The unique Id of the template used for this questionnaire.
	 */
	public void setTemplateId(String templateId)
	{
		this.templateId = templateId;
	}

	/**
	 * Set the total score for this questionnaire.
	 * @param totalScore The total score for this questionnaire.
	 */
	public void setTotalScore(float totalScore)
	{
		this.totalScore = totalScore;
	}

	/**
	 * Set the versionNumber for this questionnaire
	 * @param versionNumber The versionNumber for this questionnaire.
	 */
	public void setVersionNumber(long versionNumber)
	{
		this.versionNumber = versionNumber;
	}

	@Override
	public void substituteIds(HashMap<String, String> offLineMapping)
	{
		// The finalised event id, the template id and each answer are mapped through
		// offLineMapping after the base class maps its own ids.
		super.substituteIds(offLineMapping);
		this.eventIdFinalized = ClinicalEntity.substituteUniqueId("Event", eventIdFinalized, offLineMapping);
		this.templateId = ClinicalEntity.substituteUniqueId("Template", templateId, offLineMapping);
		int size = answers.size();
		for (int i = 0; i < size; i++)
		{
			QuestionItem2 answer = answers.get(i);
			answer.applyValues(offLineMapping);
		}
	}

	@Override
	public SmartList<String> getItems(Patient pat)
	{
		String description = Localizer.translateSimple("Answered Questionnaire");
		Template template = Template.findLatest(templateId, Template.TYPE_QUESTIONNAIRE);
		if (template != null)
		{
			description += " - " + template.getName();
		}
		DateTime dateFinalized = getFinalisedDate();
		if (dateFinalized != null)
		{
			description += Localizer.formatObject(" - finalised: {0}", dateFinalized);
		}
		return SmartList.singleton(description);
	}

	@Override
	public void writeFields(XmlTag dataObject, boolean forBackup)
	{
		dataObject.setAttribute("TemplateUniqueId", templateId);
		dataObject.setLong("VersionNumber", versionNumber);
		dataObject.setFloat("TotalScore", totalScore);
		// EventIdFinalized is written only when set, while the other attributes are always
		// written.
		dataObject.setStringIfNotEmpty("EventIdFinalized", eventIdFinalized);
		XmlTag answersTag = new XmlTag("Answers");
		int size = answers.size();
		for (int i = 0; i < size; i++)
		{
			QuestionItem2 answer = answers.get(i);
			answersTag.addChildTag(answer.toDataObject());
		}
		dataObject.addChildTag(answersTag);
	}

	@Override
	protected SmartList<? extends AbstractEventLink> getSiblingItems()
	{
		return getPatient().getQuestionnaires();
	}

	@Override
	public void refresh()
	{
		// Only the user who owns this questionnaire gets the answers screen reopened on refresh.
		if (isUpdating())
		{
			QuestionnaireScreen2.viewAnswers(this);
		}
	}

	@Override
	public String getNameFor(Patient pat)
	{
		String description = "";
		Template template = Template.findLatest(templateId,
			1);
		if (template != null)
		{
			description = template.getName();
		}
		else
		{
			description = Localizer.translateSimple("Answered Questionnaire");
		}
		return description;
	}

	@Override
	public String getTitleIcon()
	{
		String icon = null;
		if (isUpdating())
		{
			icon = "phoenix_change_screens";
		}
		else
		{
			icon = super.getTitleIcon();
		}
		return icon;
	}

	@Override
	public ClinicalEntity newEmptyInstance()
	{
		return new Questionnaire2();
	}

	/**
	 * Get the answers of this questionnaire.
	 * @return The answers of this questionnaire.
	 */
	public SmartList<QuestionItem2> getAnswers()
	{
		return answers;
	}

	public DateTime getFinalisedDate()
	{
		// Null when the questionnaire is not finalised, or when the patient no longer has the
		// recorded event.
		DateTime result = null;
		if (!StringUtils.isEmpty(eventIdFinalized))
		{
			Event event = getPatient().findEvent(eventIdFinalized);
			if (event != null)
			{
				result = event.getDtEvent();
			}
		}
		return result;
	}

	/**
	 * Get the version number for this questionnaire.
	 * @return The version number for this questionnaire.
	 */
	public long getVersionNumberValue()
	{
		return versionNumber;
	}

	@Override
	public String getDisplayText(Patient p)
	{
		return "";
	}

	@Override
	public boolean isNoteOnly()
	{
		return true;
	}

	@Override
	public SmartList<SmartList<String>> getNestedItems(Patient p)
	{
		return null;
	}

	@Override
	public short getIcon()
	{
		return 35;
	}

	@Override
	public boolean getShouldBeDisplayed()
	{
		return true;
	}

	@Override
	public String getTagName()
	{
		return "Questionnaire";
	}

	@Override
	public String getTypeDescription()
	{
		return "Questionnaire";
	}
}
