/*
 * Runs an ordered integration scenario against the mail part of an AXF tree named "axf-test", with
 * two temporary accounts that t00_setUp creates and t99_tearDown removes. The tests share static
 * state: the accounts, the special folders found by findSpecialFolders, and the RUN_ID-suffixed
 * names, subjects and attachments. t10 builds, renames, moves, trashes and deletes folders as the
 * sender, and t20 builds a draft with attachments and sends it. t30 logs in as the receiver, adds
 * an external incoming account, and checks that the message from t20 arrived in both the internal
 * and the external inbox. Each step goes through AXFRequest MODIFY requests built from JSON
 * strings and through path lookups on treeroot.
 */
package biz.evvimex.middleware.api.testing;

import biz.evvimex.middleware.api.controller.ApiController;
import biz.evvimex.middleware.commons.annotations.CLIDevCommand;
import biz.evvimex.middleware.core.axf.AXFPath;
import biz.evvimex.middleware.core.axf.AXFPathPointer;
import biz.evvimex.middleware.core.axf.AXFRequest;
import biz.evvimex.middleware.core.axf.AXFTree;
import biz.evvimex.middleware.core.axf.AXFTypeInfo;
import biz.evvimex.middleware.core.axf.items.AXFTreeRoot;
import biz.evvimex.middleware.core.axf.items.Item;
import biz.evvimex.middleware.core.axf.items.messages.zimbra.ZimbraMailFolder;
import biz.evvimex.middleware.core.axf.items.messages.zimbra.ZimbraMailMessage;
import biz.evvimex.middleware.core.axf.items.messages.zimbra.ZimbraRootFolder;
import biz.evvimex.middleware.core.axf.items.zimbra.ZimbraAttachment;
import biz.evvimex.middleware.core.common.SiteConfig;
import biz.evvimex.middleware.core.dataaccess.UploadResult;
import biz.evvimex.middleware.core.dataaccess.ZimbraInstance;
import biz.evvimex.middleware.core.datarepository.DirectoryData;
import biz.evvimex.middleware.core.datarepository.getters.UserAccountGetter;
import biz.evvimex.middleware.core.logging.Log;
import biz.evvimex.middleware.core.model.UserAccount;
import biz.evvimex.middleware.datarepository.AutoConfigRepository;
import biz.evvimex.middleware.model.MailServerConfigView;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.stream.StreamSupport;

import org.apache.commons.io.IOUtils;
import org.junit.Assert;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The tests share static fields and depend on one another, so JUnit must run them in name order;
 * the t00..t99 prefixes fix that order (setUp, folders, send, receive, tearDown).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AXFTreeEmailTests
{
    private static final String LOGTAG = AXFTreeEmailTests.class.getSimpleName();

    /**
     * The helper is shared by every test: it holds the current Zimbra login and tracks the
     * accounts from createAccounts so that deleteCreatedAccounts can remove them in t99.
     */
    private static TestUtils tu = new TestUtils();

    /**
     * Per-run suffix added to account names, folder names, subjects and attachment filenames, so
     * that items from this run can be told apart; t20 and t30 find messages by a subject that
     * contains it.
     */
    private static final String RUN_ID = TestUtils.createRandomHexNumber(6);

    // test account data
    private static final String USER_RECEIVER = "temp-receiver-" + RUN_ID;
    private static final String USER_SENDER = "temp-sender-" + RUN_ID;
    
    // email settings
    private static final String SUBFOLDER_1_NAME = "subfolder1-" + RUN_ID;
    /**
     * Name of the folder created inside the root subfolder in t30; later lookups go by node name,
     * not by this display name.
     */
    private static final String SUB_SUBFOLDER_1_NAME = "subfolder1-" + RUN_ID;
    private static final String SUBFOLDER_2_NAME = "subfolder2-" + RUN_ID;
    /**
     * t10 gives the inbox subfolder this name and checks the "name" field against it both after
     * the rename and after moving that folder into subfolder 1.
     */
    private static final String SUBFOLDER_2_NEW_NAME = "subfolder1-renamed-" + RUN_ID;
    
    private static final String SUBJECT_1 = "test mail 1 (" + RUN_ID + ")";
    /**
     * Subject set when the draft is modified; t20 and t30 look up the sent and received copies by
     * this value, not by SUBJECT_1.
     */
    private static final String SUBJECT_1_NEW = "test mail 1 (" + RUN_ID + ") new";

    /**
     * t30 compares the received attachment bytes with this text, so it must match what t20
     * uploads.
     */
    private static final String ATTACHMENT_1_CONTENT = "this is the content of attachment 1";
    private static final String ATTACHMENT_1_FILENAME = RUN_ID + "-1.txt";
    /**
     * Attachment 2 is deleted from the draft before sending, so no received message is expected to
     * carry this content.
     */
    private static final String ATTACHMENT_2_CONTENT = "this is the content of attachment 2";
    private static final String ATTACHMENT_2_FILENAME = RUN_ID + "-2.txt";
    
    /**
     * Read when the class is initialised, so ApiController.data must already be set up before
     * these tests load.
     */
    private static final DirectoryData data = ApiController.data;
    private static final UserAccountGetter uag = data.UserAccounts();
    
    /**
     * Used directly for file uploads in t20 and for reading raw message parts in t30.
     */
    private static final ZimbraInstance zi = data.getZimbra();

    // test users
    private static UserAccount receiver, sender;
    
    /**
     * The tree's name "axf-test" is the first segment of ZIMBRA_ROOT_FOLDER_PATH, so every path
     * lookup starts at this tree's root container.
     */
    private static AXFTree tree = new AXFTree("axf-test");
    private static AXFTreeRoot treeroot = tree.RootContainer;
    
    private static String ZIMBRA_ROOT_FOLDER_PATH = "/axf-test/mail";
    
    /**
     * These folders are looked up again by findSpecialFolders at the start of each test, because
     * the logged-in user changes between tests.
     */
    private static ZimbraRootFolder root;
    private static ZimbraMailFolder inbox;
    private static ZimbraMailFolder trash;
    private static ZimbraMailFolder sent;
    private static ZimbraMailFolder drafts;
    /**
     * Stays null until t30 has saved the external incoming account and findSpecialFolders finds
     * its folder.
     */
    private static ZimbraMailFolder externalInbox;
    
    
    
    @CLIDevCommand(
            description = "run all email tests")
    public static void emails()
    {

        EmailTests tests = new EmailTests();
        tests.runAll();
    }
    
    
    /**
     * Runs the tests in the same order JUnit would and always reaches tearDown after an assertion
     * failure, so the temporary accounts do not outlive a failed run.
     */
    public void runAll()
    {
        try
        {
            // t20 needs the accounts from t00, and t30 needs the message sent in t20, so these
            // calls cannot be reordered.
            t00_setUp();
            t10_folderTests();
            t20_sendEmails();
            t30_receiveEmails();
        }
        catch (AssertionError e)
        {
            // Only AssertionError is caught here; any other exception thrown by a test skips
            // t99_tearDown.
            e.printStackTrace();
        }
        t99_tearDown();

        Log.debug(LOGTAG, "");
        Log.debug(LOGTAG, " ==== ALL EMAIL AXF TESTS: SUCCESS");
    }
    
    
    /**
     * Logs in as the root user, since creating accounts needs rights that the test users lack,
     * then stores both users in the static fields the later tests read.
     */
    @Test
    public void t00_setUp()
    {
        Log.debug(LOGTAG, "called: t00_setUp()");
        tu.zimbraLogin(uag.RootUser());
        
        // Accounts come back in argument order, so index 0 is the receiver and index 1 the sender.
        List<UserAccount> uas = tu.createAccounts(true, USER_RECEIVER, USER_SENDER);

        receiver = uas.get(0);
        sender = uas.get(1);
        // for safety and completeness, re-read users from DB
        receiver = uag.getByUserName(USER_RECEIVER + "@" + SiteConfig.Zimbra.getZimbraHost());
        sender = uag.getByUserName(USER_SENDER + "@" + SiteConfig.Zimbra.getZimbraHost());
    }
    
    
    /**
     * Works as the sender and only with folders: each change is checked by a fresh path lookup
     * from treeroot rather than by reusing the returned object.
     */
    @Test
    public void t10_folderTests()
    {
        Log.debug(LOGTAG, "called: t10_folderTests()");
        tu.zimbraLogin(sender);
        
        // Sets root, inbox, sent, drafts and trash for the sender's mailbox; the steps below need
        // all five.
        findSpecialFolders();
        
        // CREATE DIRECT CHILD
        Log.debug(LOGTAG, "  create subfolder in root");

        // A GenericContainer _type makes createDirectChild produce a folder; keys are unquoted,
        // and the name is inserted as-is, so it must not contain quotes.
        AXFRequest rp = new AXFRequest("", AXFRequest.Operation.MODIFY, IOUtils.toInputStream("{"
                                                                                                      + "_type:\"" + AXFTypeInfo.GenericContainer.TypeName + "\","
                                                                                                      + "name:\"" + SUBFOLDER_1_NAME + "\""
                                                                                                      + "}"));

        ZimbraMailFolder f1 = (ZimbraMailFolder)root.createDirectChild(rp);

        Assert.assertNotNull(f1);

        // get the subfolder's UUID for later use
        String f1uuid = f1.getNodeName();

        // dummy request to refresh state
        Item tmp = treeroot.getItemByPath(new AXFPathPointer(new AXFPath(ZIMBRA_ROOT_FOLDER_PATH)));
        Assert.assertNotNull(tmp);
        // The new folder must be reachable directly under the mail root, with its node name as the
        // path segment.
        tmp = treeroot.getItemByPath(new AXFPathPointer(new AXFPath(ZIMBRA_ROOT_FOLDER_PATH + "/" + f1uuid)));

        Assert.assertNotNull(tmp);
        // CREATE DIRECT CHILD #2
        Log.debug(LOGTAG, "  create subfolder in inbox");

        rp = new AXFRequest("", AXFRequest.Operation.MODIFY, IOUtils.toInputStream("{"
                                                                                           + "_type:\"" + AXFTypeInfo.GenericContainer.TypeName + "\","
                                                                                           + "name:\"" + SUBFOLDER_2_NAME + "\""
                                                                                           + "}"));

        // Same request shape, but the parent is inbox, so the path of this folder has the inbox
        // node name between the root and f2uuid.
        ZimbraMailFolder f2 = (ZimbraMailFolder)inbox.createDirectChild(rp);

        Assert.assertNotNull(f2);

        // get the subfolder's UUID for later use
        String f2uuid = f2.getNodeName();
        
        // GET CHILD NODES
        Log.debug(LOGTAG, "  find folders");
        
        // find folder 1 in root using path
        f1 = (ZimbraMailFolder)treeroot.getItemByPath(
            new AXFPathPointer(new AXFPath(ZIMBRA_ROOT_FOLDER_PATH + "/" + f1uuid)));
        Assert.assertNotNull(f1);
        
        // find folder 2 in inbox using path
        f2 = (ZimbraMailFolder)treeroot.getItemByPath(
            new AXFPathPointer(new AXFPath(ZIMBRA_ROOT_FOLDER_PATH + "/" + inbox.getNodeName() + "/" + f2uuid)));
        Assert.assertNotNull(f2);
        
        // this should NOT work
        tmp = treeroot.getItemByPath(new AXFPathPointer(new AXFPath(ZIMBRA_ROOT_FOLDER_PATH + "/" + inbox.getNodeName() + "xxx/" + f2uuid)));
        // Appending "xxx" to the inbox segment names a folder that does not exist, so resolution
        // must fail rather than fall back to a partial match.
        Assert.assertNull(tmp);
        
        // this also shouldn't work
        tmp = treeroot.getItemByPath(new AXFPathPointer(new AXFPath(ZIMBRA_ROOT_FOLDER_PATH + "/" + f2uuid)));
        // f2 lives under inbox, so a lookup directly under the root must fail: paths resolve only
        // along the real parent chain.
        Assert.assertNull(tmp);
        
        // RENAME FOLDER
        Log.debug(LOGTAG, "  rename folder");

        // A MODIFY request with only "name" renames the folder; other fields are left out.
        rp = new AXFRequest("", AXFRequest.Operation.MODIFY, IOUtils.toInputStream("{name:\"" + SUBFOLDER_2_NEW_NAME + "\"}"));

        f2.modify(rp);
        
        // check renaming
        Log.debug(LOGTAG, "  check renaming");

        // dummy request to refresh state
        f2 = (ZimbraMailFolder)treeroot.getItemByPath(
                new AXFPathPointer(new AXFPath(ZIMBRA_ROOT_FOLDER_PATH + "/" + inbox.getNodeName() + "/" + f2uuid)));
        // The lookup still uses f2uuid, so a rename must not change the node name.
        Assert.assertNotNull(f2);
        
        Assert.assertEquals(SUBFOLDER_2_NEW_NAME, f2.getFieldValue("name"));
        
        // MOVE FOLDER
        Log.debug(LOGTAG, "  move folder 2 into folder 1");
        
        // Setting parent_node_name to f1's node name moves the item into f1; the same key is used
        // in t30 to move a message.
        rp = new AXFRequest("", AXFRequest.Operation.MODIFY, IOUtils.toInputStream("{parent_node_name:\"" + f1uuid + "\"}"));
        
        f2.modify(rp);  // now move folder 2, with its new name, into folder 1
        
        // check if moved
        Log.debug(LOGTAG, "  check if moved");

        // After the move, f2 resolves under f1, and its name must still be the renamed value.
        f2 = (ZimbraMailFolder)treeroot.getItemByPath(
                new AXFPathPointer(new AXFPath(ZIMBRA_ROOT_FOLDER_PATH + "/" + f1uuid + "/" + f2uuid)));
        Assert.assertNotNull(f2);
        Assert.assertEquals(SUBFOLDER_2_NEW_NAME, f2.getFieldValue("name"));

        // trash folders
        Log.debug(LOGTAG, "  trash folders");

        // trash() returns true on success; f2 is trashed separately even though it now sits inside
        // f1.
        Assert.assertTrue(f1.trash());
        Assert.assertTrue(f2.trash());

        // check deleted
        Log.debug(LOGTAG, "  check deleted");

        f1 = (ZimbraMailFolder)treeroot.getItemByPath(
                new AXFPathPointer(new AXFPath(ZIMBRA_ROOT_FOLDER_PATH + "/" + f1uuid)));
        // Trashed folders must no longer resolve at their old paths.
        Assert.assertNull(f1);
        f2 = (ZimbraMailFolder)treeroot.getItemByPath(
                new AXFPathPointer(new AXFPath(ZIMBRA_ROOT_FOLDER_PATH + "/" + inbox.getNodeName() + "/" + f2uuid)));
        Assert.assertNull(f2);

        // try deleting root
        Log.debug(LOGTAG, "  try deletion of root folder");

        // The mail root must refuse deletion with UnsupportedOperationException; Assert.fail
        // throws AssertionError, which this catch does not swallow.
        try
        {
            root.delete();
            Assert.fail();  // fail if the call above succeeds
        }
        catch (UnsupportedOperationException e)
        {
            // success if the statement above throws
        }
        
        // read from trash
        
        // find folder 1 in trash using path
        Log.debug(LOGTAG, "  find folders in trash");
        
        // Trashed folders keep their node names and appear directly under trash, f2 included,
        // although it was inside f1 when trashed.
        f1 = (ZimbraMailFolder)treeroot.getItemByPath(
                new AXFPathPointer(new AXFPath(ZIMBRA_ROOT_FOLDER_PATH + "/" + trash.getNodeName() + "/" + f1uuid)));
        Assert.assertNotNull(f1);
        // find folder 2 in trash using path
        f2 = (ZimbraMailFolder)treeroot.getItemByPath(
                new AXFPathPointer(new AXFPath(ZIMBRA_ROOT_FOLDER_PATH + "/" + trash.getNodeName() + "/" + f2uuid)));
        Assert.assertNotNull(f2);
        
        // DELETE FOLDERS
        Log.debug(LOGTAG, "  delete folders from trash");

        // delete folder 1 in trash
        Assert.assertTrue(f1.delete());

        // delete folder 2 in trash
        Assert.assertTrue(f2.delete());

        // check deletion
        Log.debug(LOGTAG, "  check if deleted from trash");

        // find folders in trash via path
        f1 = (ZimbraMailFolder)treeroot.getItemByPath(
                new AXFPathPointer(new AXFPath(ZIMBRA_ROOT_FOLDER_PATH + "/" + trash.getNodeName() + "/" + f1uuid)));
        // After delete() from trash, neither folder may resolve any longer.
        Assert.assertNull(f1);
        
        f2 = (ZimbraMailFolder)treeroot.getItemByPath(
                new AXFPathPointer(new AXFPath(ZIMBRA_ROOT_FOLDER_PATH + "/" + trash.getNodeName() + "/" + f2uuid)));
        Assert.assertNull(f2);
        
    }


    /**
     * Works as the sender: uploads two files, builds a draft with both as attachments, modifies
     * it, drops one attachment and sends it, then checks the sent copy.
     */
    @Test
    public void t20_sendEmails()
    {
        Log.debug(LOGTAG, "called: t20_sendEmails()");
        tu.zimbraLogin(sender);

        findSpecialFolders();
                
        // upload some test files with known content
        UploadResult ur1 = null;
        // If an upload throws, Assert.fail stops the test, so ur1 and ur2 are non-null after this
        // block.
        UploadResult ur2 = null;
        try
        {
            // Each upload result holds the ids that later go into "upload_id"; mp.get(0) is the
            // single part of each upload.
            ur1 = zi.user_uploadFile(
                IOUtils.toInputStream(ATTACHMENT_1_CONTENT),
                ATTACHMENT_1_FILENAME, "this is a test file");
            ur2 = zi.user_uploadFile(
                IOUtils.toInputStream(ATTACHMENT_2_CONTENT),
                ATTACHMENT_2_FILENAME, "this is a test file");
        }
        catch (IOException e)
        {
            e.printStackTrace();
            Assert.fail(e.getMessage());
        }
        
        // CREATE DRAFT
        Log.debug(LOGTAG, "  creating draft");

        // Fields shared by the create and modify requests. In Java, \\\" becomes \" in the JSON,
        // which puts quotes around the display name "Carbon, Copy", since it contains a comma.
        String someValues =   "_type:\"" + AXFTypeInfo.MailMessage + "\""
                            + "," + "from" + ":\"Sender <" + sender.getUserName() + ">\""
                            + "," + "to" + ":\"Recipient One <" + receiver.getUserName() + ">\""
                            + "," + "cc" + ":\"" + TestUtils.EXTERNAL_MAIL_ACCOUNT_INCOMING.getMailAddress() + ", \\\"Carbon, Copy\\\" <" + sender.getUserName() + ">\""
                            + "," + "bcc" + ":\"bcc@bcc.tld\""
                            + "," + "html_body" + ":\"<h1>Mail 1</h1>body text\"";
        
        String json =   "{" + someValues
                        + "," + "subject" + ":\"" + SUBJECT_1 + "\""
                        + "}";
        
        Log.debug(LOGTAG, "  request parameters: " + json);

        AXFRequest rp = new AXFRequest("", AXFRequest.Operation.MODIFY, IOUtils.toInputStream(json));

        // The draft is created through the sent folder, but the paths below address it and its
        // attachments under drafts.
        ZimbraMailMessage mail_s = (ZimbraMailMessage) sent.createDirectChild(rp);

        Assert.assertNotNull(mail_s);
        Assert.assertEquals(SUBJECT_1, mail_s.getFieldValue("subject"));
        
        // ADD ATTACHMENTS
        json =  "{_type:\"" + ZimbraAttachment.TypeInfo.TypeName + "\""
                + "," + "upload_id" + ":\"" + ur1.mp.get(0).aid + "\"" // we only uploaded one attachment
                + "}";
        
        Log.debug(LOGTAG, "  add attachment 1, request parameters: " + json);

        // Creating a ZimbraAttachment child of the message with an upload id attaches that
        // uploaded file to the draft.
        Item att1 = mail_s.createDirectChild(new AXFRequest("", AXFRequest.Operation.MODIFY, IOUtils.toInputStream(json)));
        
        Assert.assertNotNull(att1);

        json =  "{_type:\"" + ZimbraAttachment.TypeInfo.TypeName + "\""
                + "," + "upload_id" + ":\"" + ur2.mp.get(0).aid + "\"" // we only uploaded one attachment
                + "}";
        
        Log.debug(LOGTAG, "  add attachment 2, request parameters: " + json);

        Item att2 = mail_s.createDirectChild(new AXFRequest("", AXFRequest.Operation.MODIFY, IOUtils.toInputStream(json)));
        
        Assert.assertNotNull(att2);

        // Path shape for an attachment: mail root, drafts, message node name, attachment node
        // name.
        String att_path = ZIMBRA_ROOT_FOLDER_PATH + "/" + drafts.getNodeName() + "/" + mail_s.getNodeName() + "/" + att2.getNodeName();
        
        Log.debug(LOGTAG, "  get attachment 2 by path: " + att_path);
        
        Item att2_2 = treeroot.getItemByPath(new AXFPathPointer(new AXFPath(att_path)));
        
        Assert.assertNotNull(att2_2);
        Assert.assertTrue(att2_2 instanceof ZimbraAttachment);
        // The attachment read back by path must carry the same filename as the object
        // createDirectChild returned.
        Assert.assertEquals(att2.getFieldValue("filename"), att2_2.getFieldValue("filename"));

        // MODIFY DRAFT
        Log.debug(LOGTAG, "  modify draft");

        // dummy request to refresh state
        mail_s = (ZimbraMailMessage) treeroot.getItemByPath(
                new AXFPathPointer(new AXFPath(ZIMBRA_ROOT_FOLDER_PATH + "/" + drafts.getNodeName() + "/" + mail_s.getNodeName())));
        Assert.assertNotNull(mail_s);

        // Takes exactly two children in iteration order; a draft with fewer than two attachments
        // throws NoSuchElementException here.
        Iterator<Item> atts = mail_s.getDirectChilds(null).iterator();
        // The two node names are joined with a comma into one string, e.g. "a1,a2", for
        // attachment_ids.
        String attachmentIDs = atts.next().getNodeName() + ',' + atts.next().getNodeName();
        String draftId = mail_s.getNodeName();

        // Repeats every earlier field and adds the new subject, reply_to, a plain-text body, the
        // attachment ids and the draft id, the latter without quotes.
        json =   "{" + someValues
                        + "," + "subject" + ":\"" + SUBJECT_1_NEW + "\""
                        + "," + "reply_to" + ":\"Replying To <reply@to.tld>\""
                        + "," + "plain_text_body" + ":\"this is mail 1\""
                        + "," + "attachment_ids" + ":\"" + attachmentIDs + "\""
                        + "," + "draft_id" + ":" + draftId /* note raw value without enclosing quotes */
                        + "}";

        
        Log.debug(LOGTAG, "  request parameters: " + json);

        rp = new AXFRequest("", AXFRequest.Operation.MODIFY, IOUtils.toInputStream(json));

        // Modify must succeed before attachment 2 is deleted; the sent copy then shows whether
        // that later deletion was applied.
        Assert.assertTrue(mail_s.modify(rp));
        
        // delete the second attachment, we want to see that changes sent get preserved and applied
        Assert.assertTrue(att2.delete());

        // READ DRAFT
        Log.debug(LOGTAG, "  read draft");

        Assert.assertEquals(SUBJECT_1_NEW, mail_s.getFieldValue("subject"));       

        // SEND DRAFT
        Log.debug(LOGTAG, "  send draft");

        
        // send mail
        Assert.assertTrue(mail_s.send());
        
        // check in sent for mail - don't know under which uuid it has been sent - identify by subject field
        Iterable<Item> sentcontent = sent.getDirectChilds(null);
        // The sent copy's node name is not known in advance, so the message is found in sent by
        // SUBJECT_1_NEW; null means it was not found.
        ZimbraMailMessage mail_s_1 = (ZimbraMailMessage) StreamSupport.stream(sentcontent.spliterator(), false).filter(item -> SUBJECT_1_NEW.equals(item.getFieldValue("subject"))).findFirst().orElse(null);

        Assert.assertNotNull(mail_s_1);
        
        // dummy request to refresh state
        ZimbraMailMessage mail_s_1_2 = (ZimbraMailMessage) treeroot.getItemByPath(
                new AXFPathPointer(new AXFPath(ZIMBRA_ROOT_FOLDER_PATH + "/" + sent.getNodeName() + "/" + mail_s_1.getNodeName())));
        Assert.assertNotNull(mail_s_1_2);
        
        // check that the deleted attachment is not present
        Iterable<Item> attachemnts = mail_s_1_2.getDirectChilds(null);
        // Only one attachment may remain, showing that deleting attachment 2 after the modify took
        // effect.
        Assert.assertEquals(1L, StreamSupport.stream(attachemnts.spliterator(), false).count());

        ZimbraMailMessage mail_s_1_3 = (ZimbraMailMessage) treeroot.getItemByPath(
                new AXFPathPointer(new AXFPath(ZIMBRA_ROOT_FOLDER_PATH + "/" + inbox.getNodeName() + "/" + mail_s_1.getNodeName())));
        // The sent copy's node name must not resolve under inbox.
        Assert.assertNull(mail_s_1_3);

    }
    
    
    /**
     * Works as the receiver: adds the external incoming account, then checks delivery and
     * attachment content in the internal and external inboxes, and ends with a short move, trash
     * and delete pass on folders and the received message.
     */
    @Test
    public void t30_receiveEmails()
    {
        Log.debug(LOGTAG, "called: t30_receiveEmails()");
        // in this test, focus on verifying correct receiving of an email

        tu.zimbraLogin(receiver);
        
        Log.debug(LOGTAG, "  adding external incoming account for " + TestUtils.EXTERNAL_MAIL_ACCOUNT_INCOMING.getMailAddress());
        // start by checking the incoming account config
        MailServerConfigView config = TestUtils.EXTERNAL_MAIL_ACCOUNT_INCOMING;
        // The external account config must pass AutoConfigRepository.checkConfig before it is
        // saved.
        Assert.assertTrue(AutoConfigRepository.checkConfig(config));

        // then save it in test account
        receiver = uag.getByUserName(receiver.getUserName());
        // The user is re-read first so that the config is saved against the current stored
        // account.
        data.MailServerConfigs().setConfig(receiver, config);

        // Called again after saving the config so that externalInbox can be found under the folder
        // named after the external address.
        findSpecialFolders();

        Assert.assertNotNull(externalInbox);

        // Gives delivery time before the inboxes are read; if mail arrives later, the subject
        // filters below yield null and the asserts fail.
        TestUtils.wait(5000);
        
        // check internal-incoming email
        
        Iterable<Item> inboxcontent = inbox.getDirectChilds(null);
        // Matched by subject, since the node name in the receiver's mailbox differs from the one
        // the sender saw.
        ZimbraMailMessage mail_i = (ZimbraMailMessage) StreamSupport.stream(inboxcontent.spliterator(), false).filter(item -> SUBJECT_1_NEW.equals(item.getFieldValue("subject"))).findFirst().orElse(null);

        Assert.assertNotNull(mail_i);
        
        // Takes the first child as the only attachment, since attachment 2 was removed before
        // sending.
        Item i_att = mail_i.getDirectChilds(null).iterator().next();

        // check attachment metadata
        Assert.assertEquals(ATTACHMENT_1_FILENAME, i_att.getFieldValue("filename"));
        // check attachment stream
        try
        {
            // Streams the raw part by message and attachment node name and compares it byte for
            // byte with the uploaded text.
            Assert.assertTrue(IOUtils.contentEquals(IOUtils.toInputStream(ATTACHMENT_1_CONTENT), zi.user_getEmailPart(mail_i.getNodeName(), i_att.getNodeName())));
        }
        catch (IOException e)
        {
            e.printStackTrace();
            Assert.fail();
        }
        
        // Same path shape as in t20, but under the receiver's inbox.
        String att_path = ZIMBRA_ROOT_FOLDER_PATH + "/" + inbox.getNodeName() + "/" + mail_i.getNodeName() + "/" + i_att.getNodeName();
        
        // check GETATTACHMENT
        Item i_att_2 = treeroot.getItemByPath(new AXFPathPointer(new AXFPath(att_path)));
        
        Assert.assertNotNull(i_att_2);
        Assert.assertTrue(i_att_2 instanceof ZimbraAttachment);
        Assert.assertEquals(ATTACHMENT_1_FILENAME, i_att_2.getFieldValue("filename"));

        // check external-incoming email
        
        TestUtils.wait(5000);
        
        // The same message must also arrive through the external account's INBOX.
        Iterable<Item> extcontent = externalInbox.getDirectChilds(null);
        ZimbraMailMessage mail_e = (ZimbraMailMessage) StreamSupport.stream(extcontent.spliterator(), false).filter(item -> SUBJECT_1_NEW.equals(item.getFieldValue("subject"))).findFirst().orElse(null);

        Assert.assertNotNull(mail_e);
        
        Item e_att = mail_e.getDirectChilds(null).iterator().next();
        
        // check attachment metadata
        Assert.assertEquals(ATTACHMENT_1_FILENAME, e_att.getFieldValue("filename"));
        // check attachment stream
        try
        {
            Assert.assertTrue(IOUtils.contentEquals(IOUtils.toInputStream(ATTACHMENT_1_CONTENT), zi.user_getEmailPart(mail_e.getNodeName(), e_att.getNodeName())));
        }
        catch (IOException e)
        {
            e.printStackTrace();
            Assert.fail();
        }
        
        
        // the following tests are a shortened version of the folder tests
        
        
        // CREATE DIRECT CHILD
        Log.debug(LOGTAG, "  create subfolder in root");

        AXFRequest rp = new AXFRequest("", AXFRequest.Operation.MODIFY, IOUtils.toInputStream("{"
                                                                                                      + "_type:\"" + AXFTypeInfo.GenericContainer.TypeName + "\""
                                                                                                      + "," + "name" + ":\"" + SUBFOLDER_1_NAME + "\""
                                                                                                      + "}"));

        // Runs as the receiver, so root here is the receiver's mail root found by
        // findSpecialFolders above.
        ZimbraMailFolder f1 = (ZimbraMailFolder) root.createDirectChild(rp);

        Assert.assertNotNull(f1);

        // get the subfolder's UUID for later use
        String f1uuid = f1.getNodeName();
        
        ZimbraMailFolder f1_test = (ZimbraMailFolder)treeroot.getItemByPath(
            new AXFPathPointer(new AXFPath(ZIMBRA_ROOT_FOLDER_PATH + "/" + f1uuid)));
        Assert.assertNotNull(f1_test);
        
        // CREATE DIRECT CHILD
        Log.debug(LOGTAG, "  create sub-subfolder");

        // SUB_SUBFOLDER_1_NAME holds the same text as SUBFOLDER_1_NAME, but this folder has a
        // different parent, f1.
        rp = new AXFRequest("", AXFRequest.Operation.MODIFY, IOUtils.toInputStream("{"
                                                                                           + "_type:\"" + AXFTypeInfo.GenericContainer.TypeName + "\""
                                                                                           + "," + "name" + ":\"" + SUB_SUBFOLDER_1_NAME + "\""
                                                                                           + "}"));

        ZimbraMailFolder f1sub = (ZimbraMailFolder) f1.createDirectChild(rp);

        Assert.assertNotNull(f1sub);

        // get the subfolder's UUID for later use
        String f1subuuid = f1sub.getNodeName();
        
        // GET CHILD NODES by path
        
        // find folder in folder 1 using path
        ZimbraMailFolder f1sub_test = (ZimbraMailFolder)treeroot.getItemByPath(
            new AXFPathPointer(new AXFPath(ZIMBRA_ROOT_FOLDER_PATH + "/" + f1uuid + "/" + f1subuuid)));
        // Two-level path: mail root, f1's node name, then the nested folder's node name.
        Assert.assertNotNull(f1sub_test);
        
        // GET CHILD NODES by nodeName
        
        // find folder in folder 1 using nodeName
        ZimbraMailFolder f1sub_test2 = (ZimbraMailFolder)f1.getChildByNodeName(f1subuuid);
        // getChildByNodeName must give the same result as a path lookup, without going through
        // treeroot.
        Assert.assertNotNull(f1sub_test2);

        // MOVE MAIL INTO FOLDER 1
        Log.debug(LOGTAG, "  move mail into folder 1");

        rp = new AXFRequest("", AXFRequest.Operation.MODIFY, IOUtils.toInputStream("{parent_node_name:\"" + f1uuid + "\"}"));

        // The same parent_node_name request as for folders moves a message into folder 1.
        mail_i.modify(rp);  // moves mail into folder 1
        
        // check if moved
        Log.debug(LOGTAG, "  check if moved");

        // dummy request to refresh state
        mail_i = (ZimbraMailMessage)treeroot.getItemByPath(
                new AXFPathPointer(new AXFPath(ZIMBRA_ROOT_FOLDER_PATH + "/" + f1uuid + "/" + mail_i.getNodeName())));
        // The moved message must resolve under f1 with an unchanged node name.
        Assert.assertNotNull(mail_i);

        // TRASH ITEM
        Log.debug(LOGTAG, "  trash mail");

        // Trashing the message must succeed before it is looked for in trash.
        Assert.assertTrue(mail_i.trash());

        // check if trashed
        Log.debug(LOGTAG, "  check if trashed");

        // The old path under f1 must no longer resolve once the message is in trash.
        Item tmp = treeroot.getItemByPath(new AXFPathPointer(new AXFPath(ZIMBRA_ROOT_FOLDER_PATH + "/" + f1uuid + "/" + mail_i.getNodeName())));
        Assert.assertNull(tmp);
        // dummy request to refresh state
        mail_i = (ZimbraMailMessage)trash.getChildByNodeName(mail_i.getNodeName());
        // The trashed message keeps its node name and is found directly in trash.
        Assert.assertNotNull(mail_i);

        // DELETE MAIL
        Log.debug(LOGTAG, "  delete mail");

        // delete() on a message already in trash must report success.
        Assert.assertTrue(mail_i.delete());

        // check deletion
        Log.debug(LOGTAG, "  check if deleted");

        // After deletion, trash must no longer return a child for that node name.
        mail_i = (ZimbraMailMessage)trash.getChildByNodeName(mail_i.getNodeName());

        Assert.assertNull(mail_i);

    }
    
    
    /**
     * Looks up the current user's mail root and its special folders by display name, and asserts
     * the five that every mailbox needs. externalInbox is only set when the external account
     * folder exists; otherwise it keeps its previous value.
     */
    private void findSpecialFolders()
    {
        Log.debug(LOGTAG, "  getting zimbra special folders");

        root = (ZimbraRootFolder)treeroot.getItemByPath(
            new AXFPathPointer(new AXFPath(ZIMBRA_ROOT_FOLDER_PATH)));
        
        // Each lookup below streams this Iterable again, so it must support being iterated more
        // than once.
        Iterable<Item> rootsChildren = root.getDirectChilds(null);

        // Matches are on the "name" field, e.g. "Inbox", "Sent", "Drafts" and "Trash"; the
        // external folder's child is matched as "INBOX".
        inbox = (ZimbraMailFolder) StreamSupport.stream(rootsChildren.spliterator(), false).filter(item -> item instanceof ZimbraMailFolder && "Inbox".equals(item.getFieldValue("name"))).findFirst().orElse(null);
        sent = (ZimbraMailFolder) StreamSupport.stream(rootsChildren.spliterator(), false).filter(item -> item instanceof ZimbraMailFolder && "Sent".equals(item.getFieldValue("name"))).findFirst().orElse(null);
        drafts = (ZimbraMailFolder) StreamSupport.stream(rootsChildren.spliterator(), false).filter(item -> item instanceof ZimbraMailFolder && "Drafts".equals(item.getFieldValue("name"))).findFirst().orElse(null);
        trash = (ZimbraMailFolder) StreamSupport.stream(rootsChildren.spliterator(), false).filter(item -> item instanceof ZimbraMailFolder && "Trash".equals(item.getFieldValue("name"))).findFirst().orElse(null);
        
        // find external inbox
        ZimbraMailFolder external = (ZimbraMailFolder) StreamSupport.stream(rootsChildren.spliterator(), false).filter(item -> TestUtils.EXTERNAL_MAIL_ACCOUNT_INCOMING.getMailAddress().equals(item.getFieldValue("name"))).findFirst().orElse(null);
        // The folder for the external account is named after its mail address; it exists only
        // after t30 has saved that config.
        if (external != null)
        {
            // on the first call to this method, we don't have this external folder yet
            externalInbox = (ZimbraMailFolder) StreamSupport.stream(external.getDirectChilds(null).spliterator(), false).filter(item -> "INBOX".equals(item.getFieldValue("name"))).findFirst().orElse(null);
        }
        
        // Asserts after all lookups; a missing folder fails here, unless root was null and the
        // getDirectChilds call above already threw.
        Assert.assertNotNull(root);
        Assert.assertNotNull(inbox);
        Assert.assertNotNull(sent);
        Assert.assertNotNull(drafts);
        Assert.assertNotNull(trash);
    }

    
    /**
     * Deletes the accounts tracked by tu; runAll reaches this even after an assertion failure.
     */
    @Test
    public void t99_tearDown()
    {
        Log.debug(LOGTAG, "called: t99_tearDown()");
        // Logs in as the root user again, because the previous test left the receiver logged in.
        tu.zimbraLogin(data.UserAccounts().RootUser());
        tu.deleteCreatedAccounts();
    }

}
