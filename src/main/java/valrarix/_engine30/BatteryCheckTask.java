package valrarix._engine30;

/**
 * Battery level checks; renderers receive the battery state through the listener.
 */
public final class BatteryCheckTask
{
	public interface BatteryCheckListener
	{
		void onBatteryChanged( float batteryPct, boolean isPlugged );
	}
}
