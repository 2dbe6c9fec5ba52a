/*
 * Keeps one process-wide ByteCipher in a static field, replaced by each setSession call.
 */
package app.clinical;

public final class SessionHolder
{
	private static ByteCipher session;

	public static ByteCipher getSession()
	{
		return session;
	}

	public static void setSession(ByteCipher session)
	{
		SessionHolder.session = session;
	}
}
