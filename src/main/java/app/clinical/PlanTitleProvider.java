/*
 * Gives the consultation "Plan" field title, short and long, translated whatever the duration
 * argument, under code 4.
 */
package app.clinical;

public final class PlanTitleProvider extends DurationFormat {

	protected PlanTitleProvider() {
	}

	@Override
	public String formatShort(long duration) {
		return Localizer.translateInContext("P", "Consultation field title: Abbreviation of 'Plan'");
	}

	@Override
	public String formatLong(long duration) {
		return Localizer.translateInContext("Plan", "Consultation field title");
	}

	@Override
	public short getCode() {
		return 4;
	}
}
