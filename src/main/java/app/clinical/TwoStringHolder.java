package app.clinical;

/**
 * A pair of texts passed as message parameters. The only caller passes an empty list of them,
 * so the class has no members yet.
 */
public final class TwoStringHolder {
}
