/*
 * An abstract protocol node whose title is always null.
 */
package app.clinical;

public abstract class ReadCodedEntry extends ProtocolNode {

    @Override
    public String getTitle() {
        return null;
    }
}
