/*
 * Writes org units, accounts, property values, events, mail server configs and app access configs
 * through DirectoryData's singleton, commits them, and reads them back. Names carry the nanoTime
 * suffix held in n, so rows from earlier runs do not collide. After each test, the store is rolled
 * back so that nothing uncommitted is left behind. The last test checks that absent rows read as
 * null and that a second account with the same user name fails.
 */
package biz.evvimex.middleware.core.datarepository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.jdo.JDOException;

import org.junit.After;
import org.junit.Test;

import biz.evvimex.middleware.core.model.Config;
import biz.evvimex.middleware.core.model.Event;
import biz.evvimex.middleware.core.model.OrgUnit;
import biz.evvimex.middleware.core.model.OrgUnitType;
import biz.evvimex.middleware.core.model.UserAccount;
import biz.evvimex.middleware.model.CompanyInfo;
import biz.evvimex.middleware.model.MailServerAuthType;
import biz.evvimex.middleware.model.MailServerConfigView;
import biz.evvimex.middleware.model.MailServerDirection;
import biz.evvimex.middleware.model.MailServerProtocol;
import biz.evvimex.middleware.model.MailServerSocketType;
import biz.evvimex.middleware.model.MailServerUserNameType;

/** The repository rules the jobs rest on, on the main store as DirectoryData.SingletonInstance builds it. */
public class DirectoryDataTest {
	private final DirectoryData data = DirectoryData.SingletonInstance;
	/**
	 * JUnit 4 creates one test instance per test method, so each test gets its own suffix, for
	 * example "co123456789".
	 */
	private final String n = Long.toString(System.nanoTime());

	@After
	public void closeStore() {
		data.rollBack();
	}

	@Test
	public void orgUnitAndAccountWithPropertyValueAreReadBack() {
		OrgUnit unit = new OrgUnit(OrgUnitType.Company, "co" + n);
		CompanyInfo info = new CompanyInfo();
		info.PostalAddress = "Main Street " + n;
		// update returns the unit that the later lookups compare against, and it stores the postal
		// address as a property value of that unit.
		unit = data.serviceOps.update(unit, info);
		UserAccount account = data.serviceOps.userAccount_createLocal("u" + n + "@vnc.local");
		data.commit();

		assertEquals(unit.Id, data.OrgUnits().getByShortName("co" + n).Id);
		assertEquals(account.Id, data.UserAccounts().getByUserName("u" + n + "@vnc.local").Id);
		assertEquals("Main Street " + n,
				data.PropertyValues().getString(unit, data.PropertyDefinitions().StandardProperties.AllTypes_Contact_postal()));
	}

	@Test
	public void eventByZimbraIdMailServerConfigPerAddressAndDirectionConfigByType() {
		data.Events.save(Event.createZimbraEventGeoCache("z" + n, "{\"lat\":1}"));
		UserAccount account = data.serviceOps.userAccount_createLocal("m" + n + "@vnc.local");
		MailServerConfigView smtp = new MailServerConfigView(0, "ext" + n + "@mail.local", MailServerDirection.OUTGOING, "127.0.0.1", 25,
				MailServerSocketType.PLAIN, MailServerAuthType.PASSWORD_PLAIN, MailServerUserNameType.FULL_ADDRESS, "ext", "pw",
				MailServerProtocol.SMTP);
		// The first setConfig returns false and the second, with port 587, returns true. The reads
		// below then show port 587 and a single config for the address, so the second call
		// replaced the first.
		assertFalse(data.MailServerConfigs().setConfig(account, smtp));
		smtp.setPort(587);
		assertTrue(data.MailServerConfigs().setConfig(account, smtp));
		Config config = new Config();
		config.setType("t" + n);
		config.setUrl("http://127.0.0.1:7070/t");
		data.VncAppAccessConfigs().save(config);
		data.commit();

		account = data.UserAccounts().getByUserName("m" + n + "@vnc.local"); // each request reads its account afresh
		assertEquals("{\"lat\":1}", data.Events.getByZimbraId("z" + n).getLocationGeometry());
		assertEquals(587, data.MailServerConfigs().get(account, "ext" + n + "@mail.local", MailServerDirection.OUTGOING).getPort());
		assertEquals(1, data.MailServerConfigs().get(account, "ext" + n + "@mail.local").size());
		// Only an outgoing config was set, so the incoming direction reads as null.
		assertNull(data.MailServerConfigs().get(account, "ext" + n + "@mail.local", MailServerDirection.INCOMING));
		assertEquals("http://127.0.0.1:7070/t", data.VncAppAccessConfigs().getByType("t" + n).getUrl());
		data.VncAppAccessConfigs().delete(data.VncAppAccessConfigs().getByType("t" + n));
		data.commit();
		assertNull(data.VncAppAccessConfigs().getByType("t" + n));
	}

	@Test
	public void missingRowsAnswerNullAndAUserNameIsUnique() {
		// A user name and a short name that were never stored both read as null rather than
		// throwing.
		assertNull(data.UserAccounts().getByUserName("none" + n + "@vnc.local", false));
		assertNull(data.OrgUnits().getByShortName("none" + n));
		data.serviceOps.userAccount_createLocal("dup" + n + "@vnc.local");
		data.commit();
		try {
			data.serviceOps.userAccount_createLocal("dup" + n + "@vnc.local");
			data.commit();
			fail("a second account with the same user name was stored");
		} catch (JDOException expected) {
			data.rollBack();
		}
	}
}
