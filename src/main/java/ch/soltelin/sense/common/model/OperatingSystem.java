/*
 * Lists the supported operating systems, each pairing a display name with a code, and maps a code
 * back to its constant.
 */
package ch.soltelin.sense.common.model;

/**
 * Represents the different OS that can be supported on Sense.
 *
 */
public enum OperatingSystem {

	NONE("Choose one...", ""),
	IPHONE3("iOS", "ip3"),
	ANDROID("Android", "ANDROID");
	
	private String code;
	private String name;
	
	private OperatingSystem(String name, String code) {
		this.name = name;
		this.code = code;
	}
	
	public String getName() {
		return this.name;
	}

	public String getCode() {
		return this.code;
	}

	public static OperatingSystem getOperatingSystemWithCode(final String codeSearched) {
		// Null or blank codes give NONE; other codes must match exactly, so "android" throws while
		// "ANDROID" returns ANDROID.
		if (codeSearched == null || codeSearched.trim().equals("")) return OperatingSystem.NONE;
		for (OperatingSystem os : values()) {
			if (os.code.equals(codeSearched)) {
				return os;
			}
		}
		throw new IllegalArgumentException("Unknown OS code \"" + codeSearched + "\"");
	}

}
