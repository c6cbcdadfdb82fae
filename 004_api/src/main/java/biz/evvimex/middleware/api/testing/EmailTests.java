/*
 * Runs an ordered end-to-end check of mail handling through the ZimbraInstance taken from
 * ApiController.data. It creates two throwaway accounts, then sends mails, saves drafts and
 * creates a folder, an external incoming account and tags. It reads these back, moves, marks and
 * deletes a message, and finally removes the accounts. Each step depends on static fields filled
 * by earlier steps: the accounts, the folder references refreshed by getFolderStructure, the sent
 * messages keyed by subject, and the hits collected in receivedEmails. Each step first calls
 * zimbraLogin for the account it acts as, and mail delivery is awaited by polling searches with
 * fixed sleeps.
 */
package biz.evvimex.middleware.api.testing;

import biz.evvimex.middleware.api.controller.ApiController;
import biz.evvimex.middleware.commons.annotations.CLIDevCommand;
import biz.evvimex.middleware.commons.annotations.CLIDevName;
import biz.evvimex.middleware.core.common.WebServiceSession;
import biz.evvimex.middleware.core.common.WebServiceSessionManager;
import biz.evvimex.middleware.core.dataaccess.UploadResult;
import biz.evvimex.middleware.core.dataaccess.ZimbraInstance;
import biz.evvimex.middleware.core.datarepository.DirectoryData;
import biz.evvimex.middleware.core.datarepository.getters.UserAccountGetter;
import biz.evvimex.middleware.core.logging.Log;
import biz.evvimex.middleware.core.model.UserAccount;
import biz.evvimex.middleware.core.model.ZimbraSession;
import biz.evvimex.middleware.datarepository.AutoConfigRepository;
import biz.evvimex.middleware.model.MailServerConfigView;
import biz.evvimex.zimbraconnector.zimbraMail.CreateFolderResponse;
import biz.evvimex.zimbraconnector.zimbraMail.CreateTagResponse;
import biz.evvimex.zimbraconnector.zimbraMail.Folder;
import biz.evvimex.zimbraconnector.zimbraMail.GetFolderResponse;
import biz.evvimex.zimbraconnector.zimbraMail.GetMsgResponse;
import biz.evvimex.zimbraconnector.zimbraMail.GetTagResponse;
import biz.evvimex.zimbraconnector.zimbraMail.MessageHitInfo;
import biz.evvimex.zimbraconnector.zimbraMail.Msg;
import biz.evvimex.zimbraconnector.zimbraMail.MsgActionResponse;
import biz.evvimex.zimbraconnector.zimbraMail.MsgToSend;
import biz.evvimex.zimbraconnector.zimbraMail.PartInfo;
import biz.evvimex.zimbraconnector.zimbraMail.SaveDraftMsg;
import biz.evvimex.zimbraconnector.zimbraMail.SaveDraftResponse;
import biz.evvimex.zimbraconnector.zimbraMail.SearchResponse;
import biz.evvimex.zimbraconnector.zimbraMail.SendMsgResponse;
import biz.evvimex.zimbraconnector.zimbraMail.TagInfo;

import com.google.gson.Gson;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.junit.Assert;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name-ascending order is what turns the numeric prefixes t00 to t99 into a pipeline; renaming a
 * step or adding one with a lower number changes which shared state exists when it runs.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EmailTests {
	private static final String LOGTAG = EmailTests.class.getSimpleName();
	
	private static TestUtils tu = new TestUtils();
	/**
	 * The same random value is embedded in both account names, every subject and attachment 1's
	 * filename, so searches by subject or filename target this run's items.
	 */
	private static final String RUN_ID = TestUtils.createRandomHexNumber(6);
	private static final String USER_RECEIVER = "unittest-receiver-" + EmailTests.RUN_ID;
	private static final String USER_SENDER = "unittest-sender-" + EmailTests.RUN_ID;
	
	private static final String SUBFOLDER_1_NAME = "subfolder1";

	private static final String ATTACHMENT_1_CONTENT = "this is the content of attachment 1";
	private static final String ATTACHMENT_1_FILENAME = RUN_ID + ".txt";	
	/**
	 * Loaded as a classpath resource next to this class, once for the upload in t03 and again in
	 * t25 as the expected bytes.
	 */
	private static final String ATTACHMENT_2_FILENAME = "emailtest-50px-face-devil-grin.png";
	
	/**
	 * t65 expects the message's tag-name string to be exactly TAG_NAME1 and TAG_NAME2 joined by a
	 * comma, in either order.
	 */
	public static final String TAG_NAME1 = "an orange tag";
	private static final String TAG_NAME2 = "another tag";
	
	/**
	 * Taken once at class load; the tests and both CLI hooks all go through this shared
	 * DirectoryData and its ZimbraInstance.
	 */
	private static final DirectoryData data = ApiController.data;
	private static final ZimbraInstance zi = data.getZimbra();
	private static final UserAccountGetter uag = data.UserAccounts();
	
	/**
	 * Set in t00; t04 replaces receiver with a freshly loaded copy before storing the mail server
	 * config for it.
	 */
	private static UserAccount receiver;
	private static UserAccount sender;
	
	/**
	 * Assigned by scanFolders on each getFolderStructure call and never cleared, so a folder
	 * missing from the current tree keeps the reference from an earlier scan, possibly of the
	 * other account.
	 */
	private static Folder rootFolder;
	private static Folder inbox;
	private static Folder trashFolder;
	private static Folder spamFolder;
	private static Folder draftsFolder;
	private static Folder sentFolder;
	private static Folder externalInbox;
	private static Folder subfolder1;
	
	/**
	 * Only the id of email 4 is kept; t31 rebuilds that draft from it with a new subject.
	 */
	private static MsgToSend email1HtmlToReceiver;
	private static MsgToSend email3AttachmentToReceiver;
	private static MsgToSend email2PlainToExternal;
	private static String email4DraftId;
	private static SaveDraftMsg email5Autosend;
	
	/**
	 * Sent messages keyed by subject, used in t25 to pair each received hit with the object it
	 * came from; email 4 is never added.
	 */
	private static Map<String,Msg> mapSubject2SentEmail = new HashMap<String,Msg>();
	/**
	 * Hits found by t20 in the receiver's account. Later steps act on element 0, the first
	 * matching hit in search order, so t40, t45, t60, t65 and t90 all work on the same message.
	 */
	private static List<MessageHitInfo> receivedEmails = new ArrayList<MessageHitInfo>();
	
	/**
	 * Tags as returned by the create calls, compared in t65 with what the server lists.
	 */
	private static TagInfo tag1;
	private static TagInfo tag2;

	/**
	 * Hook for CLI
	 */
	@CLIDevCommand(description="run all email tests")
	public static void emails() {
		// All state is static, so a fresh instance only serves to call the steps outside JUnit.
		EmailTests tests = new EmailTests();
		tests.runAll();
	}
	@CLIDevCommand(description="run zimbra email search query", commandName="zmailquery")
	public static void runQuery(@CLIDevName("authtoken") String authToken, @CLIDevName("query") String query) {
		Log.debug(LOGTAG, "called: runQuery(<authtoken>, '"+query+"')");
		Log.debug(LOGTAG, "  @see https://git.zimbra.com/repos/zimbra-foss/ZimbraServer/docs/query.md");
		
		// reuse the SOAP authToken from a previous run
		ZimbraSession session = new ZimbraSession(authToken);
		// A full session is built for the first account from getAll, its Zimbra session is swapped
		// for one built from the given token, and it is set as this thread's context before zi is
		// used; an empty account list makes get(0) throw.
		WebServiceSession wss = new WebServiceSessionManager().newSession(uag.getAll().get(0), WebServiceSession.SessionType.Full);
		wss.ZimbraSession = session;
		ApiController.data.setThreadContext(wss);
		
		SearchResponse sr = zi.user_searchEmails(query, false);
		// A null response and a null hit list both log an error; an empty list logs nothing.
		if (sr == null || sr.getHitOrCOrM() == null) {
			Log.error(LOGTAG, "search returned a null object");
		} else {
			for (Object o : sr.getHitOrCOrM()) {
				TestUtils.log("  "+LOGTAG+": ", o);
			}
		}
	}
	
	
	public void runAll() {
		boolean success = false;
		// Only AssertionError is caught here; any other throwable leaves runAll before
		// t99_tearDown is reached.
		try {
			this.t00_setUp();
			
			this.t03_createTestData_mails();
			this.t04_createTestData_receiverSide();
			this.t20_searchForReceivedEmails();
			this.t25_rereadReceivedEmails();
			this.t30_checkDrafts();
			this.t31_editDraft();
			this.t40_moveEmail();
			this.t45_markEmail();
			this.t60_createTestData_tags();
			this.t65_readTags();
			this.t90_deleteMail();
			success = true;
		} catch (AssertionError e) {
			e.printStackTrace();
		}
		// Runs after success or a caught assertion failure, so the created accounts are removed in
		// both cases.
		this.t99_tearDown();
		Log.debug(LOGTAG, "");
		Log.debug(LOGTAG, " ==== ALL EMAIL TESTS: " + (success ? "SUCCESS" : "FAILED"));
	}
	
	@Test
	public void t00_setUp() {
		Log.debug(LOGTAG, "called: t00_setUp()");
		// Accounts are created while logged in as root; index 0 is taken as the receiver and index
		// 1 as the sender, matching the argument order.
		tu.zimbraLogin(uag.RootUser());
	
		// create two users, sender & receiver
		List<UserAccount> uas = tu.createAccounts(true, USER_RECEIVER, USER_SENDER);
		receiver = uas.get(0);
		sender = uas.get(1);
	}
	
	
	/**
	 * create test email 
	 */
	@Test
	public void t03_createTestData_mails() {
		Log.debug(LOGTAG, "called: t03_createTestData_mails()");
		tu.zimbraLogin(sender);
		this.getFolderStructure();
		
		// With false as first argument, createEmailStructure's result is cast to MsgToSend. Here
		// the plain-text argument is null and the HTML body is set, which t25 relies on when it
		// looks for a text/html part.
		Log.debug(LOGTAG, "  sending email 1");
		// send email with HTML content from user 'sender' to user 'receiver'
		email1HtmlToReceiver = (MsgToSend) zi.createEmailStructure(
				false, null,null, sender.getUserName(),
				"test mail 1 ("+RUN_ID+")", null,"<h1>Mail 1</h1>body text", 
				null, Arrays.asList(receiver.getUserName()), null, null);
		// The subject is the key t25 uses to find this very object again, then compared by
		// identity.
		mapSubject2SentEmail.put(email1HtmlToReceiver.getSu(), email1HtmlToReceiver);
		
		Log.debug(LOGTAG, "  email 1: '"+new Gson().toJson(email1HtmlToReceiver)+"'");
		SendMsgResponse smr1 = zi.user_sendEmail(email1HtmlToReceiver);
		Assert.assertNotNull(smr1);
		
		Log.debug(LOGTAG, "  sending email 2");
		// send plain text mail from user 'sender' to external mail account
		email2PlainToExternal = (MsgToSend) zi.createEmailStructure(
				false, null,null, sender.getUserName(),
				"test mail 2 ("+RUN_ID+")", "Mail 2 plain text body", null,
				null, Arrays.asList(TestUtils.EXTERNAL_MAIL_ACCOUNT_INCOMING.getMailAddress()), null, null);
		mapSubject2SentEmail.put(email2PlainToExternal.getSu(), email2PlainToExternal);
		
		Log.debug(LOGTAG, "  email 2: '"+new Gson().toJson(email2PlainToExternal)+"'");
		SendMsgResponse smr2 = zi.user_sendEmail(email2PlainToExternal);
		Assert.assertNotNull(smr2);
		
		// send email with attachments from user 'sender' to user 'receiver'
		// (these will be checked for correct content)
		UploadResult ur1 = null;
		UploadResult ur2 = null;
		try {
			// IOUtils.toInputStream(String) encodes with the platform default charset; t25 builds
			// the expected stream the same way, so both sides use the same bytes.
			ur1 = zi.user_uploadFile(IOUtils.toInputStream(ATTACHMENT_1_CONTENT), ATTACHMENT_1_FILENAME, "this is a test file");
			ur2 = zi.user_uploadFile(EmailTests.class.getResourceAsStream(ATTACHMENT_2_FILENAME), ATTACHMENT_2_FILENAME, "test file 2");
		} catch (IOException e) {
			e.printStackTrace();
			Assert.fail(e.getMessage());
		}
		
		Log.debug(LOGTAG, "  sending email 3");
		// The first part id (aid) of each upload result is passed as an attachment reference,
		// attachment 1 before attachment 2.
		email3AttachmentToReceiver = (MsgToSend) zi.createEmailStructure(
				false, null, null, sender.getUserName(), "test mail 3 ("+RUN_ID+")", null,
				"<h1>Mail 3</h1>body text", Arrays.asList(ur1.mp.get(0).aid, ur2.mp.get(0).aid), 
				Arrays.asList(receiver.getUserName()), null, null);
		mapSubject2SentEmail.put(email3AttachmentToReceiver.getSu(), email3AttachmentToReceiver);
		Log.debug(LOGTAG, "  email 3: '"+new Gson().toJson(email3AttachmentToReceiver)+"'");
		SendMsgResponse smr3 = zi.user_sendEmail(email3AttachmentToReceiver);
		Assert.assertNotNull(smr3);
		
		// save email as draft
		Log.debug(LOGTAG, "  saving email 4 as draft");
		// True as first argument gives a SaveDraftMsg, which is saved, not sent, and is left out
		// of mapSubject2SentEmail.
		SaveDraftMsg email4Draft = (SaveDraftMsg) zi.createEmailStructure(
				true, null, null, sender.getUserName(), "test mail 4 ("+RUN_ID+")", null,
				"<h1>Mail 4</h1>body text", null, Arrays.asList(receiver.getUserName()), null, null);
		Log.debug(LOGTAG, "  email 4: '"+new Gson().toJson(email4Draft)+"'");
		SaveDraftResponse smr4 = zi.user_saveDraft(email4Draft);
		Assert.assertNotNull(smr4);
		// The server-assigned id is the only handle t30 and t31 have on this draft.
		email4DraftId = smr4.getM().getId();
		
		// save draft with a future auto send date; should be sent automatically 1 second later
		Log.debug(LOGTAG, "  saving email 5 as draft");
		// The third argument is an absolute time in milliseconds since the epoch, here the current
		// time plus 1000.
		email5Autosend = (SaveDraftMsg) zi.createEmailStructure(
				true, null, System.currentTimeMillis()+1000, sender.getUserName(), 
				"test mail 5 ("+RUN_ID+")", null, "<h1>Mail 5</h1>body text", null, 
				Arrays.asList(receiver.getUserName()), null, null);
		// Email 5 is mapped because t20 expects it in the receiver's inbox and t25 checks its HTML
		// content.
		mapSubject2SentEmail.put(email5Autosend.getSu(), email5Autosend);
		Log.debug(LOGTAG, "  email 5: '"+new Gson().toJson(email5Autosend)+"'");
		SaveDraftResponse smr5 = zi.user_saveDraft(email5Autosend);
		Assert.assertNotNull(smr5);
	}
	
	/**
	 * create a mail folder in the receiver's account
	 */
	@Test
	public void t04_createTestData_receiverSide() {
		Log.debug(LOGTAG, "called: t04_createTestData_receiverSide()");
		tu.zimbraLogin(receiver);
		this.getFolderStructure();
		
		// add a subfolder under inbox folder
		Log.debug(LOGTAG, "  creating subfolder "+inbox.getAbsFolderPath()+"/"+SUBFOLDER_1_NAME);
		// Created under the receiver's inbox id; t40 uses it as the first move target and the
		// final resting folder.
		CreateFolderResponse cfr = zi.user_createFolder(ZimbraInstance.FolderType.MESSAGE, inbox.getId(), SUBFOLDER_1_NAME);
		subfolder1 = cfr.getFolder();
		Assert.assertNotNull(subfolder1);
		
		// add external email account
		Log.debug(LOGTAG, "  adding external incoming account for "+TestUtils.EXTERNAL_MAIL_ACCOUNT_INCOMING.getMailAddress());
		MailServerConfigView config = TestUtils.EXTERNAL_MAIL_ACCOUNT_INCOMING;
		// The external config must pass checkConfig before it is stored for the receiver.
		Assert.assertTrue(AutoConfigRepository.checkConfig(config));
		
		// reload the user object before setting the mail server config
		receiver = uag.getByUserName(receiver.getUserName());
		data.MailServerConfigs().setConfig(receiver, config);
		// Rescanning after setConfig is what sets externalInbox, matched in scanFolders against
		// "/" plus the external address plus "/Inbox".
		this.getFolderStructure();
		Assert.assertNotNull(externalInbox);
	}
	
	
	
	/**
	 * search for test mails in receiver's account
	 */
	@Test
	public void t20_searchForReceivedEmails() {
		Log.debug(LOGTAG, "called: t20_searchForReceivedEmails()");
		tu.zimbraLogin(receiver);
		
		boolean foundAllMails = false;
		// Email 4 is a draft at this point and is not counted.
		int expectedNumberOfMails = 4; // 3 emails received from 'sender' + 1 in the external inbox
		this.getFolderStructure();
		
		// Up to 5 rounds with a 5-second wait after each unsuccessful one, so delivery gets about
		// 25 seconds before the final assertion fails.
		for (int tries=0; tries<5; tries++) {
			// receivedEmails is used for further checks
			receivedEmails = new ArrayList<MessageHitInfo>();
			// The list is rebuilt each round so hits are not added twice. The query is scoped by
			// the root folder's id, so every folder below it, the external inbox included, can
			// supply hits.
			SearchResponse sr = zi.user_searchEmails("underid:"+rootFolder.getId(), false);
			Assert.assertNotNull(sr);
			
			// With fewer hits than expected, matching is skipped and the round only waits.
			if (sr.getHitOrCOrM().size() >= expectedNumberOfMails) {
				int found = 0;
				for (Object o : sr.getHitOrCOrM()) {
					TestUtils.log("  ", o);
					if (o instanceof MessageHitInfo) {
						MessageHitInfo hit = (MessageHitInfo) o;
						// A hit counts only if both subject and folder match: emails 1, 3 and 5 in
						// the inbox, email 2 in the external inbox.
						if (this.equals(email1HtmlToReceiver, inbox, hit) ||
								this.equals(email3AttachmentToReceiver, inbox, hit) ||
								this.equals(email5Autosend, inbox, hit) ||
								this.equals(email2PlainToExternal, externalInbox, hit)) {
							TestUtils.log("  found: ", hit);
							found++;
							receivedEmails.add(hit);
						}
					}
				}
				// The count must be exact; with 4 expected, 3 found means another wait, and 5
				// means the same message matched twice.
				if (found == expectedNumberOfMails) {
					foundAllMails = true;
					break;
				} else if (found > expectedNumberOfMails) {
					Assert.fail("programming error: more mails found than sent.");
				}
				// wait for the emails to arrive
				TestUtils.wait(5*1000);
			} else {
				// wait for the emails to arrive
				TestUtils.wait(5*1000);
			}
		}
		Assert.assertTrue(foundAllMails);
	}
	
	
	/**
	 * re-read content & attachments
	 */
	@Test
	public void t25_rereadReceivedEmails() {
		Log.debug(LOGTAG, "called: t25_rereadReceivedEmails()");
		tu.zimbraLogin(receiver);
		
		// re-read the emails and check content and attachments
		for (MessageHitInfo hit : receivedEmails) {
			GetMsgResponse gmr = zi.user_getEmail(hit.getId(), null);
			// The hit's subject selects the sent object, so the branches below can use identity
			// comparison against the static fields.
			Msg sentEmail = mapSubject2SentEmail.get(hit.getSu());
			
			// Checks that the re-read message has the hit's id and the sent subject.
			Assert.assertTrue(this.equals(hit, gmr, sentEmail));
			
			String content = null;
			if (sentEmail == email1HtmlToReceiver) { // html email
				content = findContent(gmr.getM().getMpOrShrOrDlSubs(), "text/html");
				Log.debug(LOGTAG, "  found content: '"+content+"'");
				Assert.assertTrue(!StringUtils.isEmpty(content));
			} else if (sentEmail == email2PlainToExternal) { // plain text email
				content = findContent(gmr.getM().getMpOrShrOrDlSubs(), "text/plain");
				Log.debug(LOGTAG, "  found content: '"+content+"'");
				Assert.assertTrue(!StringUtils.isEmpty(content));
			} else if (sentEmail == email3AttachmentToReceiver) { // email with attachments
				PartInfo att;
				// attachment 1
				att = findAttachment(gmr.getM().getMpOrShrOrDlSubs(), ATTACHMENT_1_FILENAME);
				// The expected stream for attachment 1 is rebuilt from the constant text, and the
				// message's own id is used to fetch the part.
				Assert.assertTrue(this.equals(att, ATTACHMENT_1_FILENAME, IOUtils.toInputStream(ATTACHMENT_1_CONTENT), gmr.getM().getId()));

				// attachment 2
				att = findAttachment(gmr.getM().getMpOrShrOrDlSubs(), ATTACHMENT_2_FILENAME);
				Assert.assertTrue(this.equals(att, ATTACHMENT_2_FILENAME, EmailTests.class.getResourceAsStream(ATTACHMENT_2_FILENAME), gmr.getM().getId()));
			} else if (sentEmail == email5Autosend) { // autosent email
				content = findContent(gmr.getM().getMpOrShrOrDlSubs(), "text/html");
				Log.debug(LOGTAG, "  found content: '"+content+"'");
				Assert.assertTrue(!StringUtils.isEmpty(content));
			}
		}
	}
	
	
	/**
	 * draft test
	 *  - the saved draft should be in the drafts folder
	 *  - the auto sent draft should be in the sent folder
	 */
	@Test
	public void t30_checkDrafts() {
		Log.debug(LOGTAG, "called: t30_checkDrafts()");
		tu.zimbraLogin(sender);
		this.getFolderStructure();
		
		// check saveDraft
		SearchResponse sr = zi.user_searchEmails("item:"+email4DraftId, false);
		Assert.assertNotNull(sr);
		// Only the first hit is checked; its folder id (getL) must be the sender's drafts folder
		// found by the scan above.
		Assert.assertEquals(draftsFolder.getId(), ((MessageHitInfo)sr.getHitOrCOrM().get(0)).getL());
		
		// check sending of pre-saved draft
		sr = zi.user_searchEmails("subject:\""+email5Autosend.getSu()+"\"", false);
		Assert.assertNotNull(sr);
		// Email 5 carried an auto-send time, so by now its first hit in the sender's account must
		// be in the sent folder rather than drafts.
		Assert.assertEquals(sentFolder.getId(), ((MessageHitInfo)sr.getHitOrCOrM().get(0)).getL());
	}
	
	
	/**
	 * edit and send test (draft)
	 */
	@Test
	public void t31_editDraft() {
		Log.debug(LOGTAG, "called: t31_editDraft()");
		tu.zimbraLogin(sender);
		
		// change the subject of the saved draft
		Log.debug(LOGTAG, "  changing email 4 (draft)");
		String newSubject = "test mail 4 ("+RUN_ID+") - changed";
		// Passing the stored draft id as second argument targets the existing draft; only the
		// subject differs from the version saved in t03.
		SaveDraftMsg email4Draft = (SaveDraftMsg) zi.createEmailStructure(
				true, Integer.valueOf(email4DraftId), null, sender.getUserName(), newSubject, null,
				"<h1>Mail 4</h1>body text", null, Arrays.asList(receiver.getUserName()), null, null);
		Log.debug(LOGTAG, "  email 4: '"+new Gson().toJson(email4Draft)+"'");
		SaveDraftResponse sdr = zi.user_saveDraft(email4Draft);
		Assert.assertNotNull(sdr);
		
		// log both ids
		Log.debug(LOGTAG, "  id before saving draft: "+email4DraftId);
		// Both ids are logged to show whether saving changed the id; the send below still uses the
		// id stored in t03.
		Log.debug(LOGTAG, "  id after saving draft:  "+sdr.getM().getId());
		
		TestUtils.wait(2000);
		
		Log.debug(LOGTAG, "  sending email 4 (draft)");
		SendMsgResponse smr = zi.user_sendDraft(email4DraftId);
		Assert.assertNotNull(smr);
		
		boolean found = false;
		// Up to 5 searches, each after a 2-second wait. Success needs the first hit for the new
		// subject to be in the sender's sent folder.
		for (int tries=0; tries<5; tries++) {
			// wait for the emails to arrive
			TestUtils.wait(2000);
			SearchResponse sr = zi.user_searchEmails("subject:\""+newSubject+"\"", false);
			Assert.assertNotNull(sr);
			if (sr.getHitOrCOrM().size() >= 1) {
				MessageHitInfo hit = (MessageHitInfo) sr.getHitOrCOrM().get(0);
				TestUtils.log("  found: ", hit);
				if (StringUtils.equals(sentFolder.getId(), hit.getL())) {
					found = true;
					break;
				}
			}
		}
		Assert.assertTrue(found);
	}
	
	/**
	 * move test
	 */
	@Test
	public void t40_moveEmail() {
		Log.debug(LOGTAG, "called: t40_moveEmail()");
		tu.zimbraLogin(receiver);
		
		this.getFolderStructure();
		
		// The hit found first in t20; its id stays valid across the moves below.
		MessageHitInfo theEmail = receivedEmails.get(0);
		GetMsgResponse gmr;
		
		// test moving the email around
		for (String folderId : new String[] {subfolder1.getId(), trashFolder.getId(), spamFolder.getId(), externalInbox.getId()}) {
			// Each move is confirmed by re-reading the message after a 1-second wait and comparing
			// its folder id; the loop ends with the message in the external inbox.
			MsgActionResponse mar = zi.user_moveEmail(theEmail.getId(), folderId);
			Assert.assertNotNull(mar);
			TestUtils.wait(1000);
			gmr = zi.user_getEmail(theEmail.getId(), null);
			Assert.assertNotNull(gmr);
			Assert.assertEquals(folderId, gmr.getM().getL());
		}
		// move to trash folder
		MsgActionResponse mar = zi.user_moveEmailToTrash(theEmail.getId());
		Assert.assertNotNull(mar);
		TestUtils.wait(1000);
		gmr = zi.user_getEmail(theEmail.getId(), null);
		Assert.assertNotNull(gmr);
		Assert.assertEquals(trashFolder.getId(), gmr.getM().getL());
		
		// move to spam folder
		mar = zi.user_moveEmailToSpam(theEmail.getId());
		Assert.assertNotNull(mar);
		TestUtils.wait(1000);
		gmr = zi.user_getEmail(theEmail.getId(), null);
		Assert.assertNotNull(gmr);
		Assert.assertEquals(spamFolder.getId(), gmr.getM().getL());
		
		// move back to folder 1
		mar = zi.user_moveEmail(theEmail.getId(), subfolder1.getId());
		Assert.assertNotNull(mar);
		TestUtils.wait(1000);
		gmr = zi.user_getEmail(theEmail.getId(), null);
		Assert.assertNotNull(gmr);
		Assert.assertEquals(subfolder1.getId(), gmr.getM().getL());
	}
	
	/**
	 * mark test
	 */
	@Test
	public void t45_markEmail() {
		Log.debug(LOGTAG, "called: t45_markEmail()");
		tu.zimbraLogin(receiver);
		
		MessageHitInfo theEmail = receivedEmails.get(0);
		SearchResponse sr;
		MessageHitInfo email;
		
		// test mark & unmark email's 'read' state
		for (boolean mark : new boolean[] {true, false, true, false}) {
			// The states alternate so both directions are checked twice, and the message ends
			// unread after the last pass.
			MsgActionResponse mar = zi.user_markEmailRead(theEmail.getId(), mark);
			Assert.assertNotNull(mar);
			TestUtils.wait(1000);
			
			sr = zi.user_searchEmails("item:"+theEmail.getId(), false);
			Assert.assertNotNull(sr);
			email = (MessageHitInfo) sr.getHitOrCOrM().get(0);
			
			TestUtils.log("  "+LOGTAG+" found: ", email);
			// the 'u' flag marks an unread email
			boolean unread = false;
			// A null flag string counts as read, and any string containing "u" counts as unread.
			if (email.getF() != null)
				unread = email.getF().indexOf("u") >= 0;
			Assert.assertEquals(Boolean.valueOf(mark), Boolean.valueOf(!unread));// inverted!
		}
	}

	/**
	 * Create two tags for the receiver, both applied for the first mail 
	 */
	@Test
	public void t60_createTestData_tags() {
		Log.debug(LOGTAG, "called: t60createTestData_tags()");
		tu.zimbraLogin(receiver);
		this.createTestTags();
		
		// Tags are applied by name, so the names must match those just created.
		MessageHitInfo email1 = this.receivedEmails.get(0);
		for (String tagname : new String[] {TAG_NAME1, TAG_NAME2}) {
			Assert.assertNotNull(zi.user_addTagToEmail(email1.getId(), tagname));
		}
	}
	
	/**
	 * create 2 tags
	 */
	public static void createTestTags() {
		Log.debug(LOGTAG, "called: createTestTags()");
		// Color.ORANGE.getRGB() includes the alpha byte, giving "ffffc800"; characters 2 to 8 drop
		// it, producing "#ffc800".
		CreateTagResponse ctr1 = zi.user_createTag(TAG_NAME1, null, "#"+Integer.toHexString(Color.ORANGE.getRGB()).substring(2, 8));
		Assert.assertNotNull(ctr1);
		Assert.assertNotNull(ctr1.getTag());
		tag1 = ctr1.getTag();
		
		// The two tags use different argument forms: the first passes null and a hex string, the
		// second a byte value and null.
		CreateTagResponse ctr2 = zi.user_createTag(TAG_NAME2, (byte)5, null);
		Assert.assertNotNull(ctr2);
		Assert.assertNotNull(ctr2.getTag());
		tag2 = ctr2.getTag();
	}
	
	
	@Test
	public void t65_readTags() {
		Log.debug(LOGTAG, "called: t65_readTags()");
		tu.zimbraLogin(receiver);
		
		GetTagResponse gtr = zi.user_getTags();
		Assert.assertNotNull(gtr);
		boolean tag1found = false;
		boolean tag2found = false;
		// Tags not created by this run are logged and ignored; the two created ones must each
		// appear once to set their flags.
		for (TagInfo tag : gtr.getTag()) {
			TestUtils.log("  ", tag);
			if (StringUtils.equals(tag.getId(), tag1.getId())) {
				assertEquals(tag, tag1);
				tag1found = true;
			} else if (StringUtils.equals(tag.getId(), tag2.getId())) {
				assertEquals(tag, tag2);
				tag2found = true;
			}
		}
		Assert.assertTrue(tag1found);
		Assert.assertTrue(tag2found);
	
		// check if the tags are applied to the first test email
		MessageHitInfo email1 = this.receivedEmails.get(0);
		GetMsgResponse gmr = zi.user_getEmail(email1.getId(), null);
		Assert.assertNotNull(gmr);
		Assert.assertNotNull(gmr.getM());
		boolean found = false;
		// getTn must be exactly the two names joined by a comma, in either order; a third tag or
		// added spaces would fail the match.
		for (String tn : new String[] {TAG_NAME1+","+TAG_NAME2, TAG_NAME2+","+TAG_NAME1}) {
			if (StringUtils.equals(tn, gmr.getM().getTn())) {
				found = true;
				break;
			}
		}
		Assert.assertTrue(found);
	}
	
	
	@Test
	public void t90_deleteMail() {
		Log.debug(LOGTAG, "called: t90_deleteMail()");
		tu.zimbraLogin(receiver);
		
		MessageHitInfo theEmail = receivedEmails.get(0);
		// This is the message t40 left in subfolder1. After a 2-second wait, the re-read must
		// return null, which is how the deletion is confirmed.
		MsgActionResponse mar = zi.user_deleteEmail(theEmail.getId());
		Assert.assertNotNull(mar);
		TestUtils.wait(2000);
		GetMsgResponse gmr = zi.user_getEmail(theEmail.getId(), null);
		Assert.assertNull(gmr);
	}
	
	
	@Test
	public void t99_tearDown() {
		Log.debug(LOGTAG, "called: t99_tearDown()");
		
		// Accounts are deleted while logged in as root, not as the receiver left from t90.
		tu.zimbraLogin(data.UserAccounts().RootUser());
		
		// delete sender, receiver
		tu.deleteCreatedAccounts();
	}
	
	/**
	 * get folder structure and save standard folders
	 */
	public void getFolderStructure() {
		Log.debug(LOGTAG, "called: getFolderStructure()");
		GetFolderResponse response = zi.user_getEmailFolderStructure();
		Assert.assertNotNull(response);
		// The response's single top-level folder is the root of the current account's tree, and
		// the scan starts from it.
		rootFolder = response.getFolder();
		scanFolders(rootFolder, 0);
		
		// Only inbox, trash and spam are required here; drafts, sent and the external inbox are
		// asserted by the steps that use them.
		Assert.assertNotNull(inbox);
		Assert.assertNotNull(trashFolder);
		Assert.assertNotNull(spamFolder);
	}
	private static void scanFolders(Folder f, int indent) {
		Log.debug(LOGTAG, StringUtils.repeat(" ", indent)+f.getName()+" --- "
				+"[id:"+f.getId()+", parent:"+f.getL()+", "
				+"view:"+f.getView()+", path:"+f.getAbsFolderPath()+", "
				+"flags: "+f.getF()+", uid:"+f.getUuid()+"]");
		// The standard folders are matched by exact, case-sensitive absolute path, and the
		// external inbox path ignoring case.
		if ("/Inbox".equals(f.getAbsFolderPath()))
			inbox = f;
		else if (("/"+TestUtils.EXTERNAL_MAIL_ACCOUNT_INCOMING.getMailAddress()
				+"/Inbox").equalsIgnoreCase(f.getAbsFolderPath()))
			externalInbox = f;
		else if ("/Trash".equals(f.getAbsFolderPath()))
			trashFolder = f;
		else if ("/Junk".equals(f.getAbsFolderPath()))
			spamFolder = f;
		else if ("/Drafts".equals(f.getAbsFolderPath()))
			draftsFolder = f;
		else if ("/Sent".equals(f.getAbsFolderPath()))
			sentFolder = f;
			
		// Every child is visited depth-first whether or not the parent matched, and a later match
		// overwrites an earlier one.
		for (Folder subf : f.getFolderOrLinkOrSearch())
			scanFolders(subf, indent+2);
	}
	
	/**
	 * check if the email is in this folder
	 */
	private static boolean equals(Msg m, Folder f, MessageHitInfo h) {
		// Only the subject and the folder id are compared; sender, recipients and body are not.
		if (!StringUtils.equals(m.getSu(), h.getSu()))
			return false;
		if (!StringUtils.equals(f.getId(), h.getL()))
			return false;
		return true;
	}
	/**
	 * check if email and details are equal
	 */
	private static boolean equals(MessageHitInfo h, GetMsgResponse response, Msg sent) {
		// Pairs a search hit with its re-read message by id, and with the sent object by subject.
		if (!StringUtils.equals(h.getId(), response.getM().getId()))
			return false;
		if (!StringUtils.equals(sent.getSu(), response.getM().getSu()))
			return false;
		return true;
	}

	/**
	 * search for some content type from a list of parts
	 */
	private static String findContent(List<Object> mps, String type) {
		// Entries that are not PartInfo are skipped; the first depth-first match in list order is
		// returned, or null if there is none.
		for (Object o : mps) {
			if (o instanceof PartInfo) {
				String content = findContent((PartInfo) o, type);
				if (content != null)
					return content;
			}
		}
		return null;
	}
	/**
	 * find an attachment with the given filename from a list of parts
	 */
	private static PartInfo findAttachment(List<Object> mps, String filename) {
		for (Object o : mps) {
			if (o instanceof PartInfo) {
				PartInfo p = findAttachment((PartInfo) o, filename);
				if (p != null)
					return p;
			}
		}
		return null;
	}
	
	/**
	 * find an attachment with the given filename from a nested structure of parts
	 */
	private static PartInfo findAttachment(PartInfo p, String filename) {
		// Exact, case-sensitive name match; a part with a null filename never matches because
		// equals is called on the search name.
		if (filename.equals(p.getFilename()))
			return p;
		for (PartInfo child : p.getMp()) {
			PartInfo p2 = findAttachment(child, filename);
			if (p2 != null)
				return p2;
		}
		return null;
	}
	
	/**
	 * check if the attachment equals the expected file
	 */
	private boolean equals(PartInfo att, String filename, InputStream inputStream, String emailId) {
		Assert.assertNotNull(att);
		TestUtils.log("  "+LOGTAG+" found content: '", att);
		Assert.assertEquals(filename, att.getFilename());
		
		try {
			// The part is fetched by message id and part number and compared byte for byte with
			// the expected stream.
			InputStream in = zi.user_getEmailPart(emailId, att.getPart());
			Assert.assertTrue(IOUtils.contentEquals(inputStream, in));
		} catch (IOException e) {
			e.printStackTrace();
			Assert.fail(e.getMessage());
			return false;
		}
		return true;
	}
	
	/**
	 * search for the content type in the nested structure of parts
	 */
	private static String findContent(PartInfo p, String type) {
		// Exact string match on the content type; a type string carrying anything beyond the plain
		// type is not matched.
		if (type.equals(p.getCt()))
			return p.getContent();
		for (PartInfo child : p.getMp()) {
			String content = findContent(child, type); 
			if (content != null)
				return content;
		}
		return null;
	}
	
	/**
	 * The first field that differs fails the test, in the order id, color, name, rgb.
	 */
	private static void assertEquals(TagInfo a, TagInfo b) {
		Assert.assertEquals(a.getId(), b.getId());
		Assert.assertEquals(a.getColor(), b.getColor());
		Assert.assertEquals(a.getName(), b.getName());
		Assert.assertEquals(a.getRgb(), b.getRgb());
	}
}
