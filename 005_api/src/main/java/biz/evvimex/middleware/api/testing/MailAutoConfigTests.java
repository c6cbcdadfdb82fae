/*
 * Checks AutoConfigRepository's mail server detection directly, with no REST call. Each test hands
 * an address and password to getAutoConfig and compares the detected configs with an expected
 * list, rendering each config by toString and joining them with newlines. Both sides are compared
 * as one joined string, so a missing, extra or reordered config fails the test.
 */
package biz.evvimex.middleware.api.testing;

import biz.evvimex.middleware.datarepository.AutoConfigRepository;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.junit.Assert;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MailAutoConfigTests {

    public MailAutoConfigTests() {
        // JUnit creates one instance per test method, so this line is printed once per test.
        System.out.println("MailAutoConfigTests " + this + " created");
    }

    /**
     * A fresh repository per instance, hence per test.
     */
    private final AutoConfigRepository autoConfig = new AutoConfigRepository();

    @Test
    public void alice_mx1_example() {
        // The array order has to follow what getAutoConfig returns: this test expects the outgoing
        // entries first, while test_mailhost_example lists the incoming ones first.
        mailAutoConfigTest("alice@mx1.example", "<password>", new String[]{"'alice@mx1.example' d=OUTGOING alice@mx1.example@STARTTLS+SMTP://mx1.example:587 auth=PASSWORD_PLAIN, userNameType=FULL_ADDRESS",
                "'alice@mx1.example' d=OUTGOING alice@mx1.example@STARTTLS+SMTP://mx1.example:25 auth=PASSWORD_PLAIN, userNameType=FULL_ADDRESS",
                "'alice@mx1.example' d=INCOMING alice@mx1.example@SSL+IMAP://mx1.example:993 auth=PASSWORD_PLAIN, userNameType=FULL_ADDRESS",
                "'alice@mx1.example' d=INCOMING alice@mx1.example@SSL+POP3://mx1.example:995 auth=PASSWORD_PLAIN, userNameType=FULL_ADDRESS",
                "'alice@mx1.example' d=INCOMING alice@mx1.example@STARTTLS+IMAP://mx1.example:143 auth=PASSWORD_PLAIN, userNameType=FULL_ADDRESS",
                "'alice@mx1.example' d=INCOMING alice@mx1.example@STARTTLS+POP3://mx1.example:110 auth=PASSWORD_PLAIN, userNameType=FULL_ADDRESS"
        });
    }

    @Test
    public void test_mailhost_example() {
        mailAutoConfigTest("test@mailhost.example", "<password>", new String[] {
                "'test@mailhost.example' d=INCOMING test@mailhost.example@SSL+IMAP://imap.1und1.de:993 auth=PASSWORDCLEARTEXT, userNameType=FULL_ADDRESS",
                "'test@mailhost.example' d=INCOMING test@mailhost.example@STARTTLS+IMAP://imap.1und1.de:143 auth=PASSWORDCLEARTEXT, userNameType=FULL_ADDRESS",
                "'test@mailhost.example' d=INCOMING test@mailhost.example@SSL+POP3://pop.1und1.de:995 auth=PASSWORDCLEARTEXT, userNameType=FULL_ADDRESS",
                "'test@mailhost.example' d=INCOMING test@mailhost.example@STARTTLS+POP3://pop.1und1.de:110 auth=PASSWORDCLEARTEXT, userNameType=FULL_ADDRESS",
                "'test@mailhost.example' d=OUTGOING test@mailhost.example@STARTTLS+SMTP://smtp.1und1.de:587 auth=PASSWORDCLEARTEXT, userNameType=FULL_ADDRESS"
        });
    }

    @Test
    public void bob_mx2_example() {
        // Three entries expected: one outgoing and two incoming.
        mailAutoConfigTest("bob@mx2.example", "<password>", new String[]{
                "'bob@mx2.example' d=OUTGOING bob@mx2.example@STARTTLS+SMTP://mx2.example:25 auth=PASSWORD_PLAIN, userNameType=FULL_ADDRESS"
                , "'bob@mx2.example' d=INCOMING bob@mx2.example@SSL+IMAP://mx2.example:993 auth=PASSWORD_PLAIN, userNameType=FULL_ADDRESS"
                , "'bob@mx2.example' d=INCOMING bob@mx2.example@STARTTLS+IMAP://mx2.example:143 auth=PASSWORD_PLAIN, userNameType=FULL_ADDRESS"
        });
    }

    /**
     * StringUtils.join uses each element's toString, so the list may hold any type. Comparing two
     * joined strings lets a failure show every expected and actual line at once. An empty expected
     * array gives an empty string, which matches an empty result.
     */
    private void mailAutoConfigTest(String mailAddress, String password, String[] expectedConfigs) {
        List<?> autoConfigResult = autoConfig.getAutoConfig(mailAddress, password);
        String expectedResultString = StringUtils.join(expectedConfigs, "\n");
        String actualResultString = StringUtils.join(autoConfigResult, "\n");

        Assert.assertEquals("Automatically detected mail server configs", expectedResultString, actualResultString);
    }
}
