package biz.evvimex.middleware.core.common;

import biz.evvimex.common.VNC;
import biz.evvimex.middleware.core.logging.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;

import jp.co.osstech.regdom4j.RegDomain;

import org.apache.commons.lang3.StringUtils;

/**
 * DNS lookups through the JNDI DNS provider of the default initial context.
 */
public class DNSHelper {

	/**
	 * Checks whether a given domain has mail exchanger records, or not.
	 *
	 * @param domainName
	 * @return true if there is at least on mail exchanger record associated to this domain, false, if not.
	 */
	public static boolean isMailDomain(String domainName) {
		VNC.AssertNotNullOrEmpty(domainName, "domainName");

		// hold this as lower case
		domainName = domainName.toLowerCase();
		Attribute attribute = null;
		try {
			InitialDirContext context = new InitialDirContext();
			Attributes attributes = context.getAttributes("dns:/" + domainName, new String[]{"MX"});
			attribute = attributes.get("MX");
		} catch (NameNotFoundException e) {
			// nop, do nothing
		} catch (NamingException e) {
			Log.info("isMailDomain(" + domainName + ")", "unable to retrieve MX records : " + e);
		}
		// An unknown domain (NameNotFoundException) yields false without a log entry; other naming
		// errors also yield false but are logged.
		return (attribute != null && attribute.size() > 0);
	}

	/**
	 * Checks, whether a domain exists in the DNS, or not.
	 *
	 * @param domainName
	 * @return true if this domain exists in DNS, false, if the domain has no records in the DNS yet.
	 */
	public static boolean domainExists(String domainName) {
		VNC.AssertNotNullOrEmpty(domainName, "domainName");

		// hold this as lower case
		domainName = domainName.toLowerCase();
		Attributes attributes = null;

		try {
			InitialDirContext context = new InitialDirContext();
			attributes = context.getAttributes(
				"dns:/" + domainName,
				new String[]{"MX", "NS", "SOA", "A", "AAAA", "CNAME"});
		} catch (NameNotFoundException e) {
			// nop, do nothing
		} catch (NamingException e) {
			Log.info("domainExists(" + domainName + ")", "retrieve DNS records : " + e);
		}

		// Any one of the listed record types is enough for the domain to count as existing.
		return attributes != null && attributes.size() > 0;
	}

	/**
	 * Looks up the mail hosts for the domain specified, ordered by their MX preference. If no MX records are found,
	 * the domain name itself is returned as the only host.
	 *
	 * @param domainName the domain name to return the mail hosts for
	 * @return a collection of host names that you should try to deliver mail to; never null, may be empty if MX records
	 * exist but none of them could be parsed
	 */
	public static Collection<String> lookupMXHosts(String domainName){
		VNC.AssertNotNullOrEmpty(domainName, "domainName");

		// hold this as lower case
		domainName = domainName.toLowerCase();
		Attribute attribute = null;

		try {
			InitialDirContext context = new InitialDirContext();
			Attributes attributes = context.getAttributes(
				"dns:/" + domainName,
				new String[]{"MX"});
			attribute = attributes.get("MX");
		} catch (NamingException e) {

			Log.error("lookupMailHosts(" + domainName + ")", "unable to retrieve MX records : " + e);
		}

		// Any lookup failure, including an unknown domain, also falls back to the lowercased name,
		// and is logged as an error.
		if (attribute == null || attribute.size() < 1) {
			// fall back to the domain name itself
			Log.debug("lookupMailHosts(" + domainName + ")", "no MX records");
			List<String> tmp = new ArrayList<>();
			tmp.add(domainName);
			return tmp;
		}

		//construct sorted map
		SortedMap<Integer, List<String>> out = new TreeMap<Integer, List<String>>();
		for (int i = 0; i < attribute.size(); i++) {
			String value = null;
			try {
				value = attribute.get(i) + "";
			} catch (NamingException e) {
				Log.warning("lookupMailHosts(" + domainName + ")", "could not read MX record #" + (i + 1));
				continue;
			}
			// An MX value reads "preference host". For example, "10 mx1.example.com." gives key 10
			// and host "mx1.example.com.", with the trailing dot kept. Rejected records are
			// skipped, so the result may be empty.
			String[] split = value.split("\\s+");

			if (split.length < 2) {
				Log.error("lookupMailHosts(" + domainName + ")", "unparseable MX record: '" + value + "'");
			} else if (!StringUtils.isNumeric(split[0])) {
				Log.error("lookupMailHosts(" + domainName + ")", "expected numeric value at beginning of MX record: '" + value + "'");
			} else if (StringUtils.isEmpty(split[1])) {
				Log.error("lookupMailHosts(" + domainName + ")", "malformed MX record: '" + value + "'");
			} else {
				// several hosts may share the same preference
				Integer preference = Integer.parseInt(split[0]);
				List<String> hosts = out.get(preference);
				if (hosts == null) {
					hosts = new ArrayList<>();
					out.put(preference, hosts);
				}
				hosts.add(split[1]);
			}
		}

		// The TreeMap iterates in ascending order, so the lowest preference comes first, and equal
		// preferences keep record order. For example, "20 b" and "10 a" give [a, b].
		List<String> result = new ArrayList<>();
		for (List<String> hosts : out.values()) {
			result.addAll(hosts);
		}
		return result;
	}

	/**
	 * determine the primary domain of a domain associated to a public suffix
	 * @param domainName the domain name, we want to know, the primary domain is
	 * @return the domain name of the primary domain the param provided is associated to
	 */

	public static String getRegisteredDomain(String domainName){
		VNC.AssertNotNullOrEmpty(domainName, "domain name");
		// Any exception from the library is caught and turned into a null return.
		try{
			return new RegDomain().getRegisteredDomain(domainName);
		}catch (Exception ex){
			Log.error("getPrimaryDomain()", "unable to determine registered domain for name '" + domainName + "'");
			return null;
		}

	}


}
