/*
 * A TaskListener for a Result type that adds no members.
 */
package app.clinical;

public interface ResultListener<Result> extends TaskListener<Result>
{
}
