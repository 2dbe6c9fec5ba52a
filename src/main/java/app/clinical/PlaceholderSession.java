package app.clinical;

import java.util.List;

/**
 * Only the title, time, config, context, default status and active flag return real values. Every
 * other member logs through Logger.logInvalidMethod and returns null, false or a fixed value.
 */
public class PlaceholderSession implements TaskStatusProvider
{
	/**
	 * Leaves context null.
	 */
	public PlaceholderSession(final DateTime config)
	{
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
	public void setScore(final float score)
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
	public int getDefaultStatus()
	{
		return ManagedItem.defaultValue;
	}

	@Override
	public DateTime getTime()
	{
		// Returns a new current time on each call, not a stored one.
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
		return Score.notTestable;
	}

	@Override
	public void setVisible(final boolean activeSelectable)
	{
		Logger.logInvalidMethod();
	}

    @Override
    public <T extends List<EntityView>> T getSubItems()
	{
		Logger.logInvalidMethod();
		return null;
	}

	@Override
	public DateTime getConfig()
	{
		return config;
	}

	@Override
	public boolean isFinished()
	{
		Logger.logInvalidMethod();
		return false;
	}

	@Override
	public String getTitle()
	{
		return "";
	}

	@Override
	public boolean isActive()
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
