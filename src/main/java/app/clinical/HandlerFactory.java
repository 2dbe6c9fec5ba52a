/*
 * Creates a handler object for the named use case.
 */
package app.clinical;

public interface HandlerFactory {

	StringBuildable createHandler(String useCase);

}
