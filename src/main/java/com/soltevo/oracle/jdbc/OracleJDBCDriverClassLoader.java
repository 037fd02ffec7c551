/*
 * Loads Oracle JDBC driver classes from ojdbc5.jar and ojdbc14.jar under `<oracle home>/jdbc/lib`,
 * at most one loader per JVM. Classes named "oracle." are searched in those jars before the
 * parent, so the home's driver wins over any copy on the classpath. All other classes go
 * parent-first. A second `getInstance` call with a different home fails Spring's `Assert` with
 * `IllegalArgumentException` instead of creating another loader.
 */
package com.soltevo.oracle.jdbc;

import com.soltevo.common.logging.NALogger;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import org.springframework.util.Assert;

class OracleJDBCDriverClassLoader extends URLClassLoader
{
    private static final NALogger logger = NALogger.getLogger();
	private static OracleJDBCDriverClassLoader instance;
	private File oracleHome;

	static OracleJDBCDriverClassLoader getInstance( File oracleHome )
	{
		if ( instance == null )
		{
			instance = new OracleJDBCDriverClassLoader( oracleHome );
		}
		else
		{
			Assert.isTrue( 
				oracleHome.equals( instance.oracleHome ), 
				"Error: Only allowed a single Oracle JDBC Driver Class loader for a single Oracle home per JVM" 
			);
		}

		return instance;
	}

	private OracleJDBCDriverClassLoader( File oracleHome )
	{
		// With an empty URL list the parent is the system class loader; the jars are added
		// afterwards.
		super( new URL[ 0 ] );
		this.oracleHome = oracleHome;

		try
		{
			addURL( new File( String.format( "%s/jdbc/lib/%s", oracleHome.getAbsolutePath(), "ojdbc5.jar" ) ).toURL() );
			addURL( new File( String.format( "%s/jdbc/lib/%s", oracleHome.getAbsolutePath(), "ojdbc14.jar" ) ).toURL() );
		}
		catch ( MalformedURLException e )
		{
			throw new RuntimeException( e );
		}
	}

	@Override
	protected synchronized Class<?> loadClass( String name, boolean resolve ) throws ClassNotFoundException
	{
		// Checking already-loaded classes first keeps a class from being defined twice by this
		// loader, which would throw `LinkageError`.
		Class<?> loadedClass = findLoadedClass( name );

		if ( loadedClass != null )
		{
			return loadedClass;
		}
		else if ( name.startsWith( "oracle." ) )
		{
            logger.internalTrace( "OracleJDBCDriverClassLoader loading class %s", name );
			try
			{
				return findClass( name );
			}
			catch ( ClassNotFoundException e )
			{
				// An "oracle." class missing from both jars still resolves through the normal
				// parent delegation.
				return super.loadClass( name, resolve );
			}
		}
		else
		{
			return super.loadClass( name, resolve );
		}
	}
}
