/*
 * Adapts a java.io.File to RMANCatalogable and pairs it with an Oracle file type. The path is
 * resolved through File.getAbsolutePath on each call, and the package-private constructor means
 * only this package builds one.
 */
package com.soltevo.oracle.platform.rman;

import com.soltevo.oracle.database.OracleFileType;

import java.io.File;

public class RMANCatalogableFile implements RMANCatalogable {
	
	/**
	 * reference to the java.io.File
	 */
	private File file;
	
	/**
	 * denotes what type of file this is
	 */
	private OracleFileType fileType;
	
	RMANCatalogableFile(File file, OracleFileType fileType) {
		
		this.file = file;
		this.fileType = fileType;
	}
	
	public String getAbsolutePath() {
		return file.getAbsolutePath();
	}
	
	public OracleFileType getFileType() {
		return fileType;
	}
	
	public String toString() {
		return this.getAbsolutePath();
	}
	
}
