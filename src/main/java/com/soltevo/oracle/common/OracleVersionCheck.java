package com.soltevo.oracle.common;

import com.soltevo.common.util.Version;

import org.springframework.util.Assert;

/**
 * Provides utility method(s) to determine whether a specified Oracle database <code>Version</code> conforms to
 * specified {@link Version}(s).
 * 
 *
 */
public class OracleVersionCheck {

	/**
	 * Enumerates comparison possibilities between supported Oracle {@link Version}s and a specified {@link Version}.
	 * 
	 *
	 */
	public enum VersionComparison {
		
		/**
		 * {@link Version} to be compared is greater than or equal to a supported {@link Version}.
		 */
		GREATER_THAN_OR_EQUAL, 
		
		/**
		 * {@link Version} to be compared is less than a supported {@link Version}.
		 */
		LESS_THAN,
		
		/**
		 * {@link Version} to be compared is not supported.
		 */
		NOT_FOUND
	}
	
	/**
	 * Encapsulates the results of comparing an Oracle {@link Version} with supported Oracle {@link Version}(s) in
	 * terms of {@link VersionComparison} and matching {@link Version}.
	 * 
	 *
	 */
	public static class VersionComparisonResult {
		
		private final VersionComparison versionComparison;
		
		private final Version matchingVersion;
		
		/**
		 * Spring's Assert throws IllegalArgumentException. versionComparison must be non-null, and
		 * NOT_FOUND must come with a null version. The other comparisons are not forced to carry a
		 * version.
		 */
		public VersionComparisonResult(VersionComparison versionComparison, Version matchingVersion) {
			Assert.notNull(versionComparison);
			Assert.isTrue(!versionComparison.equals(VersionComparison.NOT_FOUND) || null == matchingVersion);
			this.versionComparison = versionComparison;
			this.matchingVersion = matchingVersion;
		}

		/**
		 * Returns the version comparison of the results.
		 * 
		 */
		public VersionComparison getVersionComparison() {
			return versionComparison;
		}

		/**
		 * The matching {@link Version}, if {@link #getVersionComparison()} does not equal
		 * {@link VersionComparison#NOT_FOUND}, otherwise null.
		 */
		public Version getMatchingVersion() {
			return matchingVersion;
		}
		
		/** {@inheritDoc} */
		@Override
		public boolean equals(Object obj) {
			// instanceof also rejects null.
			if (!(obj instanceof VersionComparisonResult)) {
				return false;
			}
			
			VersionComparisonResult that = (VersionComparisonResult) obj;
			
			// matchingVersion may be null. Two results are equal when both versions are null, or
			// both are non-null and equal.
			return this.versionComparison.equals(that.versionComparison) &&
				(this.matchingVersion == that.matchingVersion ||
					this.matchingVersion != null && that.matchingVersion != null &&
						this.matchingVersion.equals(that.matchingVersion));
		}
		
		/** {@inheritDoc} */
		@Override
		public int hashCode() {
			// This stays consistent with equals: a null version contributes 0.
			int hash = 7;
			hash = 31 * hash + this.versionComparison.hashCode();
			hash = 31 * hash + (null == this.matchingVersion ? 0 : matchingVersion.hashCode());
			return hash;
		}
		
		/** {@inheritDoc} */
		@Override
		public String toString() {
			return this.versionComparison + "[" + this.matchingVersion + "]"; 
		}
	}
	
	/**
	 * Prevents this class from being instantiated.
	 */
	private OracleVersionCheck() {
		// nothing to do
	}

	/**
	 * For a specified Oracle database <code>Version</code>, compares the major and minor <code>Version</code>
	 * components against specified (i.e., minimum required) <code>Version</code>s.
	 * 
	 * @param oracleVersion the Oracle database <code>Version</code> to be compared
	 * @param minimumRequiredVersions specified <code>Version</code>s with which to compare the
	 * <code>oracleVersion</code>
	 * @return the results of an <code>oracleVersion</code> comparison in terms of {@link VersionComparison} and
	 * matching <code>Version</code>
	 */
	public static VersionComparisonResult compareMinimumRequirements(Version oracleVersion, Version... minimumRequiredVersions) {
		for (Version minimumRequiredVersion : minimumRequiredVersions) {
			if (0 == minimumRequiredVersion.compareTo(oracleVersion, 2)) { // compare major and minor versions
				// A minimum at or below the given version means the requirement is met.
				if (0 >= minimumRequiredVersion.compareTo(oracleVersion)) {
					return new VersionComparisonResult(VersionComparison.GREATER_THAN_OR_EQUAL, minimumRequiredVersion);
				} else {
					return new VersionComparisonResult(VersionComparison.LESS_THAN, minimumRequiredVersion);
				}
			}
		}
		
		return new VersionComparisonResult(VersionComparison.NOT_FOUND, null);
	}
	
	/**
	 * Convenience method to determine whether a specified string meets major-version requirements.
	 * 
	 * @param versionString the string to be compared
	 * @return <code>true</code> if <code>versionString</code> meets major-version requirements; otherwise
	 * <code>false</code>
	 */
	public static boolean is9i(String versionString) {
		return null == versionString ? false : versionString.startsWith("9."); // note that version is a 'String' here
	}
	
	/**
	 * Convenience method to determine whether a specified string meets major-version requirements.
	 * 
	 * @param versionString the string to be compared
	 * @return <code>true</code> if <code>versionString</code> meets major-version requirements; otherwise
	 * <code>false</code>
	 */
	public static boolean is10g(String versionString) {
		return null == versionString ? false : versionString.startsWith("10."); // note that version is a 'String' here
	}
	
	/**
	 * Convenience method to determine whether a specified string meets major-version requirements.
	 * 
	 * @param versionString the string to be compared
	 * @return <code>true</code> if <code>versionString</code> meets major-version requirements; otherwise
	 * <code>false</code>
	 */
	public static boolean is11g(String versionString) {
		return null == versionString ? false : versionString.startsWith("11."); // note that version is a 'String' here
	}
	
    /**
     * Convenience method to determine whether a specified string meets major-version requirements.
     * 
     * @param versionString the string to be compared
     * @return <code>true</code> if <code>versionString</code> meets major-version requirements; otherwise
     * <code>false</code>
     */
    public static boolean isMajorVersionSupported(String versionString) {
        // Only 9, 10 and 11 major versions are accepted. Any other string, including null, is
        // unsupported.
        return is9i(versionString) || is10g(versionString) || is11g(versionString);
    }
}
