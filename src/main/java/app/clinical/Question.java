/*
 * Abstract base for questionnaire questions. loadFields and saveFields move its attributes, an
 * HTMLQuestion child, and Answer and DependentAnswer children between the question and an XML tag.
 * resolveStatus uses the group's selected answers to decide whether the question's dependencies
 * are met. Subclasses supply newResponse, which createResponse wraps.
 */
package app.clinical;

import java.util.ArrayList;

public abstract class Question extends BaseFormItem
{
	private Integer rgb = null;

	private String questionNumber = null;

	private String questionId = null;

	private String scoreId = null;

	private String htmlQuestion = null;

	private long flags = -1L;

	private SmartList<QuestionAnswer> answers = null;

	private SmartList<String> dependentAnswers = null;

	/**
	 * Needs an HTMLQuestion child to be present, and Flags falls back to 0 when missing. Both
	 * answer lists are built anew here, and saveFields relies on them being non-null.
	 */
	@Override
	public void loadFields(XmlTag tag)
	{
		rgb = tag.getIntegerObject("RGB");

		questionNumber = tag.getAttributeValue("QuestionNumber");

		questionId = tag.getAttributeValue("QuestionId");

		scoreId = tag.getAttributeValue("ScoreId");

		XmlTag childTag = tag.getSingleChildNamed("HTMLQuestion");
		htmlQuestion = childTag.getValue();

		flags = tag.getLongOr("Flags", 0L);

		readAnswers(tag);
		readDependentAnswers(tag);
	}

	/**
	 * Call loadFields first, because writeAnswers and writeDependentAnswers iterate the lists it
	 * creates.
	 */
	@Override
	public void saveFields(XmlTag tag)
	{
		tag.setInteger("RGB", rgb);
		tag.setStringIfNotEmpty("QuestionNumber", questionNumber);
		tag.setAttribute("QuestionId", questionId);
		tag.setStringIfNotEmpty("ScoreId", scoreId);

		XmlTag hq = new XmlTag("HTMLQuestion");
		hq.setValueFlagged(htmlQuestion);
		tag.addChildTag(hq);

		tag.setLongOffset("Flags", flags, 0);

		writeAnswers(tag);
		writeDependentAnswers(tag);
	}

	private void readAnswers(XmlTag tag)
	{
		answers = new SmartList<>();
		ArrayList<XmlTag> children = tag.getChildrenNamed("Answer");
		int count = children.size();

		for (int i = 0; i < count; i++)
		{
			XmlTag elem = children.get(i);
			QuestionAnswer answer = new QuestionAnswer();
			answer.read(elem);
			answers.add(answer);
		}
	}

	private void readDependentAnswers(XmlTag tag)
	{
		dependentAnswers = new SmartList<>();
		ArrayList<XmlTag> children = tag.getChildrenNamed("DependentAnswer");
		int count = children.size();

		for (int i = 0; i < count; i++)
		{
			XmlTag elem = children.get(i);
			String dependentAnswerId = elem.getValue();
			dependentAnswers.add(dependentAnswerId);
		}
	}

	private void writeAnswers(XmlTag tag)
	{
		int count = answers.size();

		for (int i = 0; i < count; i++)
		{
			QuestionAnswer answer = answers.get(i);
			tag.addChildTag(answer.toRecord());
		}
	}

	private void writeDependentAnswers(XmlTag tag)
	{
		int count = dependentAnswers.size();

		for (int i = 0; i < count; i++)
		{
			String dependentAnswerId = dependentAnswers.get(i);
			XmlTag elem = new XmlTag("DependentAnswer", dependentAnswerId);
			tag.addChildTag(elem);
		}
	}

	public boolean isAnswerable()
	{
		return false;
	}

	public QuestionItem2 newResponse()
	{
		return null;
	}

	/**
	 * Returns null whenever newResponse does, as the base version does. Otherwise the item is
	 * linked to the section and this question's id and starts with an empty comment list.
	 */
	public final QuestionItem2 createResponse(QuestionnaireSection currentSection)
	{
		QuestionItem2 item = newResponse();

		if (item != null)
		{
			item.setSection(currentSection);
			item.setQuestionUniqueId(getQuestionId());
			item.setComments(new SmartList<>());
		}

		return item;
	}

	public boolean isVisibleFor(QuestionItem2 item)
	{
		return true;
	}

	public ViewItem createUnsupportedControl(Screen screen, QuestionItem2 item)
	{
		return screen.createBodyLabel("Unsupported component");
	}

	/**
	 * Collects each answer's unique id in order; the list is empty when answers is null.
	 */
	public SmartList<String> getAnswerTexts()
	{
		ArrayList<QuestionAnswer> answers = getAnswers();
		SmartList<String> answerIds = new SmartList<>();

		if (answers != null)
		{
			int count = answers.size();

			for (int i = 0; i < count; i++)
			{
				QuestionAnswer answer = (answers.get(i));
				String answerId = answer.getAnswerUniqueId();
				answerIds.add(answerId);
			}
		}

		return answerIds;
	}

	public SmartList<QuestionAnswer> getAnswers()
	{
		return answers;
	}

	public String getHtmlQuestion()
	{
		return htmlQuestion;
	}

	public String getQuestionId()
	{
		return questionId;
	}

	public String getQuestionNumber()
	{
		return questionNumber;
	}

	public String getScoreId()
	{
		return scoreId;
	}

	public boolean hasFlag(long flag)
	{
		return hasFlag(flags, flag);
	}

	/**
	 * A question is mandatory when hasFlag is true for the flag value 16.
	 */
	public boolean isMandatory()
	{
		return hasFlag(16L);
	}

	/**
	 * Passing null for all answers means resolveStatus can only give MET or UNMET here, never
	 * UNRESOLVED.
	 */
	public boolean isSatisfied(SmartList<Question> questions, ExtendedHashSet<String> answerIds)
	{
		return resolveStatus(questions, null, answerIds) == DependencyStatus.MET;
	}

	public void setAnswers(SmartList<QuestionAnswer> answers)
	{
		this.answers = answers;
	}

	@Override
	public String toString()
	{
		return (hashCode() + ":" + questionId + ":" + questionNumber + ":" + htmlQuestion);
	}

	/**
	 * A question with no dependent answers is MET. Otherwise, for each question in the group,
	 * every answer id it shares with dependentAnswers must be selected, and the first question
	 * where they are not decides the result. Example: this question depends on a2, a group
	 * question offers a1 and a2, and only a1 is selected. The shared a2 is unselected, so the
	 * result is UNMET. It is UNRESOLVED instead when allAnswersInGroup lacks a2 and that
	 * question's own status is not UNMET.
	 */
	public DependencyStatus resolveStatus(SmartList<Question> allQuestionsInGroup,
			ExtendedHashSet<String> allAnswersInGroup, ExtendedHashSet<String> allSelectedAnswersInGroup)
	{
		if (SmartList.isNullOrEmpty(dependentAnswers))
		{
			return DependencyStatus.MET;
		}

		for (int i = 0; i < allQuestionsInGroup.size(); i++)
		{
			Question dependencyQuestion = allQuestionsInGroup.get(i);
			ArrayList<String> parentAnswerIds = dependencyQuestion.getAnswerTexts();
			ArrayList<String> satisfyingAnswerIds = SmartList.intersect(new SmartList<String>(parentAnswerIds), dependentAnswers);

			if (satisfyingAnswerIds.size() > 0 && !allSelectedAnswersInGroup.containsAll(satisfyingAnswerIds))
			{
				// Unresolved while some of the answers are still unknown and the parent question is not unmet
				if (allAnswersInGroup != null
						&& !allAnswersInGroup.containsAll(satisfyingAnswerIds)
						&& dependencyQuestion.resolveStatus(allQuestionsInGroup, allAnswersInGroup,
								allSelectedAnswersInGroup) != DependencyStatus.UNMET)
				{
					return DependencyStatus.UNRESOLVED;
				}

				return DependencyStatus.UNMET;
			}
		}

		return DependencyStatus.MET;
	}

	public static enum DependencyStatus
	{
		MET, UNMET, UNRESOLVED
	}
}
