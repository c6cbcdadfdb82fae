/*
 * Checks the DNS helper's domain lookup and MX-host lookup against fixed expected answers, so the
 * tests pass only while the resolver returns exactly those results.
 */
package biz.evvimex.middleware.api.testing;

import biz.evvimex.middleware.core.common.DNSHelper;

import org.junit.Assert;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DnsHelperTests {
    
    private void assertDomainExists(String name, boolean expectedResult) {
        // The domain name goes into the message so a failure shows which case broke.
        Assert.assertEquals("domainExists("+name+")", DNSHelper.domainExists(name), expectedResult);
    }
    
    private void assertMXRecords(String name, String... mxStrings) {
        // The comparison is element by element, so the hosts must come back in exactly this order,
        // with the trailing dots included.
        Assert.assertArrayEquals("lookupMXHosts("+name+")", DNSHelper.lookupMXHosts(name).toArray(), mxStrings);
    }
    
    @Test
    public void domainExists() {
        assertDomainExists("middleware.example", true);
        assertDomainExists("nonexistent.example", false);
    }
    
    @Test
    public void lookupMXHosts() {
        assertMXRecords("middleware.example", "mx.middleware.example.");
        // A public mail domain with five MX hosts; any change in their number, order or names
        // fails this test.
        assertMXRecords("gmail.com", "gmail-smtp-in.l.google.com.", "alt1.gmail-smtp-in.l.google.com.", "alt2.gmail-smtp-in.l.google.com.", "alt3.gmail-smtp-in.l.google.com.", "alt4.gmail-smtp-in.l.google.com.");
    }

}
