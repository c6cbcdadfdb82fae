/*
 * One conversation history entry: a target, a boxed timestamp that may be null, and the content.
 */
package biz.evvimex.middleware.model;

public class VNCTalkConversationHistoryEntry {
	public String Target;
    public Long Timestamp;
    public String Content;
	
	public VNCTalkConversationHistoryEntry(String target, Long timestamp, String content) {
		this.Target = target;
		this.Timestamp = timestamp;
		this.Content = content;
	}

}
