/*
 * Attendance kinds, required or optional, each with a three-letter code.
 */
package biz.evvimex.middleware.model;

public enum ParticipationType {
	REQUIRED("REQ"),
	OPTIONAL("OPT");

	public final String value;
	
	private ParticipationType(String value) {
		this.value = value;
	}
	
}
