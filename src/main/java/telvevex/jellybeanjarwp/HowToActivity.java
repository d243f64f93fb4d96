/*
 * Builds a toast message from string resources that name the paid app. It passes the message, this
 * package and its wallpaper service name to the engine helper, then closes at once.
 */
package telvevex.jellybeanjarwp;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;

public class HowToActivity extends Activity
{
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
    	
        Resources res = getResources();
    	String toastText = res.getString( R.string.select ) + " " +
    					   res.getString( R.string.app_name_paid ) + " " +
    					   res.getString( R.string.fromlist );
        valrarix._engine30.HowToActivity.setWallpaperForVersion( this, "telvevex.jellybeanjarwp", ".WallpaperService", toastText );
		finish();
	}
}
