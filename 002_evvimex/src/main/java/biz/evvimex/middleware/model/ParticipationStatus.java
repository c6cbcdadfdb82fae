/*
 * Pairs each participation status with a two-letter code and looks statuses up by that code. The
 * static block loops over values(), so a newly added constant is indexed automatically.
 * getByZimbraValue checks its input with VNC.AssertNotNullOrEmpty and returns the match or null;
 * for example, "DG" gives DELEGATED.
 */
package biz.evvimex.middleware.model;

import biz.evvimex.common.VNC;

import java.util.HashMap;
import java.util.Map;

public enum ParticipationStatus {
	
	NEEDS_ACTION("NE"),
	TENTATIVE("TE"),
	ACCEPT("AC"),
	DECLINED("DE"),
	DELEGATED("DG"),
	COMPLETED("CO"),
	IN_PROCESS("IN"),
	WAITING("WA"),
	DEFERRED("DF");

	public final String value;
	
	static {
		zimbraValues = new HashMap<String, ParticipationStatus>();
		for (ParticipationStatus state: ParticipationStatus.values()) {
			ParticipationStatus.putZimbraValue(state);
		}
	}
	
	private static final Map<String, ParticipationStatus> zimbraValues;
	
	public static ParticipationStatus getByZimbraValue(String zimbraValue) {
		VNC.AssertNotNullOrEmpty(zimbraValue, "zimbraValue");
		return zimbraValues.get(zimbraValue);
	}
	
	private ParticipationStatus(String value) {
		this.value = value;
	}
	
	private static void putZimbraValue(ParticipationStatus state) {
		zimbraValues.put(state.value, state);
	}
	
}
