// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraAccount;

import java.io.Serializable;

public class GetIdentitiesRequest implements Serializable {
}
