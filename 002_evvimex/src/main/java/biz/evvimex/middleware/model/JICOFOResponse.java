/*
 * Response with three constructors, each filling one group of fields: event details, a conflict id
 * or a message. The other fields stay null, and Success is true because each constructor
 * implicitly calls GenericResponse().
 */
package biz.evvimex.middleware.model;

import java.util.Date;

public class JICOFOResponse extends GenericResponse {
	
	public java.lang.Integer id;
	public String name;
	public String mail_owner;
	public Date start_time;
	public Integer durationMinutes;
	public Integer conflict_id;
	/**
	 * Separate from the inherited Message field; the String constructor sets only this one.
	 */
	public String message;
		
	public JICOFOResponse(java.lang.Integer id, String name, String mailOwner, Date startTime, Integer durationMinutes) {
		this.id = id;
		this.name = name;
		this.mail_owner = mailOwner;
		this.start_time = startTime;
		this.durationMinutes = durationMinutes;
	}
	
	public JICOFOResponse(java.lang.Integer conflictId) {
		this.conflict_id = conflictId;
	}
	
	public JICOFOResponse(String message) {
		this.message = message;
	}
	
}
