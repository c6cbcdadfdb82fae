package biz.evvimex.middleware.api.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import biz.evvimex.middleware.ServiceTestBase;
import biz.evvimex.middleware.core.datarepository.DirectoryData;
import biz.evvimex.middleware.core.model.OrgUnit;
import biz.evvimex.middleware.core.model.OrgUnitType;
import biz.evvimex.middleware.model.CompanyInfo;
import stubs.SwisscomSmsStandIn;

/** The CLI runner as the command line starts it: a child JVM on the test classpath (the runner ends with System.exit). */
public class CLIRunnerTest {
	private String output;

	/** the child reaches the stand-ins when Zimbra is configured: ServiceTestBase's class setup starts them if needed */
	@BeforeClass
	public static void standIns() throws Exception {
		// Class.forName initialises the class, which runs its static setup before the child JVMs
		// start.
		Class.forName(ServiceTestBase.class.getName());
	}

	/**
	 * Each call starts a child JVM with this JVM's java binary and classpath, because the runner
	 * ends with System.exit.
	 */
	private int run(String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"), CLIRunner.class.getName()));
		command.addAll(Arrays.asList(args));
		// Stderr is merged into stdout, so usage and error lines land in output too.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = process.getInputStream();
		byte[] buffer = new byte[8192];
		// The output is read to its end before waitFor, so a full pipe cannot block the child.
		// read returns -1 at the end.
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		output = out.toString("UTF-8");
		return process.waitFor();
	}

	@Test
	public void commandsAreFoundByCommandNameElseMethodName() throws Exception {
		// Without arguments the runner prints its usage and exits with 0.
		assertEquals(0, run());
		assertTrue(output, output.contains("showDLs\n"));
		assertTrue(output, output.contains("sendEMailTest <from> <to> <subject> <body>\n"));
		assertTrue(output, output.contains("companyInfo <company_id...>\n"));
		// Commands are listed under their command name, so the method name must not show up.
		assertFalse(output, output.contains("showAllDistributionLists"));

		// A method name that has a command name is not accepted, and the runner exits with 1.
		assertEquals(1, run("showAllDistributionLists"));
		assertTrue(output, output.contains("unknown command: showAllDistributionLists"));
		assertEquals(1, run("getLicenseFeatures"));
		// A call with too few arguments prints the usage with the parameter type.
		assertTrue(output, output.contains("wrong argument count for getLicenseFeatures\nusage: getLicenseFeatures <Integer>"));
	}

	@Test
	public void argumentsAreConvertedToTheParameterTypes() throws Exception {
		DirectoryData data = DirectoryData.SingletonInstance;
		String name = "cli" + System.nanoTime();
		// The company is committed first, so the child process can read it.
		OrgUnit company = data.serviceOps.update(new OrgUnit(OrgUnitType.Company, name), new CompanyInfo());
		data.commit();

		// Integer varargs; a word is no number and reaches the command as null
		assertEquals(0, run("companyInfo", Integer.toString(company.Id), "word"));
		assertTrue(output, output.contains("Company:" + company.Id + " " + name));
		assertTrue(output, output.contains("Error, not a number: 'null'"));
	}

	@Test
	public void smsCommandsSendAndValidateThroughTheSwisscomAPI() throws Exception {
		// The runner exits with 0 for this command and reports the outcome only in its output.
		assertEquals(0, run("send_sms", "+41791234567", "hello"));
		assertTrue(output, output.contains("send message result:true"));

		// the token the stand-in sent stays until it is validated: a wrong code first, then the one sent
		assertEquals(0, run("sms_validation", "+41791234567", "wrong"));
		assertTrue(output, output.contains("send message result:true\n") && output.contains("validation result: false\n"));
		// The code the service received for this number, read in this JVM.
		assertEquals(0, run("sms_validation", "+41791234567", SwisscomSmsStandIn.TOKENS.get("+41791234567")));
		assertTrue(output, output.contains("validation result: true\n"));
	}
}
