/*
 * Collects the string keys used in AXF data: a meta type key, the names of the mail, contacts,
 * events and files domains, and field names for emails, attachments and email folder metadata. The
 * values are fixed lowercase strings joined with underscores, such as "reply_to" and
 * "plain_text_body". UPLOAD_ID and ATTACHMENT_IDS are grouped with the attachment fields.
 */
package biz.evvimex.middleware.core.axf;

public class AXFConstants {
	public static final String META_TYPE = "_type";
	
	public static final String DOMAIN_NAME_MAIL = "mail";
	public static final String DOMAIN_NAME_CONTACTS = "contacts";
	public static final String DOMAIN_NAME_EVENTS = "events";
	public static final String DOMAIN_NAME_FILES = "files";
	
	// Email file
	public static final String EMAIL_DRAFT_ID = "draft_id";
	public static final String EMAIL_FROM = "from";
	public static final String EMAIL_REPLY_TO = "reply_to";
	public static final String EMAIL_TO = "to";
	public static final String EMAIL_CC = "cc";
	public static final String EMAIL_BCC = "bcc";
	public static final String EMAIL_SUBJECT = "subject";
	public static final String EMAIL_PLAIN_TEXT_BODY = "plain_text_body";
	public static final String EMAIL_HTML_BODY = "html_body";
	
	//Attachment file
	public static final String ATTACHMENT_PART_NUMBER = "part";
	public static final String ATTACHMENT_CONTENT_TYPE = "content_type";
	public static final String ATTACHMENT_CONTENT_DESCRIPTION = "content_description";
	public static final String ATTACHMENT_SIZE = "size";
	public static final String ATTACHMENT_FILENAME = "filename";
	public static final String UPLOAD_ID = "upload_id";
	public static final String ATTACHMENT_IDS = "attachment_ids";
	
	//Email folder metadata
	public static final String FOLDER_NAME = "name";
	public static final String PARENT_NODE_NAME = "parent_node_name";
}
