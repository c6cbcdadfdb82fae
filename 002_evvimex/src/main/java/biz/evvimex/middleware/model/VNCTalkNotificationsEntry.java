/*
 * Notification entry holding target, timestamp, content and message count; the primitive
 * messageCount is autoboxed, so MessageCount starts non-null.
 */
package biz.evvimex.middleware.model;

public class VNCTalkNotificationsEntry {
	public String Target;
    public Long Timestamp;
    public String Content;
    public Long MessageCount;
	
	public VNCTalkNotificationsEntry(String target, Long timestamp, String content, long messageCount) {
		this.Target = target;
		this.Timestamp = timestamp;
		this.Content = content;
		this.MessageCount = messageCount;
	}

}
