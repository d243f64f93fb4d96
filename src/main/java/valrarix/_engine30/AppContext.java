package valrarix._engine30;

import android.content.Context;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Holds the application context for the engine, and opens the app's raw resources and assets by
 * name. setContext must be called before any engine object is created.
 */
public final class AppContext
{
	private static Context context = null;

	public static void setContext( Context newContext )
	{
		context = newContext.getApplicationContext();
	}

	public static Context getContext()
	{
		return context;
	}

	/**
	 * Opens res/raw/<name>, whatever the file's extension.
	 */
	public static InputStream openResourceRaw( String name ) throws IOException
	{
		Resources res = context.getResources();
		int id = res.getIdentifier( name, "raw", context.getPackageName() );
		if( id == 0 )
		{
			throw new FileNotFoundException( "res/raw/" + name );
		}
		return res.openRawResource( id );
	}

	public static InputStream openAsset( String name ) throws IOException
	{
		return context.getAssets().open( name );
	}
}
