/*
 * Receives batches of updated storables; mustNotifyOnUiThread says on which thread the callback is
 * wanted.
 */
package app.clinical;

public interface StorableListener
	{
		boolean mustNotifyOnUiThread();
		void storablesUpdated(SmartList<? extends Storable> dbConnections);
	}
