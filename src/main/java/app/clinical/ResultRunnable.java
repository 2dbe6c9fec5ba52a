/*
 * Final main-thread step: hands the finished task's result to the consumer stored in the adapter.
 */
package app.clinical;

class ResultRunnable implements Runnable
{
final CompletionRunnable completion;

public void run()
    {
    completion.adapter.consumer.accept(completion.result);
    }

ResultRunnable(CompletionRunnable cr)
    {
    completion = cr;
    }
}
