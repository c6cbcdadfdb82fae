/*
 * Whiteboard content together with the ids of its creator and its meeting.
 */
package biz.evvimex.middleware.model;

public class WhiteBoardDataView {
	public String CreatorId;
	public String MeetingId;
	public String Content;
}
