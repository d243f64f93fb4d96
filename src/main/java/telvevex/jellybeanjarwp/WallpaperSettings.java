/*
 * Settings screen that loads its preferences from XML into the store named "WallpaperPrefs" and
 * returns that same store to the base activity.
 */
package telvevex.jellybeanjarwp;

import android.content.SharedPreferences;
import android.os.Bundle;

import valrarix._engine30.BaseWallpaperSettingsActivity;

public class WallpaperSettings extends BaseWallpaperSettingsActivity
{
	public static final int DEFAULT_GRAVITY = 10;

	@Override protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		// The name must match the one read below, or the screen and the wallpaper would use
		// different stores.
		this.getPreferenceManager().setSharedPreferencesName("WallpaperPrefs");
		this.addPreferencesFromResource(R.xml.settings);
	}

	@Override
	protected SharedPreferences getGlobalPrefs()
	{
		return this.getSharedPreferences("WallpaperPrefs", 0);
	}
}
