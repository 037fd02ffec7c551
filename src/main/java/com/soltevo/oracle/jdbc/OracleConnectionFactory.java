/*
 * Turns a `JDBCDescriptor` into a `SoftConnection`. Thin descriptors connect in this JVM and are
 * wrapped in a `ReOpenableConnectionAdapter`. OCI descriptors get a separate JVM, local or remote,
 * where a `RemoteConnectionFactoryImpl` makes the connection; it comes back over RMI and is
 * wrapped in a `RemoteConnectionAdapter`. An `SQLException` while connecting becomes an
 * `OracleException` naming the database and the passwordless URL, and a `RemoteException` becomes
 * a `RuntimeException`.
 */
package com.soltevo.oracle.jdbc;

import com.soltevo.common.execution.EnvironmentVariable;
import com.soltevo.common.logging.MessageBundle;
import com.soltevo.common.logging.NALogger;
import com.soltevo.common.platform.OperatingSystem;
import com.soltevo.common.remote.RemoteObjectFactory;
import com.soltevo.common.remote.RemoteObjectFactoryFactory;
import com.soltevo.common.remote.jvm.JvmLauncher;
import com.soltevo.common.remote.jvm.JvmLauncherFactory;
import com.soltevo.common.remote.jvm.RemoteJvmLauncherInfo;
import com.soltevo.common.spring.lazilyautowire.LazilyAutowired;
import com.soltevo.common.util.AdapterFactory;
import com.soltevo.common.util.ConfigBundle;
import com.soltevo.common.util.ConfigProperty;
import com.soltevo.oracle.common.OracleException;
import com.soltevo.oracle.logging.MsgKey;
import com.soltevo.oracle.platform.OracleEnvironment;
import com.soltevo.oracle.platform.OraclePlatform;
import com.soltevo.oracle.platform.OracleShellExecutor;
import com.soltevo.oracle.platform.remote.OracleRemoteObjectFactoryRequest;
import com.soltevo.oracle.platform.remote.OracleRemoteObjectFactoryRequestFactory;
import com.soltevo.oracle.platform.remote.jvm.OracleRemoteJvmLauncherInfo;

import java.io.File;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.SQLException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class OracleConnectionFactory
{
	@LazilyAutowired
	private RemoteObjectFactoryFactory remoteObjectFactoryFactory;

    @LazilyAutowired
    protected JvmLauncherFactory jvmLauncherFactory;
    
    @LazilyAutowired
    private OracleRemoteObjectFactoryRequestFactory remoteObjectFactoryRequestFactory;

	@Autowired
	private OraclePlatform oraclePlatform;
    
    @Autowired
    @Qualifier( "applicationConfigBundle" )
	private ConfigBundle configBundle;
    private static final NALogger logger = NALogger.getLogger();
	/**
	 * The empty default means no client home; `createLocalJvmLauncher` tests it by length.
	 */
	private static final ConfigProperty<String> ORACLE_CLIENT_HOME = ConfigProperty.stringProperty( "oracle.client.home", "" );
	
	OracleConnectionFactory()
	{
	}

	public OracleConnectionFactory( 
        OraclePlatform oraclePlatform, 
        RemoteObjectFactoryFactory remoteObjectFactoryFactory, 
        JvmLauncherFactory jvmLauncherFactory
    )
	{
		this.oraclePlatform = oraclePlatform;
		this.remoteObjectFactoryFactory = remoteObjectFactoryFactory;
        this.jvmLauncherFactory = jvmLauncherFactory;
	}

	/**
	 * The descriptor is attached to the outer adapter as well as to the inner connection.
	 */
	public SoftConnection createSoftConnection( JDBCDescriptor jdbcDescriptor )
	{
		Connection connection = createConnection( jdbcDescriptor );
		SoftConnection softConnection = AdapterFactory.buildAdapter( SoftConnection.class, connection );
		softConnection.setJDBCDescriptor( jdbcDescriptor );
		return softConnection;
	}

	/**
	 * The thin path sets the descriptor on the adapter so its `open()` can make a fresh connection
	 * later. Any descriptor that is not thin is cast to `OCIJDBCDescriptor`, so another non-thin
	 * type fails with `ClassCastException`.
	 */
	private ReOpenableConnection createConnection( JDBCDescriptor jdbcDescriptor )
	{
		try
		{
			if ( jdbcDescriptor.isThin() )
			{
				ReOpenableConnectionAdapter reOpenableConnectionAdapter = AdapterFactory.buildAdapter(
						ReOpenableConnectionAdapter.class, 
						jdbcDescriptor.createConnection()
					);
				reOpenableConnectionAdapter.setJDBCDescriptor( jdbcDescriptor );
				return reOpenableConnectionAdapter;
			}
			else
			{
				return createOCIJDBCConnectionInNewJvm( ( OCIJDBCDescriptor ) jdbcDescriptor );
			}
		}
		catch ( SQLException e )
		{
			// Only the passwordless URL goes into the message, together with the driver's own
			// text.
			throw new OracleException( MessageBundle.localizeMessage(
				MsgKey.JDBC_CANNOT_CONNECT, 
				jdbcDescriptor.getDatabaseIdentifier(),
				jdbcDescriptor.getPasswordlessJDBCURL(),
				e.getLocalizedMessage()
			), e );
		}
	}

	/**
	 * The descriptor is passed through an RMI interface and so is serialized into the helper JVM,
	 * which is why `JDBCDescriptor` is `Serializable`. A failed connect there does not surface
	 * here, because the remote factory swallows the `SQLException` and leaves the connection to be
	 * made on a later `open()`.
	 */
	private ReOpenableConnection createOCIJDBCConnectionInNewJvm( OCIJDBCDescriptor ociJDBCDescriptor ) throws SQLException
	{
	    JvmLauncher jvmLauncher = createJvmLauncher( ociJDBCDescriptor );

		try 
		{
		    OracleRemoteObjectFactoryRequest request = remoteObjectFactoryRequestFactory.
		        createOracleRemoteObjectFactoryRequest( 
                jvmLauncher, 
                ociJDBCDescriptor.getSID(), 
                ociJDBCDescriptor.getDatabaseName() );

			RemoteObjectFactory remoteObjectFactory = remoteObjectFactoryFactory.createRemoteObjectFactory( request );

			RemoteConnectionFactory remoteConnectionFactory = remoteObjectFactory.newRemoteObject(
                RemoteConnectionFactoryImpl.class
            );

			RemoteConnection remoteConnection = remoteConnectionFactory.createRemoteConnection( ociJDBCDescriptor );

			return AdapterFactory.buildAdapter(
				RemoteConnectionAdapter.class, 
				remoteConnection
			);
		}
		catch ( RemoteException e ) 
		{
			throw new RuntimeException( e );
		}
	}
	
	/**
	 * An `isRemote` value that disagrees with the concrete subclass makes the cast below throw
	 * `ClassCastException`.
	 */
	private JvmLauncher createJvmLauncher( OCIJDBCDescriptor ociJdbcDescriptor )
	{
        if ( ociJdbcDescriptor.isRemote() )
        {
            return createRemoteJvmLauncher( ( RemoteOCIJDBCDescriptor ) ociJdbcDescriptor );
        }
        else
        {
            return createLocalJvmLauncher( ( LocalOCIJDBCDescriptor ) ociJdbcDescriptor );
        }
	}	
	
	private JvmLauncher createLocalJvmLauncher( LocalOCIJDBCDescriptor ociJdbcDescriptor )
    {
        OracleEnvironment oracleEnvironment = ociJdbcDescriptor.getOracleEnvironment();
        OracleShellExecutor shellExecutor = oraclePlatform.createOracleShellExecutor( oracleEnvironment );
        String oracleClientHome = ORACLE_CLIENT_HOME.lookup( configBundle );
     
        // Prepends the client's lib directory to the OS library-path variable. For example, home
        // /opt/client and an existing value /u01/lib give "/opt/client/lib:/u01/lib" where the
        // path separator is ":".
        if ( oracleClientHome.length() != 0 )
        {
            OperatingSystem operatingSystem = OperatingSystem.createInstance();
            shellExecutor.setEnvironmentVariable( new EnvironmentVariable ( operatingSystem.getLibraryEnvironmentName(), 
            		oracleClientHome+File.separator+"lib"+ File.pathSeparator +
            		shellExecutor.getEnvironmentVariable( operatingSystem.getLibraryEnvironmentName() ).getValue() ) );
            logger.internal("Updating OS variable::"+operatingSystem.getLibraryEnvironmentName()+" with Value::"+shellExecutor.getEnvironmentVariable( operatingSystem.getLibraryEnvironmentName() ).getValue());
        }
        
        // The spawned JVM only gets a DEBUG_PORT if JDBC_PROXY_DEBUG_PORT is set
        shellExecutor.unsetEnvironmentVariable( "DEBUG_PORT" );
        // The variable is read from this JVM's own environment, so the setting passes from this
        // process to the helper JVM.
        String jdbcProxyDebugPort = System.getenv( "JDBC_PROXY_DEBUG_PORT" );
        
        if ( jdbcProxyDebugPort != null )
        {
            shellExecutor.setEnvironmentVariable( new EnvironmentVariable ( "DEBUG_PORT", jdbcProxyDebugPort ) );
        }
        
        return jvmLauncherFactory.createLocalJvmLauncher( shellExecutor );
    }
	
	private JvmLauncher createRemoteJvmLauncher( RemoteOCIJDBCDescriptor ociJdbcDescriptor )
    {
        // Host, OS user, SID and database name all come from the descriptor.
        RemoteJvmLauncherInfo remoteJvmLauncherInfo = new OracleRemoteJvmLauncherInfo( ociJdbcDescriptor.getHost(),
                ociJdbcDescriptor.getUsername(), ociJdbcDescriptor.getSID(), ociJdbcDescriptor.getDatabaseName() );
        return jvmLauncherFactory.createRemoteJvmLauncher( remoteJvmLauncherInfo );
    }
}
