/*
 * Builds RMAN objects bound to the injected OraclePlatform, either without a catalog or with a
 * catalog reached through a TNS name descriptor. The initialize methods also register the new
 * object in the Spring bean factory under the name "rman", so later lookups of that bean return
 * this instance.
 */
package com.soltevo.oracle.platform.rman;

import com.soltevo.oracle.jdbc.OracleConnectionFactory;
import com.soltevo.oracle.jdbc.TNSNameJDBCDescriptor;
import com.soltevo.oracle.platform.OracleEnvironment;
import com.soltevo.oracle.platform.OraclePlatform;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class RMANFactory {
	
	@Autowired
	private OraclePlatform oraclePlatform;
	
	@Autowired
	private OracleConnectionFactory oracleConnectionFactory;
	
	@Autowired
	private ConfigurableApplicationContext applicationContext;
	
	public RMAN initializeRMANSingleton(OracleEnvironment oracleEnvironment) {
		
		RMAN rman = createRMAN(oracleEnvironment);
		// registerSingleton rejects a name that is already registered, so only one
		// initializeRMANSingleton call, of either overload, can succeed per application context.
		applicationContext.getBeanFactory().registerSingleton("rman", rman);
		
		return rman;
	}
	
	
	public RMAN initializeRMANSingleton(OracleEnvironment oracleEnvironment, TNSNameJDBCDescriptor rmanCatalogDescriptor) {
		
		RMAN rman = createRMAN(oracleEnvironment, rmanCatalogDescriptor);
		applicationContext.getBeanFactory().registerSingleton("rman", rman);
		return rman;
	}
	
	/**
	 * creates a default (no catalog) RMAN object
	 */
	public RMAN createRMAN(OracleEnvironment oracleEnvironment) {
	
		return new RMAN(oraclePlatform, oracleEnvironment);
	}

	public RMAN createRMAN(OracleEnvironment oracleEnvironment, TNSNameJDBCDescriptor rmanCatalogDescriptor) {
		return new RMAN(oraclePlatform, oracleEnvironment, createRMANCatalogInstance(oracleEnvironment, rmanCatalogDescriptor));
	}
	
	private RMANCatalogInstance createRMANCatalogInstance(OracleEnvironment oracleEnvironment, TNSNameJDBCDescriptor rmanCatalogDescriptor) {
		
		// The class is prototype-scoped, so each lookup yields a new instance. setJDBCDescriptor
		// asserts that the descriptor is a TNSNameJDBCDescriptor, and both setters run before
		// init.
		RMANCatalogInstance rmanCatalogInstance = (RMANCatalogInstance) applicationContext.getBean("RMANCatalogInstance");
		rmanCatalogInstance.setOracleEnvironment(oracleEnvironment);
		rmanCatalogInstance.setJDBCDescriptor(rmanCatalogDescriptor);
		rmanCatalogInstance.init();
		
		return rmanCatalogInstance;
	}
	
}
