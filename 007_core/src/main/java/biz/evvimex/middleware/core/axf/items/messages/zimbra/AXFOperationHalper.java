/*
 * Builds a fresh NewContactAttr holding the given field name and value on each call.
 */
package biz.evvimex.middleware.core.axf.items.messages.zimbra;

import biz.evvimex.zimbraconnector.zimbraMail.NewContactAttr;

public class AXFOperationHalper {
	
	public static NewContactAttr getContactAttribute(String field , String value) {
		NewContactAttr cAtt = new NewContactAttr();
		cAtt.setN(field);
		cAtt.setValue(value);
		return cAtt;
	}

}
