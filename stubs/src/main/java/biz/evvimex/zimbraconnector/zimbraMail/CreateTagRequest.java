// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraMail;

import java.io.Serializable;

public class CreateTagRequest implements Serializable {
	private TagSpec tag;
	public TagSpec getTag() { return tag; }
	public void setTag(TagSpec tag) { this.tag = tag; }
}
