/*
 * Implements TaskStatusProvider with fixed answers. Start time is the DateTime given to the
 * constructor, end time is the current time, count is ManagedItem.defaultValue, the message is
 * empty and isRunning is false. The other interface methods call Logger.logInvalidMethod and
 * return null, false or Score.notTestable. The context is stored only for getContext.
 */
package app.clinical;

import java.util.List;

public class PlaceholderSession implements TaskStatusProvider
{
	public PlaceholderSession(final DateTime config)
	{
		// Delegates to the two-argument constructor with a null context.
		this(null, config);
	}

	@Override
	public void setProgress(final int progress)
	{
		Logger.logInvalidMethod();
	}

	@Override
	public Reportable getReportable()
	{
		Logger.logInvalidMethod();
		return null;
	}

	@Override
	public void reset()
	{
		Logger.logInvalidMethod();
	}

	@Override
	public void setRatio(final float score)
	{
		Logger.logInvalidMethod();
	}

	@Override
	public boolean isComplete()
	{
		Logger.logInvalidMethod();
		return false;
	}

	@Override
	public int getCount()
	{
		return ManagedItem.defaultValue;
	}

	@Override
	public DateTime getEndTime()
	{
		// A new DateTime is created on each call, so the end time keeps moving forward.
		return DateTime.now();
	}

	public AnnouncementSource getContext()
	{
		return context;
	}

	@Override
	public Score getResult()
	{
		Logger.logInvalidMethod();
		// The interface calls are logged as invalid, but callers still get a non-null Score.
		return Score.notTestable;
	}

	@Override
	public void setEnabled(final boolean activeSelectable)
	{
		Logger.logInvalidMethod();
	}

    @Override
    public <T extends List<EntityView>> T getSections()
	{
		Logger.logInvalidMethod();
		return null;
	}

	@Override
	public DateTime getStartTime()
	{
		// Returns whatever was passed to the constructor, which can be null.
		return config;
	}

	@Override
	public boolean isStopped()
	{
		Logger.logInvalidMethod();
		return false;
	}

	@Override
	public String getMessage()
	{
		return "";
	}

	@Override
	public boolean isRunning()
	{
		return false;
	}

	public PlaceholderSession(final AnnouncementSource context, final DateTime config)
	{
		this.context = context;
		this.config = config;
	}

	private AnnouncementSource context = null;
	private DateTime config = null;
}
