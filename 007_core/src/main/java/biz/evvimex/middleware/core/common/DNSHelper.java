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
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import jp.co.osstech.regdom4j.RegDomain;

import org.apache.commons.lang3.StringUtils;

/**
 * class to encapsulate DNS-related functionality
 *
 */
public class DNSHelper {

	/**
	 * Determines whether the specified domain is capable of receiving mail
	 * based solely on its MX records (NS and A records are not taken into
	 * account)
	 */
	public static boolean isMailDomain(String domainName) {
		VNC.AssertNotNullOrEmpty(domainName, "domainName");
		// Lowercased so the DNS query and the log show the normalized name.
		domainName = domainName.toLowerCase();
		
		Attribute mxRecords = null;
		// NameNotFoundException must be caught before its superclass NamingException. A missing
		// name means false without logging, while other lookup failures are logged.
		try {
			DirContext dirContext = new InitialDirContext();
			// The "dns:/" prefix routes the JNDI lookup to the DNS provider. Only MX is requested.
			Attributes attrs = dirContext.getAttributes("dns:/" + domainName, new String[] {"MX"});
			mxRecords = attrs.get("MX");
		} catch (NameNotFoundException notFound) {
			// this means there are no MX records
		} catch (NamingException e) {
			Log.info("isMailDomain(" + domainName + ")", "unable to retrieve MX records : " + e);
			return false;
		}

		return (mxRecords != null && mxRecords.size() >= 1);
	}
	
	/**
	 * Checks whether the specified domain name is legitimately existing
	 * in DNS, based on broad but unspecific criteria
	 */
	public static boolean domainExists(String domainName) {
		VNC.AssertNotNullOrEmpty(domainName, "domainName");
		domainName = domainName.toLowerCase();
		
		Attributes records = null;
		try {
			DirContext dirContext = new InitialDirContext();
			// A record of any one of these types counts as existing.
			records = dirContext.getAttributes("dns:/" + domainName, new String[] {"MX", "NS", "SOA", "A", "AAAA", "CNAME"});
		} catch (NameNotFoundException notFound) {
			// this means there are no records
		} catch (NamingException e) {
			Log.info("domainExists(" + domainName + ")", "retrieve DNS records : " + e);
			return false;
		}

		return (records != null && records.size() >= 1);		
	}
	
	/**
	 * Resolves the MX records (if any) of the specified domain. The returned
	 * collection is sorted by preference.
	 * If there are no MX records, returns the specified domain itself
	 */
	public static Collection<String> lookupMXHosts(String domainName) {
		VNC.AssertNotNullOrEmpty(domainName, "domainName");
		domainName = domainName.toLowerCase();
		
		Attribute mxRecords = null;
		// Any lookup failure, including a missing name, falls through to the fallback below
		// instead of returning.
		try {
			DirContext dirContext = new InitialDirContext();
			Attributes attrs = dirContext.getAttributes("dns:/" + domainName, new String[] {"MX"});
			mxRecords = attrs.get("MX");
		} catch (NamingException e) {
			Log.error("lookupMailHosts(" + domainName + ")", "unable to retrieve MX records : " + e);
		}

		// With no MX records the domain itself is the mail host, as the SMTP implicit-MX rule
		// allows.
		if (mxRecords == null || mxRecords.size() < 1) {
			Log.debug("lookupMailHosts(" + domainName + ")", "no MX records");
			List<String> result = new ArrayList<>();
			result.add(domainName);
			return result;
		}
		
		SortedMap<Integer, List<String>> mxRecordsByPreference = new TreeMap<>();

		for (int i = 0; i < mxRecords.size(); i++) {
			String mxRecord = null;
			try {
				// Each record reads as "preference host", e.g. "10 mx1.example.org" gives key 10
				// and host "mx1.example.org".
				mxRecord = "" + mxRecords.get(i);
			} catch (NamingException e) {
				Log.warning("lookupMailHosts(" + domainName + ")", "could not read MX record #" + (i+1));
				continue;
			}
			
			String[] splitted = mxRecord.split("\\s+");
			if (splitted.length < 2) {
				Log.error("lookupMailHosts(" + domainName + ")", "unparseable MX record: '" + mxRecord + "'");
				continue;
			}
			
			// isNumeric rejects empty and negative values, but a digit string beyond int range
			// still makes parseInt throw NumberFormatException.
			if (!StringUtils.isNumeric(splitted[0])) {
				Log.error("lookupMailHosts(" + domainName + ")", "expected numeric value at beginning of MX record: '" + mxRecord + "'");
				continue;				
			}
			
			if (StringUtils.isEmpty(splitted[1])) {
				Log.error("lookupMailHosts(" + domainName + ")", "malformed MX record: '" + mxRecord + "'");
				continue;				
			}			
			
			// TreeMap keeps preferences ascending, so lower (preferred) values come first. Hosts
			// with equal preference keep record order.
			mxRecordsByPreference.computeIfAbsent(Integer.parseInt(splitted[0]), k -> new ArrayList<>()).add(splitted[1]);
		}

		// If every record was skipped as malformed, the result is empty rather than the domain
		// fallback.
		List<String> mxHosts = new ArrayList<>();
		for (List<String> hosts : mxRecordsByPreference.values()) {
			mxHosts.addAll(hosts);
		}
		return mxHosts;		
	}

	/**
	 * Returns the registered domain of the given domain or subdomain
	 */
	public static String getRegisteredDomain(String domainName) {
		VNC.AssertNotNullOrEmpty(domainName, "domain name");
		
		// Any failure of the registered-domain lookup is logged and turns into null.
		try {
			RegDomain regDomain = new RegDomain();
			return regDomain.getRegisteredDomain(domainName);
		} catch (Exception e1) {
			Log.error("getPrimaryDomain()", "unable to determine registered domain for name '" + domainName + "'");
			return null;
		}		
	}
}
