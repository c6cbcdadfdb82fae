// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraMail;

public class FreeBusyFREEslot extends FreeBusySlot {
}
