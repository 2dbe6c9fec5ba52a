package app.clinical;

/**
 * Constants about different possible text input actions.
 */
public enum ImeAction
{
    /**
     * Each constant's ordinal follows the order in which it is declared.
     */
    SEARCH,
    GO,
    DONE,
    SEND
}
