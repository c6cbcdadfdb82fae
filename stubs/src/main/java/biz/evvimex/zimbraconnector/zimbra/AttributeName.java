// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbra;

import java.io.Serializable;

public class AttributeName implements Serializable {
}
