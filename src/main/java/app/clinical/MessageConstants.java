package app.clinical;

/**
 * Marks the classes that hold facts about the server message types.
 */
public interface MessageConstants {
}
