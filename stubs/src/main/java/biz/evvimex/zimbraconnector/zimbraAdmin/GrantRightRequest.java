// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraAdmin;

import java.io.Serializable;

public class GrantRightRequest implements Serializable {
	private GranteeSelector grantee;
	private RightModifierInfo right;
	private EffectiveRightsTargetSelector target;
	public GranteeSelector getGrantee() { return grantee; }
	public void setGrantee(GranteeSelector grantee) { this.grantee = grantee; }
	public RightModifierInfo getRight() { return right; }
	public void setRight(RightModifierInfo right) { this.right = right; }
	public EffectiveRightsTargetSelector getTarget() { return target; }
	public void setTarget(EffectiveRightsTargetSelector target) { this.target = target; }
}
