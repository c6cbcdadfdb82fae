/*
 * One preference: owning application, name, user-specific flag and content text.
 */
package biz.evvimex.middleware.model;

public class PreferenceView {
	public String ApplicationName;
	public String PreferenceName;
	public boolean IsUserSpecific;
	public String Content;
}
