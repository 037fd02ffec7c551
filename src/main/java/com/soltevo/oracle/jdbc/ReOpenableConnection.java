/*
 * A `Connection` that `open()` can re-establish when it is found closed, and that `destroy()`
 * releases.
 */
package com.soltevo.oracle.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

interface ReOpenableConnection extends Connection
{
	public void open() throws SQLException;
	
	public void destroy() throws SQLException;
}
