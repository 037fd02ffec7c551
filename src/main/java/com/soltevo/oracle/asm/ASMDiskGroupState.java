/*
 * Disk group states; ASMCluster treats a group as mounted only when it is MOUNTED.
 */
package com.soltevo.oracle.asm;

public enum ASMDiskGroupState {
	CONNECTED, 
	BROKEN, 
	UNKNOWN, 
	DISMOUNTED, 
	MOUNTED, 
	MOUNTING
}
