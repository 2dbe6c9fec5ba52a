/*
 * Background job that warms the NumberValidator cache; it runs only while
 * NumberValidator.cacheEnabled is set and always returns 0.
 */
package app.clinical;

public class ValidatorCacheTask extends BaseJob {

	@Override
	public int run() {
		NumberValidator.warmCache();
		return 0;
	}

	@Override
	public boolean shouldRun() {
		return NumberValidator.cacheEnabled;
	}

	@Override
	public String getDescription() {
		return "Caching number validators";
	}

	@Override
	public int getJobId() {
		return 279;
	}
}
