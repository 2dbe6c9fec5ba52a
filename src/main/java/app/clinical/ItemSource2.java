/*
 * Consultation record that exposes a typed item list, completion and activity flags, and elapsed
 * time.
 */
package app.clinical;

import java.util.List;

public interface ItemSource2 extends ConsultationRecord {

    public <T extends Object> List<T> getItems();

    public boolean isComplete();

    public long getElapsedTime();

    public boolean isActive();
}
