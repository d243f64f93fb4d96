package valrarix._engine30;

import java.io.IOException;
import java.util.HashMap;

/**
 * Loads meshes from res/raw by name and keeps them. A mesh file is plain text: one vertex a line,
 * 8 numbers apart by white space (x y z nx ny nz u v), each three lines one triangle.
 */
public class MeshManager
{
	private final HashMap<String, Mesh> meshes = new HashMap<String, Mesh>();

	/**
	 * Returns null, and logs why, when the file is missing or malformed.
	 */
	public Mesh createMeshFromFile( String name )
	{
		try
		{
			String text = ShaderManager.readText( AppContext.openResourceRaw( name ) ).trim();
			String[] numbers = text.split( "\\s+" );
			if( text.isEmpty() || numbers.length % 24 != 0 )
			{
				SysLog.writeD( "Mesh %s: %d numbers do not make whole triangles", name, text.isEmpty() ? 0 : numbers.length );
				return null;
			}
			float[] data = new float[numbers.length];
			for( int i = 0; i < numbers.length; i++ )
			{
				data[i] = Float.parseFloat( numbers[i] );
			}
			Mesh mesh = new Mesh( data );
			meshes.put( name, mesh );
			return mesh;
		}
		catch( IOException | NumberFormatException e )
		{
			SysLog.writeD( "Mesh %s not loaded: %s", name, e );
			return null;
		}
	}

	public Mesh getMeshByName( String name )
	{
		return meshes.get( name );
	}

	public void unload()
	{
		meshes.clear();
	}
}
