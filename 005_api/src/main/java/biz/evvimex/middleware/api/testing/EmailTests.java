/*
 * Exercises a mail back end end to end in a fixed sequence of steps: create a sender and a
 * receiver account, send and save mails as the sender, attach an external incoming account to the
 * receiver, then find, reread, move, flag, tag and delete the received mail before removing the
 * accounts. The steps share state only through static fields, so each step depends on what earlier
 * steps stored: the created accounts, the folders from the latest folder scan, the sent messages
 * and the hits found on the receiver side. Method names sort in run order, which both the JUnit
 * name ordering and runAll rely on. Every subject and the first attachment's file name carry a
 * per-run random suffix, so searches match only this run's mails.
 */
package biz.evvimex.middleware.api.testing;

import biz.evvimex.middleware.api.controller.ApiController;
import biz.evvimex.middleware.commons.annotations.CLIDevCommand;
import biz.evvimex.middleware.commons.annotations.CLIDevName;
import biz.evvimex.middleware.core.common.WebServiceSession;
import biz.evvimex.middleware.core.dataaccess.UploadResult;
import biz.evvimex.middleware.core.dataaccess.ZimbraInstance;
import biz.evvimex.middleware.core.datarepository.DirectoryData;
import biz.evvimex.middleware.core.logging.Log;
import biz.evvimex.middleware.core.model.UserAccount;
import biz.evvimex.middleware.datarepository.AutoConfigRepository;
import biz.evvimex.middleware.model.MailServerConfigView;
import biz.evvimex.zimbraconnector.zimbraMail.CreateTagResponse;
import biz.evvimex.zimbraconnector.zimbraMail.Folder;
import biz.evvimex.zimbraconnector.zimbraMail.GetFolderResponse;
import biz.evvimex.zimbraconnector.zimbraMail.GetMsgResponse;
import biz.evvimex.zimbraconnector.zimbraMail.GetTagResponse;
import biz.evvimex.zimbraconnector.zimbraMail.MessageHitInfo;
import biz.evvimex.zimbraconnector.zimbraMail.Msg;
import biz.evvimex.zimbraconnector.zimbraMail.MsgToSend;
import biz.evvimex.zimbraconnector.zimbraMail.PartInfo;
import biz.evvimex.zimbraconnector.zimbraMail.SaveDraftMsg;
import biz.evvimex.zimbraconnector.zimbraMail.SaveDraftResponse;
import biz.evvimex.zimbraconnector.zimbraMail.SearchResponse;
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
 * tests
 * - account creation
 * - receiving walk-in / external emails
 * - reading of messages, attachments
 * - drafts
 *
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EmailTests {

	/**
	 * Tag passed to every Log call so the output of these steps can be told apart.
	 */
	private final static String LOGTAG = EmailTests.class.getSimpleName();

	private static TestUtils tu = new TestUtils();
	/**
	 * Random hex suffix shared by account names, subjects and the first attachment's file name, so
	 * mails from other runs don't match this run's searches.
	 */
	private final static String RUN_ID = TestUtils.createRandomHexNumber(6);
	/**
	 * Account names embed RUN_ID; t00 creates both accounts and t99 deletes whatever was created.
	 */
	private final static String USER_RECEIVER = "unittest-receiver-" + RUN_ID;
	private final static String USER_SENDER = "unittest-sender-" + RUN_ID;

	private final static String SUBFOLDER_1_NAME = "subfolder1";

	private final static String ATTACHMENT_1_CONTENT = "this is the content of attachment 1";
	private final static String ATTACHMENT_1_FILENAME = RUN_ID + ".txt";
	/**
	 * Loaded as a class-path resource next to this class, both for the upload in t03 and as the
	 * expected bytes in t25.
	 */
	private final static String ATTACHMENT_2_FILENAME = "emailtest-50px-face-devil-grin.png";

	/**
	 * Tag names are matched by exact text in t65, including the comma-joined tag name string of
	 * the tagged mail.
	 */
	public final static String TAG_NAME1 = "an orange tag";
	private final static String TAG_NAME2 = "another tag";

	/**
	 * Initialized when the class loads, so ApiController.data must already be set up before
	 * anything touches this class.
	 */
	private final static DirectoryData data = ApiController.data;
	private final static biz.evvimex.middleware.core.dataaccess.ZimbraInstance zi = data.getZimbra();
	private final static biz.evvimex.middleware.core.datarepository.getters.UserAccountGetter uag = data.UserAccounts();

	private static UserAccount receiver;
	private static UserAccount sender;

	// folder structure of the currently logged-in account
	private static Folder rootFolder;
	/**
	 * These folder fields hold what the latest getFolderStructure scan found; a folder absent from
	 * that scan keeps its earlier value, possibly from another account.
	 */
	private static Folder inbox;  // inbox of the main account
	private static Folder trashFolder;
	private static Folder spamFolder;
	private static Folder draftsFolder;
	private static Folder sentFolder;
	/**
	 * Located by the path "/<incoming address>/Inbox", which appears only after t04 attaches the
	 * external account.
	 */
	private static Folder externalInbox;  // inbox of the external incoming account
	private static Folder subfolder1;

	// email sent to receiver
	private static MsgToSend email1HtmlToReceiver;

	// email with attachments
	private static MsgToSend email3AttachmentToReceiver;

	// email that receiver has received from external server
	private static MsgToSend email2PlainToExternal;

	// saved draft of sender, id
	private static String email4DraftId;

	// auto-sent draft, sender
	private static SaveDraftMsg email5Autosend;

	// map: email subject -> email
	private static Map<String, Msg> mapSubject2SentEmail = new HashMap<>();

	/**
	 * Filled by t20 with the matching hits of its last attempt; later steps all use element 0,
	 * which t40 moves, t45 flags, t60 tags and t90 deletes.
	 */
	private static List<MessageHitInfo> receivedEmails = new ArrayList<>();

	/**
	 * Set by createTestTags and compared field by field against the server's tag list in t65.
	 */
	private static TagInfo tag1;
	private static TagInfo tag2;


	@CLIDevCommand(description = "run all email tests")
	public static void emails()
	{
		// runAll is an instance method, but all the state it uses is static, so a throwaway
		// instance is enough.
		new EmailTests().runAll();
	}

	@CLIDevCommand(description = "run zimbra email search query", commandName = "zmailquery")
	public static void runQuery(
			@CLIDevName("authtoken") final String authToken,
			@CLIDevName("query") final String query
	)
	{
		Log.debug(LOGTAG, "called: runQuery(" + authToken + ", '" + query + "')");
		Log.debug(LOGTAG, "  @see https://github.com/Autobase/Zimbra/blob/master/ZimbraServer/docs/query.txt");

		// Wraps the given auth token in a session bound to the first stored user account and
		// installs it as this thread's context before the search runs.
		biz.evvimex.middleware.core.model.ZimbraSession zs = new biz.evvimex.middleware.core.model.ZimbraSession(authToken);
		biz.evvimex.middleware.core.common.WebServiceSession wss = new biz.evvimex.middleware.core.common.WebServiceSessionManager().newSession(uag.getAll().get(0), WebServiceSession.SessionType.Full);
		wss.ZimbraSession = zs;
		ApiController.data.setThreadContext(wss);

		// ---

		SearchResponse sr = zi.user_searchEmails(query, false);
		// A null response and a response without a hit list are both reported as a failed search;
		// otherwise each hit is logged as is, whatever its type.
		if (sr != null && sr.getHitOrCOrM() != null) {
			for (Object hit : sr.getHitOrCOrM()) {
				TestUtils.log("  " + LOGTAG + ": ", hit);
			}
		} else {
			Log.error(LOGTAG, "search returned a null object");
		}
	}

	/**
	 * Runs the steps in the same order as the name-sorted JUnit run. An AssertionError stops the
	 * sequence and is logged as failure; any other exception propagates. The finally block runs
	 * t99_tearDown in every case, including after the early return, so the two test accounts are
	 * removed even when a step fails.
	 */
	public void runAll()
	{
		try {
			t00_setUp();
			t03_createTestData_mails();
			t04_createTestData_receiverSide();
			t20_searchForReceivedEmails();
			t25_rereadReceivedEmails();
			t30_checkDrafts();
			t31_editDraft();
			t40_moveEmail();
			t45_markEmail();
			t60_createTestData_tags();
			t65_readTags();
			t90_deleteMail();
		} catch (AssertionError e) {
			e.printStackTrace();
			Log.error(LOGTAG, " ==== EMAIL TESTS: FAILED");
			return;
		} finally {
			t99_tearDown();
		}
		Log.debug(LOGTAG, "");
		Log.debug(LOGTAG, " ==== ALL EMAIL TESTS: SUCCESS");
	}

	/**
	 * creating email sending and receiving accounts
	 */
	@Test
	public void t00_setUp()
	{
		// Accounts are created while logged in as the root user; receiver and sender are taken by
		// index, in the same order the names were passed.
		Log.debug(LOGTAG, "called: t00_setUp()");
		tu.zimbraLogin(uag.RootUser());

		List<UserAccount> createdAccounts = tu.createAccounts(true, USER_RECEIVER, USER_SENDER);
		receiver = createdAccounts.get(0);
		sender = createdAccounts.get(1);
	}

	/**
	 * creating some test emails
	 */
	@Test
	public void t03_createTestData_mails()
	{
		Log.debug(LOGTAG, "called: t03_createTestData_mails()");
		// Logged in as sender, so the folder scan, sends and drafts below all belong to the sender
		// account.
		tu.zimbraLogin(sender);

		getFolderStructure();

		Log.debug(LOGTAG, "  sending email 1");
		// Positional arguments, as used throughout: draft flag, id of an existing draft, auto-send
		// time, sender, subject, plain body, HTML body, attachment ids, recipients, then two
		// further arguments passed as null.
		email1HtmlToReceiver =
				(MsgToSend) zi.createEmailStructure(
						false, // new email, not draft
						null,  // not draft -> no draft id
						null,
						sender.getUserName(),
						"test mail 1 (" + RUN_ID + ")",
						null, // text body
						"<h1>Mail 1</h1>body text",
						null,
						Arrays.asList(receiver.getUserName()),
						null,
						null
				);
		// Keyed by subject so t25 can map a received hit back to the message that produced it;
		// subjects differ within a run through their numbered prefix.
		mapSubject2SentEmail.put(email1HtmlToReceiver.getSu(), email1HtmlToReceiver);

		Log.debug(LOGTAG, "  email 1: '" + new Gson().toJson(email1HtmlToReceiver) + "'");
		Assert.assertNotNull(zi.user_sendEmail(email1HtmlToReceiver));

		// ---

		Log.debug(LOGTAG, "  sending email 2");
		// Addressed to the external incoming account, not the receiver; it reaches the receiver
		// only through the account attached in t04, landing in externalInbox.
		email2PlainToExternal =
				(MsgToSend) zi.createEmailStructure(
						false, // new email, not draft
						null,  // not draft -> no draft id
						null,
						sender.getUserName(),
						"test mail 2 (" + RUN_ID + ")",
						"Mail 2 plain text body",
						null,
						null,
						Arrays.asList(TestUtils.EXTERNAL_MAIL_ACCOUNT_INCOMING.getMailAddress()),
						null,
						null
				);
		mapSubject2SentEmail.put(email2PlainToExternal.getSu(), email2PlainToExternal);

		Log.debug(LOGTAG, "  email 2: '" + new Gson().toJson(email2PlainToExternal) + "'");
		Assert.assertNotNull(zi.user_sendEmail(email2PlainToExternal));

		// --- upload attachments

		UploadResult ur1 = null;
		UploadResult ur2 = null;

		// Both uploads must succeed; Assert.fail throws, so ur1 and ur2 are non-null by the time
		// email 3 is built.
		try {
			ur1 = zi.user_uploadFile(IOUtils.toInputStream(ATTACHMENT_1_CONTENT), ATTACHMENT_1_FILENAME, "this is a test file");
			// getResourceAsStream returns null when the resource is absent from the class path.
			ur2 = zi.user_uploadFile(EmailTests.class.getResourceAsStream(ATTACHMENT_2_FILENAME), ATTACHMENT_2_FILENAME, "test file 2");
		} catch (IOException e) {
			e.printStackTrace();
			Assert.fail(e.getMessage());
		}

		Log.debug(LOGTAG, "  sending email 3");
		// Attachments are referenced by the id in the first entry of each upload result instead of
		// being sent inline.
		email3AttachmentToReceiver =
				(MsgToSend) zi.createEmailStructure(
						false, // new email, not draft
						null,  // not draft -> no draft id
						null,
						sender.getUserName(),
						"test mail 3 (" + RUN_ID + ")",
						null,
						"<h1>Mail 3</h1>body text",
						Arrays.asList(ur1.mp.get(0).aid, ur2.mp.get(0).aid),
						Arrays.asList(receiver.getUserName()),
						null,
						null
				);
		mapSubject2SentEmail.put(email3AttachmentToReceiver.getSu(), email3AttachmentToReceiver);

		Log.debug(LOGTAG, "  email 3: '" + new Gson().toJson(email3AttachmentToReceiver) + "'");
		Assert.assertNotNull(zi.user_sendEmail(email3AttachmentToReceiver));

		// --- create a draft

		Log.debug(LOGTAG, "  saving email 4 as draft");
		// Email 4 is only saved as a draft and is not put in the subject map; t31 changes its
		// subject and t20 never counts it on the receiver side.
		SaveDraftMsg sdm = (SaveDraftMsg) zi.createEmailStructure(
				true, // draft
				null,  // not saved draft yet -> no saved id
				null,
				sender.getUserName(),
				"test mail 4 (" + RUN_ID + ")",
				null,
				"<h1>Mail 4</h1>body text",
				null,
				Arrays.asList(receiver.getUserName()),
				null,
				null
		);

		Log.debug(LOGTAG, "  email 4: '" + new Gson().toJson(sdm) + "'");
		SaveDraftResponse sdr = zi.user_saveDraft(sdm);
		Assert.assertNotNull(sdr);
		// This id is what t30 searches for with an item: query and what t31 edits and sends.
		email4DraftId = sdr.getM().getId();

		// --- create a draft and set it to auto-send

		Log.debug(LOGTAG, "  saving email 5 as draft");
		// The auto-send time lies one second ahead in milliseconds, so email 5 is expected both in
		// the receiver's inbox (t20) and in the sender's Sent folder (t30) without an explicit
		// send.
		email5Autosend = (SaveDraftMsg) zi.createEmailStructure(
				true, // draft
				null,  // not saved draft yet -> no saved id
				System.currentTimeMillis() + 1000, // in the future, auto-send
				sender.getUserName(),
				"test mail 5 (" + RUN_ID + ")",
				null,
				"<h1>Mail 5</h1>body text",
				null,
				Arrays.asList(receiver.getUserName()),
				null,
				null
		);
		mapSubject2SentEmail.put(email5Autosend.getSu(), email5Autosend);

		Log.debug(LOGTAG, "  email 5: '" + new Gson().toJson(email5Autosend) + "'");
		Assert.assertNotNull(zi.user_saveDraft(email5Autosend));
	}

	/**
	 *  creating some reading-side objects: folder and account for receiving external emails
	 */
	@Test
	public void t04_createTestData_receiverSide()
	{
		Log.debug(LOGTAG, "called: t04_createTestData_receiverSide()");
		// Logged in as receiver, so inbox is the receiver's inbox and subfolder1 is created under
		// it.
		tu.zimbraLogin(receiver);
		getFolderStructure();

		// --- create subfolder

		Log.debug(LOGTAG, "  creating subfolder " + inbox.getAbsFolderPath() + "/" + SUBFOLDER_1_NAME);
		subfolder1 = zi.user_createFolder(ZimbraInstance.FolderType.MESSAGE, inbox.getId(), SUBFOLDER_1_NAME).getFolder();
		Assert.assertNotNull(subfolder1);

		// --- create account for receiving data from outside

		Log.debug(LOGTAG, "  adding external incoming account for " + TestUtils.EXTERNAL_MAIL_ACCOUNT_INCOMING.getMailAddress());
		MailServerConfigView msf = TestUtils.EXTERNAL_MAIL_ACCOUNT_INCOMING;
		// The external account configuration has to pass this check before it is attached.
		Assert.assertTrue(AutoConfigRepository.checkConfig(msf));

		// Reloads the receiver record by user name, so setConfig gets the stored account rather
		// than the object returned at creation.
		receiver = uag.getByUserName(receiver.getUserName());
		data.MailServerConfigs().setConfig(receiver, msf);
		// A second scan after attaching the account; externalInbox must be non-null after it.
		getFolderStructure();  // check that folder data gets updated
		Assert.assertNotNull(externalInbox);
	}

	/**
	 * this test might need a couple seconds for all emails to arrive,
	 * so it is repeated until all registered emails can be found
	 * in the right folders (inbox or external account)
	 */
	@Test
	public void t20_searchForReceivedEmails()
	{
		Log.debug(LOGTAG, "called: t20_searchForReceivedEmails()");
		tu.zimbraLogin(receiver);

		boolean foundAll = false;
		// Emails 1, 3 and 5 are expected in inbox and email 2 in externalInbox, four in all.
		int allCount = 4;  // count of emails

		getFolderStructure();

		// At most five attempts with a five-second wait after each miss, so the step gives up
		// after about 25 seconds of waiting and the final assertion fails.
		for (int i = 0; i < 5; i++) {
			// Reset per attempt so only the last attempt's matches remain for later steps.
			receivedEmails = new ArrayList<>();
			// search for all emails of receiver
			SearchResponse sr = zi.user_searchEmails("underid:" + rootFolder.getId(), false);
			Assert.assertNotNull(sr);

			// Fewer hits than expected means mails are still arriving; extra unrelated hits are
			// allowed because the loop below filters by subject and folder.
			if (sr.getHitOrCOrM().size() < allCount) {
				// not found enough yet! wait a moment and try again
				TestUtils.wait(5000);
			} else {
				int counter = 0;
				for (Object hit : sr.getHitOrCOrM()) {
					TestUtils.log("  ", hit);
					// Other hit types in the mixed list are skipped.
					if (hit instanceof MessageHitInfo) {
						MessageHitInfo mhi = (MessageHitInfo) hit;
						// A hit counts only when both its subject and its parent folder match;
						// email 2 found in the main inbox, for example, would not count.
						if (equals(email1HtmlToReceiver, inbox, mhi)
								|| equals(email3AttachmentToReceiver, inbox, mhi) // inbox
								|| equals(email5Autosend, inbox, mhi)
								|| equals(email2PlainToExternal, externalInbox, mhi)  // walk-in
								) {
							// one of our emails
							TestUtils.log("  found: ", mhi);
							counter++;
							receivedEmails.add(mhi);
						}
					} // end of if-received-info
				} // end of for-messages

				if (counter == allCount) {
					// found all!
					foundAll = true;
					break;
				} else {
					// More matches than mails sent, e.g. a duplicate delivery, is a hard failure
					// rather than a retry.
					if (counter > allCount) {
						// TODO: alternatively, verify that these emails come from the 'RUN_ID'; maybe in a different test
						Assert.fail("programming error: more mails found than sent.");
					}
					// wait a bit and try again...
					TestUtils.wait(5000);
				}
			}
		} // end of for-retries

		Assert.assertTrue(foundAll);
	}

	/**
	 * Refetches each hit found by t20 by id and checks id and subject against the sent message
	 * from the subject map. The branch is chosen by object identity of that message: HTML content
	 * for emails 1 and 5, plain text for email 2, and both attachments of email 3 by file name and
	 * byte content.
	 */
	@Test
	public void t25_rereadReceivedEmails()
	{
		Log.debug(LOGTAG, "called: t25_rereadReceivedEmails()");
		tu.zimbraLogin(receiver);

		for (MessageHitInfo info : receivedEmails) {
			GetMsgResponse gmr = zi.user_getEmail(info.getId(), null);
			Msg originalMail = mapSubject2SentEmail.get(info.getSu());
			Assert.assertTrue(equals(info, gmr, originalMail));

			// compare content and attachments
			String s = null;

			if (originalMail == email1HtmlToReceiver) {
				// compare html content
				s = findContent(gmr.getM().getMpOrShrOrDlSubs(), "text/html");
				Log.debug(LOGTAG, "  found content: '" + s + "'");
				Assert.assertTrue(!StringUtils.isEmpty(s));
			} else if (originalMail == email2PlainToExternal) {
				// compare plain text
				s = findContent(gmr.getM().getMpOrShrOrDlSubs(), "text/plain");
				Log.debug(LOGTAG, "  found content: '" + s + "'");
				Assert.assertTrue(!StringUtils.isEmpty(s));
			} else if (originalMail == email3AttachmentToReceiver) {
				// compare subfiles
				Assert.assertTrue(equals(findAttachment(gmr.getM().getMpOrShrOrDlSubs(), ATTACHMENT_1_FILENAME),
						ATTACHMENT_1_FILENAME,
						IOUtils.toInputStream(ATTACHMENT_1_CONTENT),
						gmr.getM().getId()
				));
				// Each comparison opens a fresh expected stream; the helper asserts name and
				// bytes, so a mismatch fails the step with an AssertionError.
				Assert.assertTrue(equals(findAttachment(gmr.getM().getMpOrShrOrDlSubs(), ATTACHMENT_2_FILENAME),
						ATTACHMENT_2_FILENAME,
						EmailTests.class.getResourceAsStream(ATTACHMENT_2_FILENAME),
						gmr.getM().getId()
				));
			} else if (originalMail == email5Autosend) {
				// compare html content
				s = findContent(gmr.getM().getMpOrShrOrDlSubs(), "text/html");
				Log.debug(LOGTAG, "  found content: '" + s + "'");
				Assert.assertTrue(!StringUtils.isEmpty(s));
			}
		}
	}

	/**
	 * As sender, checks where the two drafts ended up: email 4 must still sit in draftsFolder, and
	 * email 5, found by subject, must be in sentFolder. Only the first hit of each search is
	 * inspected, and an empty hit list makes get(0) throw.
	 */
	@Test
	public void t30_checkDrafts()
	{
		Log.debug(LOGTAG, "called: t30_checkDrafts()");
		tu.zimbraLogin(sender);
		// Rescans as sender; the folder fields were last filled for the receiver in t04 and t20.
		getFolderStructure();

		SearchResponse sr = zi.user_searchEmails("item:" + email4DraftId, false);
		Assert.assertNotNull(sr);
		// getL of a hit is the id of the folder that holds it.
		Assert.assertEquals(draftsFolder.getId(), ((MessageHitInfo) sr.getHitOrCOrM().get(0)).getL());

		sr = zi.user_searchEmails("subject:\"" + email5Autosend.getSu() + "\"", false);
		Assert.assertNotNull(sr);
		Assert.assertEquals(sentFolder.getId(), ((MessageHitInfo) sr.getHitOrCOrM().get(0)).getL());
	}

	/**
	 * Replaces the subject of draft 4 by passing its existing numeric id, sends the draft, then
	 * polls the sender's mail for the new subject in sentFolder. There is no folder scan here, so
	 * it uses the sender folders stored by t30.
	 */
	@Test
	public void t31_editDraft()
	{
		Log.debug(LOGTAG, "called: t31_editDraft()");
		tu.zimbraLogin(sender);

		Log.debug(LOGTAG, "  changing email 4 (draft)");
		// The " - changed" suffix makes the sent mail distinguishable from the original draft
		// subject.
		String subject = "test mail 4 (" + RUN_ID + ") - changed";
		SaveDraftMsg sdm = (SaveDraftMsg) zi.createEmailStructure(
				true, // draft
				Integer.valueOf(email4DraftId),  // we want to change the existing draft
				null,
				sender.getUserName(),
				subject,
				null,
				"<h1>Mail 4</h1>body text",
				null,
				Arrays.asList(receiver.getUserName()),
				null,
				null
		);

		Log.debug(LOGTAG, "  email 4: '" + new Gson().toJson(sdm) + "'");
		SaveDraftResponse sdr = zi.user_saveDraft(sdm);
		Assert.assertNotNull(sdr);
		// Both ids are logged to show whether saving an existing draft keeps its id.
		Log.debug(LOGTAG, "  id before saving draft: " + email4DraftId);
		Log.debug(LOGTAG, "  id after saving draft:  " + sdr.getM().getId());

		// Short pause between saving and sending the same draft.
		TestUtils.wait(2000);
		Log.debug(LOGTAG, "  sending email 4 (draft)");
		Assert.assertNotNull(zi.user_sendDraft(email4DraftId));

		// --- verify new mail is sent

		boolean found = false;
		// Up to five polls two seconds apart; only the first hit is checked, and it counts only if
		// it lies in sentFolder.
		for (int i = 0; i < 5; i++) {
			TestUtils.wait(2000);
			SearchResponse sr2 = zi.user_searchEmails("subject:\"" + subject + "\"", false);
			Assert.assertNotNull(sr2);

			if (sr2.getHitOrCOrM().size() >= 1) {
				MessageHitInfo mhi = (MessageHitInfo) sr2.getHitOrCOrM().get(0);
				TestUtils.log("  found: ", mhi);
				if (StringUtils.equals(sentFolder.getId(), mhi.getL())) {
					found = true;
					break;
				}
			} // end of found-size-condition
		} // end of for()

		Assert.assertTrue(found);
	}

	/**
	 * Moves the first received mail through subfolder1, Trash, Junk and the external inbox with
	 * the generic move call, checking its parent folder after each move, then repeats trash and
	 * spam with their dedicated calls.
	 */
	@Test
	public void t40_moveEmail()
	{
		Log.debug(LOGTAG, "called: t40_moveEmail()");
		tu.zimbraLogin(receiver);
		getFolderStructure();

		// Element 0 is whichever matching hit t20 listed first; the same message is used by t45,
		// t60, t65 and t90.
		MessageHitInfo info = receivedEmails.get(0);

		// --- move to other folder

		for (String destinationFolder : new String[]{
				subfolder1.getId(),
				trashFolder.getId(),
				spamFolder.getId(),
				externalInbox.getId(),
		}) {
			Assert.assertNotNull(zi.user_moveEmail(info.getId(), destinationFolder));
			// One-second pause before each read-back so the move is visible.
			TestUtils.wait(1000);
			GetMsgResponse gmr = zi.user_getEmail(info.getId(), null);
			Assert.assertNotNull(gmr);
			Assert.assertEquals(destinationFolder, gmr.getM().getL());
		}

		// similar, but separate function



		// trash

		Assert.assertNotNull(zi.user_moveEmailToTrash(info.getId()));
		TestUtils.wait(1000);
		GetMsgResponse gmr = zi.user_getEmail(info.getId(), null);
		Assert.assertNotNull(gmr);
		Assert.assertEquals(trashFolder.getId(), gmr.getM().getL());

		// spam

		Assert.assertNotNull(zi.user_moveEmailToSpam(info.getId()));
		TestUtils.wait(1000);
		gmr = zi.user_getEmail(info.getId(), null);
		Assert.assertNotNull(gmr);
		Assert.assertEquals(spamFolder.getId(), gmr.getM().getL());

		// move to regular subfolder again, get it out of the way

		Assert.assertNotNull(zi.user_moveEmail(info.getId(), subfolder1.getId()));
		TestUtils.wait(1000);
		gmr = zi.user_getEmail(info.getId(), null);
		Assert.assertNotNull(gmr);
		Assert.assertEquals(subfolder1.getId(), gmr.getM().getL());
	}

	/**
	 * Toggles the read state four times and reads it back after each change through an item:
	 * search; the last value leaves the message unread.
	 */
	@Test
	public void t45_markEmail()
	{
		Log.debug(LOGTAG, "called: t45_markEmail()");
		tu.zimbraLogin(receiver);

		MessageHitInfo info = receivedEmails.get(0);

		for (boolean value : new boolean[]{true, false, true, false}) {
			Assert.assertNotNull(zi.user_markEmailRead(info.getId(), value));

			TestUtils.wait(1000);
			SearchResponse sr2 = zi.user_searchEmails("item:" + info.getId(), false);
			Assert.assertNotNull(sr2);
			MessageHitInfo mhi = (MessageHitInfo) sr2.getHitOrCOrM().get(0);
			TestUtils.log("  " + LOGTAG + " found: ", mhi);

			// the 'u' flag marks an unread email
			boolean isRead = true;
			// A hit without a flag string counts as read; for example flags "u" give isRead false,
			// while any flag string lacking 'u' gives true.
			if (mhi.getF() != null) {
				isRead = mhi.getF().indexOf('u') < 0;
			}
			Assert.assertEquals(Boolean.valueOf(value), Boolean.valueOf(isRead));
		} // end of for each boolean value
	}


	/**
	 * Creates both tags as the receiver, then attaches them by name to the first received mail,
	 * which t65 checks.
	 */
	@Test
	public void t60_createTestData_tags()
	{
		Log.debug(LOGTAG, "called: t60createTestData_tags()");
		tu.zimbraLogin(receiver);

		createTestTags();

		MessageHitInfo info = receivedEmails.get(0);

		for (String tag : new String[]{TAG_NAME1, TAG_NAME2}) {
			Assert.assertNotNull(zi.user_addTagToEmail(info.getId(), tag));
		}
	}

	/**
	 * Creates the two tags in the logged-in account and stores them in tag1 and tag2. Tag 1 gets
	 * an RGB string derived from Color.ORANGE, tag 2 the numeric color 5; each response and its
	 * tag must be non-null.
	 */
	public static void createTestTags()
	{
		Log.debug(LOGTAG, "called: createTestTags()");
		final byte tagColor = 5;
		final String orange = "#" + Integer.toHexString(Color.ORANGE.getRGB()).substring(0, 6);

		CreateTagResponse ctr = zi.user_createTag(TAG_NAME1, null, orange);
		Assert.assertNotNull(ctr);
		Assert.assertNotNull(ctr.getTag());
		tag1 = ctr.getTag();

		CreateTagResponse ctr2 = zi.user_createTag(TAG_NAME2, tagColor, null);
		Assert.assertNotNull(ctr2);
		Assert.assertNotNull(ctr2.getTag());
		tag2 = ctr2.getTag();
	}

	/**
	 * Checks that the server's tag list holds both created tags, matched by id, with equal id,
	 * color, name and RGB, and that the tagged mail reports exactly the two names.
	 */
	@Test
	public void t65_readTags()
	{
		Log.debug(LOGTAG, "called: t65_readTags()");
		tu.zimbraLogin(receiver);

		GetTagResponse gtr = zi.user_getTags();
		Assert.assertNotNull(gtr);

		boolean foundTag1 = false;
		boolean foundTag2 = false;

		for (TagInfo info : gtr.getTag()) {
			TestUtils.log("  ", info);
			// Tags other than the two created ones are ignored.
			if (StringUtils.equals(info.getId(), tag1.getId())) {
				// tag1
				assertEquals(info, tag1);
				foundTag1 = true;
			} else if (StringUtils.equals(info.getId(), tag2.getId())) {
				// tag2
				assertEquals(info, tag2);
				foundTag2 = true;
			}
		}
		Assert.assertTrue(foundTag1);
		Assert.assertTrue(foundTag2);

		// - verify emails can be found with tags

		MessageHitInfo info = receivedEmails.get(0);
		GetMsgResponse gmr = zi.user_getEmail(info.getId(), null);
		Assert.assertNotNull(gmr);
		Assert.assertNotNull(gmr.getM());

		boolean foundTagNames = false;

		// tag names may come in either order
		for (String tns : new String[]{ TAG_NAME1 + "," + TAG_NAME2, TAG_NAME2 + "," + TAG_NAME1}) {
			// The tag name value must equal one of the two comma-joined orders exactly, so a third
			// tag or a space after the comma fails the step.
			if (StringUtils.equals(tns, gmr.getM().getTn())) {
				foundTagNames = true;
				break;
			}
		}
		Assert.assertTrue(foundTagNames);
	}

	/**
	 * Deletes the first received mail and expects a later fetch by id to return null.
	 */
	@Test
	public void t90_deleteMail()
	{
		Log.debug(LOGTAG, "called: t90_deleteMail()");
		tu.zimbraLogin(receiver);

		MessageHitInfo info = receivedEmails.get(0);
		Assert.assertNotNull(zi.user_deleteEmail(info.getId()));
		TestUtils.wait(2000);
		Assert.assertNull(zi.user_getEmail(info.getId(), null));
	}

	/**
	 * Logs in as root before removing the accounts created in t00; runAll calls it from its
	 * finally block.
	 */
	@Test
	public void t99_tearDown()
	{
		Log.debug(LOGTAG, "called: t99_tearDown()");
		tu.zimbraLogin(data.UserAccounts().RootUser());
		tu.deleteCreatedAccounts();
	}

	// ========================= ==================== ===============================================================
	// ========================= HELPER FUNCTIONS    ===============================================================
	// ========================= ==================== ===============================================================

	public void getFolderStructure()
	{
		// Fetches the folder tree of the logged-in account, stores its root and rescans it. Only
		// inbox, trash and spam are asserted; drafts, sent and external inbox may stay null, and
		// no field is cleared first.
		Log.debug(LOGTAG, "called: getFolderStructure()");
		GetFolderResponse gfr = zi.user_getEmailFolderStructure();
		Assert.assertNotNull(gfr);
		rootFolder = gfr.getFolder();
		scanFolders(rootFolder, 0);
		Assert.assertNotNull(inbox);
		Assert.assertNotNull(trashFolder);
		Assert.assertNotNull(spamFolder);
	}

	/**
	 * Depth-first walk that logs each folder indented by depth, two more spaces per level, and
	 * keeps folders whose absolute path matches a known one. "/Junk" is kept as the spam folder,
	 * and only the external inbox path is compared case-insensitively.
	 */
	private static void scanFolders(Folder folder, int depth)
	{
		Log.debug(LOGTAG,
				StringUtils.repeat(" ", depth) +
						folder.getName() +
						" --- [" +
						"id:" + folder.getId() +
						", parent:" + folder.getL() +
						", view:" + folder.getView() +
						", path:" + folder.getAbsFolderPath() +
						", flags: " + folder.getF() +
						", uid:" + folder.getUuid() +
						"]");

		if ("/Inbox".equals(folder.getAbsFolderPath())) {
			// main account
			inbox = folder;
		} else if (("/" + TestUtils.EXTERNAL_MAIL_ACCOUNT_INCOMING.getMailAddress() + "/Inbox").equalsIgnoreCase(folder.getAbsFolderPath())) {
			// external incoming account
			externalInbox = folder;
		} else if ("/Trash".equals(folder.getAbsFolderPath())) {
			trashFolder = folder;
		} else if ("/Junk".equals(folder.getAbsFolderPath())) {
			spamFolder = folder;
		} else if ("/Drafts".equals(folder.getAbsFolderPath())) {
			draftsFolder = folder;
		} else if ("/Sent".equals(folder.getAbsFolderPath())) {
			sentFolder = folder;
		}

		// Recurses into every child, so known folders are found at any depth.
		for (Folder f : folder.getFolderOrLinkOrSearch()) {
			scanFolders(f, depth + 2);
		}
	}

	/**
	 * Matches a sent message to a search hit by exact subject and by the hit's parent folder id;
	 * two null values count as equal under StringUtils.equals.
	 */
	private static boolean equals(Msg sentMsg, Folder folder, MessageHitInfo mhi)
	{
		if (!StringUtils.equals(sentMsg.getSu(), mhi.getSu()))
			return false;
		if (!StringUtils.equals(folder.getId(), mhi.getL()))
			return false;
		return true;
	}

	/**
	 * Confirms a fetched message carries the hit's id and the sent message's subject.
	 */
	private static boolean equals(MessageHitInfo info, GetMsgResponse gmr, Msg originalMail)
	{
		if (!StringUtils.equals(info.getId(), gmr.getM().getId()))
			return false;
		if (!StringUtils.equals(originalMail.getSu(), gmr.getM().getSu()))
			return false;
		return true;
	}

	/**
	 * Searches the top-level parts depth-first and returns the content of the first part whose
	 * content type equals mime exactly, or null. Non-part entries are skipped, and a type with
	 * parameters such as a charset would not match.
	 */
	private static String findContent(List<Object> mpOrShrsOrDlsubs, String mime)
	{
		// find top-level objects
		for (Object o : mpOrShrsOrDlsubs) {
			if (o instanceof PartInfo) {
				// recursive search
				String s = findContent((PartInfo) o, mime);
				if (s != null)
					return s;
			}
		}
		return null;
	}

	/**
	 * Same search as findContent, but by exact file name, returning the part itself or null.
	 */
	private static PartInfo findAttachment(List<Object> mpOrShrsOrDlsubs, String filename)
	{
		// find top-level objects
		for (Object o : mpOrShrsOrDlsubs) {
			if (o instanceof PartInfo) {
				PartInfo pi = findAttachment((PartInfo) o, filename);
				if (pi != null)
					return pi;
			}
		}
		return null;
	}

	private static PartInfo findAttachment(PartInfo part, String filename)
	{
		// Calling equals on the expected name means a part with no file name simply doesn't match.
		if (filename.equals(part.getFilename())) {
			return part;
		}
		for (PartInfo subpart : part.getMp()) {
			PartInfo pi = findAttachment(subpart, filename);
			if (pi != null)
				return pi;
		}
		return null;
	}

	/**
	 * compare attachment metadata with expected metadata
	 * and compare expected file content with attachment content
	 * @param pi     part info
	 * @param expectedFilename   expected file name
	 * @param expectedContent  expected content
	 * @param Id      id
	 * @return  if there is a match or not
	 */
	private boolean equals(final PartInfo pi, final String expectedFilename, final InputStream expectedContent, final String Id)
	{
		// Id is the message id and pi.getPart() the part identifier used to fetch the stored
		// bytes, which IOUtils.contentEquals compares with expectedContent byte for byte.
		Assert.assertNotNull(pi);
		TestUtils.log("  " + LOGTAG + " found content: '", pi);
		Assert.assertEquals(expectedFilename, pi.getFilename());

		// compare content
		try {
			InputStream is = zi.user_getEmailPart(Id, pi.getPart());
			Assert.assertTrue(IOUtils.contentEquals(expectedContent, is));
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			Assert.fail(e.getMessage());
		}
		return false;
	}

	/**
	 * Checks the part itself before its subparts, so an outer part with the wanted type wins over
	 * a nested one.
	 */
	private static String findContent(PartInfo pi, String mime)
	{
		if (mime.equals(pi.getCt())) {
			return pi.getContent();
		}
		// recursive search
		for (PartInfo subpart : pi.getMp()) {
			String s = findContent(subpart, mime);
			if (s != null)
				return s;
		}
		return null;
	}

	/**
	 * Compares the four fields t65 checks; the parameters shadow the static tag1 and tag2 fields.
	 */
	private static void assertEquals(TagInfo tag1, TagInfo tag2)
	{
		Assert.assertEquals(tag1.getId(), tag2.getId());
		Assert.assertEquals(tag1.getColor(), tag2.getColor());
		Assert.assertEquals(tag1.getName(), tag2.getName());
		Assert.assertEquals(tag1.getRgb(), tag2.getRgb());
	}
}
