package com.soltevo.oracle.example;

import org.springframework.context.support.ClassPathXmlApplicationContext;

import com.soltevo.oracle.common.OracleState;
import com.soltevo.oracle.database.LocalOracleDatabaseInstance;
import com.soltevo.oracle.database.OracleDatabase;
import com.soltevo.oracle.database.OracleDatabaseFactory;

/**
 * The library's example: loads its context, creates the database of ORACLE_SID with the factory,
 * reads its state, opens it and prints a few facts it reads. The README says how to run it against
 * the stand-in Oracle host.
 */
public final class Example {

    private Example() {
    }

    public static void main(String[] args) {
        try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("oracle-common-standalone-context.xml")) {
            OracleDatabase database = context.getBean(OracleDatabaseFactory.class).initTargetOracleDatabaseSingletonFromEnvironment();
            System.out.println("State:     " + database.queryState());
            database.transitionLocalInstanceState(OracleState.OPEN);
            LocalOracleDatabaseInstance instance = database.getLocalInstance();
            System.out.println("Opened:    " + instance.queryState());
            System.out.println("Name:      " + database.getDatabaseName());
            System.out.println("Version:   " + instance.queryVersion());
            System.out.println("Datafiles: " + instance.queryDatafilePaths());
            database.destroyAllConnections();
        }
    }
}
