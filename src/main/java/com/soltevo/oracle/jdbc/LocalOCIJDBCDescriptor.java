/*
 * Describes an OCI connection to a database on this host; `isRemote` returning false makes the
 * connection factory launch the helper JVM locally.
 */
package com.soltevo.oracle.jdbc;

import com.soltevo.oracle.platform.OracleEnvironment;

public class LocalOCIJDBCDescriptor extends OCIJDBCDescriptor
{
    public LocalOCIJDBCDescriptor(OracleEnvironment oracleEnvironment, boolean connectAsSysDba)
    {
        super(oracleEnvironment, connectAsSysDba);
    }

    @Override
    public boolean isRemote()
    {
        return false;
    }
}
