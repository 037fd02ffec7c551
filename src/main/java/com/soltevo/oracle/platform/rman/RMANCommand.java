/*
 * Holds an ordered list of RMAN statements as a Command, which RMANExecutor writes line by line to
 * the rman process's standard input. Statements are appended through the constructors or
 * addStatement. Equality and hash code depend only on that list, so two commands with the same
 * statements in the same order are equal.
 */
package com.soltevo.oracle.platform.rman;

import com.soltevo.common.execution.Command;
import com.soltevo.common.util.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class RMANCommand implements Command {

	protected List<String> statements;

	public RMANCommand(String...inputStatements) {

		statements = new ArrayList<String>();
		for (String statement : inputStatements) {
			this.statements.add(statement);
		}
	}
	
	public RMANCommand() {
		this.statements = new ArrayList<String>();
	}
	
	/**
	 * A single string argument selects this constructor over the varargs one, and both yield a
	 * one-element list.
	 */
	public RMANCommand(String statement) {
		this();
		this.statements.add(statement);
	}
	
	public void addStatement(String statement) {
		this.statements.add(statement);
	}

	/**
	 * Returns the backing list itself, so changes made through it alter this command, its equality
	 * and its hash code.
	 */
	public List<String> getStatements() {
		return this.statements;
	}

	public String toString() {
		return this.statements.toString();
	}

    public String getLogFacingCommand() {
        return CollectionUtils.collectionToString(statements);
    }

    public String getUserFacingCommand() {
        return this.toString();
    }

	/**
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		return new HashCodeBuilder().append(this.statements).hashCode();
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		
		if (obj instanceof RMANCommand) {
			
			if (this == obj) {
				return true;
			}
			
			RMANCommand other = (RMANCommand) obj;
			
			return new EqualsBuilder().
				append(this.statements, other.statements).
				isEquals();
		}
		else {
			return false;
		}
	}
}
