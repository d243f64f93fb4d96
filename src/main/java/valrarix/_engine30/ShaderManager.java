/*
 * Reads shader sources from res/raw, compiles each one with the caller's defines placed in front,
 * and links the pair into a program. Before linking, it binds the attribute names to Mesh's slot
 * numbers. A program is stored under its name only after it links, which replaces and deletes any
 * program held under that name. Failures are logged and returned as null, and readText is shared
 * with the mesh loader.
 */
package valrarix._engine30;

import android.opengl.GLES20;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Compiles and links shader programs from shader sources in res/raw, and keeps them by name.
 */
public class ShaderManager
{
	private final HashMap<String, ShaderProgram> programs = new HashMap<String, ShaderProgram>();

	public ShaderProgram createProgram( String name, String vsName, String psName )
	{
		// Even with no defines, compile still inserts a newline before the source.
		return createProgram( name, vsName, psName, "" );
	}

	/**
	 * The defines, such as "#define SPARKLE", go before both sources. Returns null, and logs why,
	 * when a source is missing or does not compile or link.
	 */
	public ShaderProgram createProgram( String name, String vsName, String psName, String defines )
	{
		// Both shaders are compiled before either result is checked. glDeleteShader ignores 0, so
		// deleting the pair after one of them failed is harmless.
		int vs = compile( GLES20.GL_VERTEX_SHADER, vsName, defines );
		int ps = compile( GLES20.GL_FRAGMENT_SHADER, psName, defines );
		if( vs == 0 || ps == 0 )
		{
			GLES20.glDeleteShader( vs );
			GLES20.glDeleteShader( ps );
			return null;
		}

		int id = GLES20.glCreateProgram();
		GLES20.glAttachShader( id, vs );
		GLES20.glAttachShader( id, ps );
		// Bindings only take effect at the next link, so they must come before glLinkProgram.
		GLES20.glBindAttribLocation( id, Mesh.POSITION, "a_position" );
		GLES20.glBindAttribLocation( id, Mesh.NORMAL, "a_normal" );
		GLES20.glBindAttribLocation( id, Mesh.TEXCOORD, "a_texcoord" );
		GLES20.glLinkProgram( id );
		// The program keeps the shaders it was linked with.
		GLES20.glDeleteShader( vs );
		GLES20.glDeleteShader( ps );

		int[] status = new int[1];
		GLES20.glGetProgramiv( id, GLES20.GL_LINK_STATUS, status, 0 );
		if( status[0] == 0 )
		{
			SysLog.writeD( "Program %s did not link: %s", name, GLES20.glGetProgramInfoLog( id ) );
			GLES20.glDeleteProgram( id );
			return null;
		}

		// The old program is removed only after the new one has linked, so a failed rebuild leaves
		// the old one in place under its name.
		unload( name );
		ShaderProgram program = new ShaderProgram( id );
		programs.put( name, program );
		return program;
	}

	public ShaderProgram getProgram( String name )
	{
		return programs.get( name );
	}

	public void unload()
	{
		for( ShaderProgram program : programs.values() )
		{
			GLES20.glDeleteProgram( program.glID );
		}
		programs.clear();
	}

	private void unload( String name )
	{
		ShaderProgram old = programs.remove( name );
		if( old != null )
		{
			GLES20.glDeleteProgram( old.glID );
		}
	}

	/**
	 * Returns a shader name, or 0 when the source cannot be read or does not compile.
	 * glCreateShader never hands out 0 as a valid name.
	 */
	private int compile( int type, String sourceName, String defines )
	{
		String source;
		try
		{
			source = defines + "\n" + readText( AppContext.openResourceRaw( sourceName ) );
		}
		catch( IOException e )
		{
			SysLog.writeD( "Shader %s not found: %s", sourceName, e );
			return 0;
		}

		int id = GLES20.glCreateShader( type );
		GLES20.glShaderSource( id, source );
		GLES20.glCompileShader( id );

		int[] status = new int[1];
		GLES20.glGetShaderiv( id, GLES20.GL_COMPILE_STATUS, status, 0 );
		if( status[0] == 0 )
		{
			SysLog.writeD( "Shader %s did not compile: %s", sourceName, GLES20.glGetShaderInfoLog( id ) );
			GLES20.glDeleteShader( id );
			return 0;
		}
		return id;
	}

	static String readText( InputStream in ) throws IOException
	{
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// read blocks until at least one byte is available and returns -1 at the end of the
			// stream, so the loop stops only there.
			for( int n; (n = in.read( buffer )) > 0; )
			{
				out.write( buffer, 0, n );
			}
			// Bytes are decoded only once all of them are read, so a multi-byte character split
			// across two reads stays whole.
			return out.toString( "UTF-8" );
		}
		finally
		{
			// The stream is closed even when a read fails, so callers give up ownership of it
			// here.
			in.close();
		}
	}
}
