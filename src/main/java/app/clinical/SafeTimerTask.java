package app.clinical;

import com.google.j2objc.annotations.AutoreleasePool;

import java.util.TimerTask;

public abstract class SafeTimerTask extends TimerTask {
	
	// Runs the work inside an autorelease pool
	@Override
	@AutoreleasePool
	public final void run() {
		// run is final, so subclasses put their work in doWork and always get the pool.
		doWork();
	}

	public abstract void doWork();
}
