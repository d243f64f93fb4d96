/*
 * Formats the message with String.format, then writes it at debug level under one fixed tag.
 */
package valrarix._engine30;

import android.util.Log;

/**
 * Formatted logging for the engine.
 */
public final class SysLog
{
	static final String TAG = "engine30";

	public static void writeD( String format, Object... args )
	{
		Log.d( TAG, String.format( format, args ) );
	}
}
