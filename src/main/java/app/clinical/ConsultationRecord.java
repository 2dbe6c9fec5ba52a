/*
 * Defines the keys of a consultation record and three shared orderings that sort such records by
 * consultation date.
 */
package app.clinical;

import java.util.Comparator;

public interface ConsultationRecord extends EntityNameProvider
{
	/**
	 * Reads the date through getConsultationI() rather than through the record's own
	 * getConDateTimeUdk().
	 */
	static final Comparator BY_CONSULTATION_DATE =
			new SortKeyComparator<ConsultationRecord>()
	{
		@Override
		public DateTime primaryKey(ConsultationRecord record)
		{
			return record.getConsultationI().getConDateTimeUdk();
		}
	};

	public static final KeyExtractor<DateTime, ConsultationRecord> BY_CON_DATE =
			new KeyExtractor<DateTime, ConsultationRecord>()
	{
		@Override
		public DateTime keyOf(ConsultationRecord object)
		{
			return object.getConDateTimeUdk();
		}
	};
	/**
	 * Composes BY_CON_DATE with DateTime.ORDER, so records compare by their own consultation date
	 * under that ordering.
	 */
	public static final KeyExtractor<DateTime, ConsultationRecord> BY_CON_DATE_NULLS_LAST =
			KeyExtractor.compose(BY_CON_DATE, DateTime.ORDER);

	long getKeyConsultation();
	long getKeyTable();
	DateTime getConDateTimeUdk();
	AnnouncementSource getConsultationI();
}
