/*
 * Lists participation states, each with a two-letter code, and finds a state from its code through
 * a map that the static block fills once when the class loads.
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
		
		/**
		 * Filled in the static block rather than in the constructor, because a Java enum
		 * constructor may not touch the enum's own static fields.
		 */
		private static final Map<String, ParticipationStatus> zimbraValues = new HashMap<>();
		
		/**
		 * The code is checked by VNC.AssertNotNullOrEmpty first; an unknown non-empty code such as
		 * "XX" yields null, and the match is case-sensitive, so "ac" finds nothing.
		 */
		public static ParticipationStatus getByZimbraValue(String zimbraValue) {
			VNC.AssertNotNullOrEmpty(zimbraValue, "zimbraValue");
			return zimbraValues.get(zimbraValue);
		}
 		
		public final String value;
		private ParticipationStatus(String value) {
			this.value = value;
		}
		
		private static void putZimbraValue(ParticipationStatus s) {
			zimbraValues.put(s.value, s);
		}
		
		static {
			putZimbraValue(NEEDS_ACTION);
			putZimbraValue(TENTATIVE);
			putZimbraValue(ACCEPT);
			putZimbraValue(DECLINED);
			putZimbraValue(DELEGATED);
			putZimbraValue(COMPLETED);
			putZimbraValue(IN_PROCESS);
			putZimbraValue(WAITING);
			putZimbraValue(DEFERRED);
		}
	}
