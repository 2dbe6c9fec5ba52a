/*
 * execute throws AbstractMethodError and resolve throws NullPointerException, so neither returns
 * normally.
 */
package app.clinical;

public class PlaceholderJob extends DownloadTask
{
	protected int execute()
	{
		throw new AbstractMethodError();
	}
	
	public int resolve(int patientId, boolean isMulti)
	{
		throw null;
	}
}
