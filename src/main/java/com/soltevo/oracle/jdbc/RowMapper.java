/*
 * Callback that builds one T from the given SoftResultSet.
 */
package com.soltevo.oracle.jdbc;

public interface RowMapper<T> {
  T mapRow(SoftResultSet rs);
}
