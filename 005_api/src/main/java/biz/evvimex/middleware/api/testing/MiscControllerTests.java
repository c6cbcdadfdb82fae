/*
 * Exercises the misc sendmail REST endpoint with two throwaway accounts. Because of
 * NAME_ASCENDING, JUnit runs t00 first (as root, create the accounts), then t10 (log in as the
 * sender and post two mail requests), then t99 (as root, delete the accounts). Static fields carry
 * the accounts and the session between the per-test instances.
 */
package biz.evvimex.middleware.api.testing;

import biz.evvimex.middleware.api.controller.ApiController;
import biz.evvimex.middleware.core.datarepository.DirectoryData;
import biz.evvimex.middleware.core.logging.Log;
import biz.evvimex.middleware.core.model.UserAccount;
import biz.evvimex.middleware.model.MiscSendmailRequest;

import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MiscControllerTests extends JerseyAPITest{
	private static final String LOGTAG = MiscControllerTests.class.getSimpleName();
	
	private static TestUtils tu = new TestUtils();
	
	/**
	 * A random hex suffix makes the account names differ on each run.
	 */
	private final static String RUN_ID = TestUtils.createRandomHexNumber(6);
	private final static String USER1 = "misc-test1-" + RUN_ID;
	private final static String USER2 = "misc-test2-" + RUN_ID;
	
	private final static String BASE_PATH = "/rest/misc";
	private final static DirectoryData data = ApiController.data;
	private final static AccountTests accounts = new AccountTests();
	private static String sessionId;
	
	private static UserAccount sender;
	private static UserAccount receiver;
	
	 /** Instantiate Test By Calling JerseyAPITest setUp */
	public MiscControllerTests(){
		// JUnit builds a new instance for each test, so the base setUp runs each time. A failure
		// is only printed and does not stop the test.
		try{super.setUp();}catch(Exception e){e.printStackTrace();}
	}
	
	@Test
	public void t00_setUp(){
		Log.debug(LOGTAG,"called: t00_setUp()");
		
		//Login as root
		tu.zimbraLogin(data.UserAccounts().RootUser());
		
		//Create test users
		List<UserAccount> list = tu.createAccounts(true, USER1,USER2);
		sender = list.get(0);
		receiver = list.get(1);
	}
	
	@Test
	public void t99_tearDown(){
		Log.debug(LOGTAG,"called: t99_tearDown()");
		
		//Login as root
		tu.zimbraLogin(data.UserAccounts().RootUser());
		
		//Delete Created Test Users
		tu.deleteCreatedAccounts();
	}
	
	@Test
	public void t10_sendEmail(){
		Log.debug(LOGTAG,"called: t10_sendEmail()");
		
		sessionId = accounts.login(sender.getUserName(), sender.getPassword()).SessionId;
		// This request leaves the second and third arguments null. The next one fills them with
		// the sender's display and user name, so both forms are posted. Neither response is
		// checked.
		doPost(BASE_PATH+"/sendmail",new MiscSendmailRequest(sessionId,null,null,receiver.getUserName(),"sub1","plain1","<h1>html1</h1>"));
		doPost(BASE_PATH+"/sendmail",new MiscSendmailRequest(sessionId,sender.getDisplayName(),sender.getUserName(),receiver.getUserName(),"sub2","plain2","<h1>html2</h1>"));
	}	
}
