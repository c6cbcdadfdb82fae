/*
 * Pairs a contact's web address string with whether it is a work, home or other link.
 */
package biz.evvimex.middleware.model;

public class ContactURL {

	public String url;
	public URLType type;

	public enum URLType {
		WORK, HOME, OTHER
	}

	public ContactURL(String url, URLType type) {
		this.url = url;
		this.type = type;
	}

}
