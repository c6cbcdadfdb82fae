// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraMail;

import java.io.Serializable;

public class CreateTagResponse implements Serializable {
	private TagInfo tag;
	public TagInfo getTag() { return tag; }
	public void setTag(TagInfo tag) { this.tag = tag; }
}
