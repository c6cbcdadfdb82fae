/*
 * Stand-in for the regdom4j library (jp.co.osstech.regdom4j.RegDomain), which is not available as a dependency.
 * Only the members DNSHelper calls; the registered domain is determined with Guava's public suffix list
 * (InternetDomainName.topPrivateDomain()).
 */
package jp.co.osstech.regdom4j;

import com.google.common.net.InternetDomainName;

public class RegDomain {

	/**
	 * @return the registered (top private) domain of the given name, e.g. "example.co.uk" for "mail.example.co.uk"
	 */
	public String getRegisteredDomain(String domainName) {
		return InternetDomainName.from(domainName).topPrivateDomain().toString();
	}
}
