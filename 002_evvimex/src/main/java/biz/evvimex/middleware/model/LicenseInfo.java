/*
 * Describes a license state, an expiry date held as text, and a set of enabled features that
 * starts empty.
 */
package biz.evvimex.middleware.model;

import java.util.HashSet;
import java.util.Set;

public class LicenseInfo {
	public enum LicenseState {
		Undefined, 
		Active,
		Expired,
		ExpiredGrace,
		Invalid,
		NotPresent
	};
	
	public LicenseState State;
	public String ExpiryDate;
	public final Set<String> EnabledFeatures;

	public LicenseInfo() {
		this.EnabledFeatures = new HashSet<String>();
	}
	
}
