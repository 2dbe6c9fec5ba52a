/*
 * Contract for a logon setting's enabled, read-only and timeout values, with a fixed minimum date.
 */
package app.clinical;

public interface LogonState {
  static final long MIN_DATE =
    DateTime.parse("01/01/1972").toMillis();

	public boolean isEnabled();

	public boolean isReadOnly();

	public long getTimeout();

}
