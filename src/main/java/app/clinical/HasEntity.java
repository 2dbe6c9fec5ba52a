package app.clinical;

/**
 * A template component that shows one protocol node.
 */
public interface HasEntity
{
    ProtocolNode getEntity();
}
