/*
 * Names the two kinds of history entry: conversation and notification.
 */
package biz.evvimex.middleware.model;

public enum HistoryEntryClass {
	VNCTalk_Conversation,
	VNCTalk_Notification;
	
	
}
