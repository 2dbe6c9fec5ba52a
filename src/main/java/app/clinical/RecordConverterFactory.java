package app.clinical;

/**
 * Represents a type that can create an instance of an object implementing the {@link RecordConverter} interface.
 */

public interface RecordConverterFactory
{
    /**
     * Single abstract method, so this can be implemented with a lambda.
     */
    RecordConverter factory();
}
