package valrarix._engine30;

/**
 * Frame time in seconds: updateTime, called once a frame, advances both values.
 */
public class GlobalTime
{
	public float sTimeElapsed = 0.0f;
	public float sTimeDelta = 0.0f;

	private long lastNanos = 0;

	/**
	 * The first call starts the clock with a delta of 0.
	 */
	public void updateTime()
	{
		long now = System.nanoTime();
		sTimeDelta = lastNanos == 0 ? 0.0f : (now - lastNanos) * 1e-9f;
		sTimeElapsed += sTimeDelta;
		lastNanos = now;
	}
}
