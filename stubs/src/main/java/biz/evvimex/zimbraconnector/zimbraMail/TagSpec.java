// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraMail;

import java.io.Serializable;

public class TagSpec implements Serializable {
	private String name;
	private Byte color;
	private String rgb;
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public Byte getColor() { return color; }
	public void setColor(Byte color) { this.color = color; }
	public String getRgb() { return rgb; }
	public void setRgb(String rgb) { this.rgb = rgb; }
}
