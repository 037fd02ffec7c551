/*
 * Carries one volume's name, size in megabytes, number, state, device and mount path, as read from
 * V$ASM_VOLUME. All values are set once in the package-private constructor and exposed through
 * getters.
 */
package com.soltevo.oracle.asm;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Info about an ASM Volume
 */
public class ASMVolumeInfo {
	private String name;
	private long sizemb;
	private long volumeNumber;
	private String state;
	private String volumeDevice;
	private String mountPath;

	ASMVolumeInfo(String name, long sizemb, long volumeNumber, String state, String volumeDevice, String mountPath) {
		this.name = name;
		this.sizemb = sizemb;
		this.volumeNumber = volumeNumber;
		this.volumeDevice = volumeDevice;
		this.mountPath = mountPath;
		this.state = state;
	}

	public String getName() {
		return name;
	}

	public long getVolumeNumber() {
		return volumeNumber;
	}

	public long getSize() {
		return sizemb;
	}
	
	public String getState() {
		return state;
	}
	
	/**
	 * A null or empty mount path is reported as N/A rather than returned as is.
	 */
	public String getMountPath() {
		if (mountPath != null && mountPath.length() != 0)
			return mountPath;
		else
			return "N/A";
	}
	
	public String getVolumeDevice() {
		return volumeDevice;
	}

	@Override
	public String toString() {
		// Prints fields by reflection, so mountPath appears raw there, not as N/A.
		return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
	}
}
