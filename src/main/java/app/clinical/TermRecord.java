/*
 * Serializable display record for a term that holds dates, status scores, text and a comment,
 * along with the PxIdentifier it came from. Getters turn these into display strings.
 */
package app.clinical;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Comparator;

public class TermRecord implements Serializable
{
	/**
	 * Shared placeholder built on a fresh PxIdentifier, so getSourceCode works on it.
	 */
	public static final TermRecord EMPTY = new TermRecord(new PxIdentifier());
	/**
	 * Orders by getSortDate(), which returns the date field set by setSortDate, not the sortDate
	 * field.
	 */
	public static final Comparator<TermRecord> BY_NAME = new Comparator<TermRecord>()
	{
		@Override
		public int compare(TermRecord a, TermRecord b)
		{
			return a.getSortDate().compareTo(b.getSortDate());
		}
	};
	static
	{
		Localizer.translateSimple("Error: Duplicate. You must stop one.");
	}

	private DateTime sortDate = DateTime.empty();
	private DateTime date = DateTime.empty();
	private Score status;
	/**
	 * The chained assignment starts both status and defaultStatus at Score.NONE.
	 */
	private Score defaultStatus = status  = Score.NONE;
	/**
	 * Holds the text returned by getText and stored by setText.
	 */
	private String getSortDate = "";
	private String comment = "";
	//Code this term came from
	private PxIdentifier source = null;

	public TermRecord(PxIdentifier source)
	{
		super();
		this.source = source;
	}

	public String getSourceCode()
	{
		return source.getTagName();
	}

	public PxIdentifier getSource()
	{
		return source;
	}

	public String getComment()
	{
		return comment;
	}

	public DateTime getSortDate()
	{
		return date;
	}

	public String getDateText()
	{
		return date.isEmpty() ? "" : date.formatLong();
	}

	/**
	 * Reads sortDate, which setDate writes; an empty date gives "", and long format is used only
	 * when it matches DateTime.create(-1, Calendar.DATE).
	 */
	public String getStartDateText()
	{
		if (sortDate.isEmpty())
		{
			return "";
		}
		DateTime useAsInfinity = DateTime.create(-1, Calendar.DATE);
		return sortDate.matches(useAsInfinity) ?
				sortDate.formatLong() : sortDate.formatShort();
	}

	public Score getStatus()
	{
		return status;
	}

	public String getText()
	{
		return getSortDate;
	}

	public String getStatusText()
	{
		// Formats the status relative to defaultStatus, which stays Score.NONE unless
		// setDefaultStatus is called.
		return status.formatWithTrend(defaultStatus);
	}

	@Deprecated
	public String getScoringGroup()
	{
		// Sources whose tag name is not ScoringGroup yield an empty string.
		return source.matchesTagName("ScoringGroup") ?
				source.getUniqueId() : "";
	}

	public String getDateDisplay()
	{
		return date.isEmpty() ? "" : date.formatShort();
	}

	public boolean isUndated()
	{
		return !date.hasDate();
	}

	/**
	 * A dated result whose date (the due date of a scheduled obs) has passed is overdue.
	 */
	public boolean isWarning()
	{
		// The date must be present and strictly before the current time.
		return date.hasDate() && date.isBefore(DateTime.now());
	}

	public void setComment(String text)
	{
		this.comment = text;
	}

	/**
	 * Writes the date field that getSortDate, getDateText, getDateDisplay, isUndated and isWarning
	 * read.
	 */
	public void setSortDate(DateTime date)
	{
		this.date = date;
	}

	/**
	 * Writes the sortDate field, which only getStartDateText reads.
	 */
	public void setDate(DateTime date)
	{
		this.sortDate = date;
	}

	public void setStatus(Score status)
	{
		this.status = status;
	}

	public void ignoreValue(String text)
	{
	}

	public void setDefaultStatus(Score status)
	{
		this.defaultStatus = status;
	}

	public void setText(String text)
	{
		getSortDate = text;
	}
}
