// Stand-in for the Zimbra server: the SOAP user and admin ports (as reached by the stand-in client classes in
// biz.evvimex.zimbraconnector), the upload servlet and the download of message parts. It keeps domains, accounts and
// their mailboxes in memory and does the work of each call the middleware makes. Not part of the product.
package stubs.zimbra;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.Message.RecipientType;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.UIDFolder;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.mail.pop3.POP3Folder;
import com.sun.net.httpserver.HttpHandler;

import biz.evvimex.zimbraconnector.zimbra.AccountBy;
import biz.evvimex.zimbraconnector.zimbra.AccountSelector;
import biz.evvimex.zimbraconnector.zimbra.ContactAttr;
import biz.evvimex.zimbraconnector.zimbra.HeaderContext;
import biz.evvimex.zimbraconnector.zimbra.Id;
import biz.evvimex.zimbraconnector.zimbra.SimpleSearchHit;
import biz.evvimex.zimbraconnector.zimbraAccount.AuthRequest;
import biz.evvimex.zimbraconnector.zimbraAccount.AuthResponse;
import biz.evvimex.zimbraconnector.zimbraAccount.EndSessionRequest;
import biz.evvimex.zimbraconnector.zimbraAccount.EndSessionResponse;
import biz.evvimex.zimbraconnector.zimbraAccount.GetIdentitiesRequest;
import biz.evvimex.zimbraconnector.zimbraAccount.GetIdentitiesResponse;
import biz.evvimex.zimbraconnector.zimbraAccount.Identity;
import biz.evvimex.zimbraconnector.zimbraAdmin.*;
import biz.evvimex.zimbraconnector.zimbraMail.*;
import stubs.zimbra.Items.Account;
import stubs.zimbra.Items.AppointmentItem;
import stubs.zimbra.Items.ContactItem;
import stubs.zimbra.Items.DistributionList;
import stubs.zimbra.Items.Domain;
import stubs.zimbra.Items.FolderItem;
import stubs.zimbra.Items.Invite;
import stubs.zimbra.Items.Item;
import stubs.zimbra.Items.MessageItem;
import stubs.zimbra.Items.Part;
import stubs.zimbra.Items.TagItem;

/**
 * Zimbra stand-in. Contexts: "/service/" (SOAP at /service/soap/&lt;op&gt; and /service/admin/soap/&lt;op&gt;, upload at
 * /service/upload) and "/home/" (download: ?id=&lt;item&gt;&amp;part=&lt;part&gt;). A SOAP request body is the Java
 * serialization of Object[]{request, headerContext}; the reply is the serialized response or exception.
 * The admin account comes from the system properties zimbra.adminUserName / zimbra.adminPassword; distribution lists
 * can be given as -Dzimbra.distributionLists=list@domain=member@domain,member2@domain;list2@domain=...
 */
public class ZimbraStandIn implements HttpHandler {

	private static final String ROOT = "1", INBOX = "2", TRASH = "3", JUNK = "4", SENT = "5", DRAFTS = "6", CONTACTS = "7", CALENDAR = "10";
	private static final long DAY = 24L * 3600L * 1000L;
	private static final Pattern TERM = Pattern.compile("(?:([a-zA-Z-]+):)?(?:\"([^\"]*)\"|\\(([^)]*)\\)|\\{([^}]*)\\}|(\\S+))");

	private final Map<String, Method> operations = new HashMap<>();
	private final Map<String, Account> accounts = new LinkedHashMap<>();
	private final Map<String, Domain> domains = new LinkedHashMap<>();
	private final Map<String, DistributionList> lists = new LinkedHashMap<>();
	private final Map<String, Account> tokens = new HashMap<>();
	private final Set<String> adminTokens = new HashSet<>();
	private final Map<String, Part> uploads = new HashMap<>();
	private String currentToken;

	public ZimbraStandIn() {
		for (Method method : getClass().getDeclaredMethods()) {
			if (method.getName().startsWith("admin_") || method.getName().startsWith("user_")) {
				method.setAccessible(true);
				operations.put(method.getName(), method);
			}
		}
		final String adminName = System.getProperty("zimbra.adminUserName", "admin@vnc.local");
		newDomain(adminName.substring(adminName.indexOf('@') + 1));
		newAccount(adminName, System.getProperty("zimbra.adminPassword", "adminpass"), new ArrayList<Attr>()).set("zimbraIsAdminAccount", "TRUE");
		for (String list : System.getProperty("zimbra.distributionLists", "").split(";")) {
			if (list.contains("=")) {
				final DistributionList dl = new DistributionList();
				dl.id = UUID.randomUUID().toString();
				dl.name = list.substring(0, list.indexOf('=')).trim();
				for (String member : list.substring(list.indexOf('=') + 1).split(",")) dl.members.add(member.trim());
				lists.put(dl.id, dl);
			}
		}
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			final String path = exchange.getRequestURI().getPath();
			if (path.startsWith("/service/upload")) {
				upload(exchange);
			} else if (path.startsWith("/home/")) {
				download(exchange);
			} else if (path.startsWith("/service/soap/") || path.startsWith("/service/admin/soap/")) {
				soap(exchange, path.startsWith("/service/admin/"), path.substring(path.lastIndexOf('/') + 1));
			} else {
				reply(exchange, 404, "text/plain", ("no such service: " + path).getBytes(StandardCharsets.UTF_8));
			}
		} finally {
			exchange.close();
		}
	}

	// ********** transport

	private void soap(HttpExchange exchange, boolean admin, String op) throws IOException {
		byte[] out;
		try {
			// Requests arrive as a Java-serialized Object[] holding the request object and the
			// header context. Zimbra's SOAP port instead reads a SOAP XML or JSON envelope.
			final Object[] args = (Object[]) new ObjectInputStream(exchange.getRequestBody()).readObject();
			synchronized (this) {
				out = serialize(call(admin, op, args[0], (HeaderContext) args[1]));
			}
		} catch (Throwable t) {
			// A failure goes back as a serialized RuntimeException whose message begins with the
			// Zimbra error code, still with HTTP status 200. Zimbra itself answers with a SOAP
			// fault that carries the code in its detail, with HTTP status 500.
			out = serialize(t instanceof RuntimeException ? t : new RuntimeException(t.toString()));
		}
		reply(exchange, 200, "application/x-java-serialized-object", out);
	}

	private Object call(boolean admin, String op, Object request, HeaderContext hc) throws Throwable {
		final Method method = operations.get((admin ? "admin_" : "user_") + op);
		if (method == null) throw new RuntimeException("service.UNKNOWN_DOCUMENT: " + op);
		currentToken = hc == null ? null : hc.getAuthToken();
		Account account = null;
		if (!"authRequest".equals(op)) {
			account = tokens.get(currentToken);
			if (account == null) throw new RuntimeException("service.AUTH_REQUIRED: no valid authtoken present");
			if (admin && !adminTokens.contains(currentToken)) throw new RuntimeException("service.PERM_DENIED: admin auth token required");
		}
		try {
			return method.invoke(this, request, account);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	/** POST /service/upload?fmt=raw,extended (multipart form) → 200,'null',[{"aid":…,"ct":…,"filename":…,"s":…}] */
	private void upload(HttpExchange exchange) throws IOException {
		final byte[] body = read(exchange.getRequestBody());
		String result = "401,'null'";
		synchronized (this) {
			final String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			if (tokens.containsKey(cookieToken(exchange)) && contentType != null && contentType.contains("boundary=")) {
				final String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
				final List<Map<String, Object>> uploaded = new ArrayList<>();
				for (String section : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
					final int end = section.indexOf("\r\n\r\n");
					final Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(end < 0 ? "" : section.substring(0, end));
					if (!filename.find()) continue;
					final Matcher ct = Pattern.compile("(?i)content-type:\\s*([^\\r\\n;]+)").matcher(section.substring(0, end));
					final Part part = new Part();
					part.cd = "attachment";
					part.filename = filename.group(1);
					part.ct = ct.find() ? ct.group(1).trim() : "application/octet-stream";
					if ("application/octet-stream".equals(part.ct) && URLConnection.guessContentTypeFromName(part.filename) != null) {
						part.ct = URLConnection.guessContentTypeFromName(part.filename);
					}
					part.data = section.substring(end + 4, Math.max(end + 4, section.length() - 2)).getBytes(StandardCharsets.ISO_8859_1);
					final String aid = UUID.randomUUID() + ":" + UUID.randomUUID();
					uploads.put(aid, part);
					final Map<String, Object> info = new LinkedHashMap<>();
					info.put("aid", aid);
					info.put("ct", part.ct);
					info.put("filename", part.filename);
					info.put("s", part.data.length);
					uploaded.add(info);
				}
				result = "200,'null'," + new Gson().toJson(uploaded);
			}
		}
		reply(exchange, 200, "text/plain", result.getBytes(StandardCharsets.UTF_8));
	}

	/** GET /home/~/?id=…&part=… (also with auth=co): the bytes of one part of a message, appointment or contact. */
	private void download(HttpExchange exchange) throws IOException {
		final Map<String, String> query = new HashMap<>();
		if (exchange.getRequestURI().getRawQuery() != null) {
			for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
				if (pair.indexOf('=') > 0) query.put(pair.substring(0, pair.indexOf('=')), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
			}
		}
		Part part = null;
		synchronized (this) {
			final Account account = tokens.get(cookieToken(exchange));
			if (account == null) {
				reply(exchange, 401, "text/plain", "must authenticate".getBytes(StandardCharsets.UTF_8));
				return;
			}
			try {
				part = part(account, query.get("id"), query.get("part"));
			} catch (RuntimeException e) {
				part = null;
			}
		}
		if (part == null) {
			reply(exchange, 404, "text/plain", "no such item or part".getBytes(StandardCharsets.UTF_8));
		} else {
			reply(exchange, 200, part.ct, part.data != null ? part.data : (part.content == null ? "" : part.content).getBytes(StandardCharsets.UTF_8));
		}
	}

	// ********** admin port

	private Object admin_authRequest(biz.evvimex.zimbraconnector.zimbraAdmin.AuthRequest request, Account none) {
		final Account account = findAccount(request.getName());
		if (account == null || !checkPassword(account, request.getPassword()) || !"TRUE".equalsIgnoreCase(account.attr("zimbraIsAdminAccount"))) {
			throw new RuntimeException("account.AUTH_FAILED: authentication failed for [" + request.getName() + "]");
		}
		final biz.evvimex.zimbraconnector.zimbraAdmin.AuthResponse response = new biz.evvimex.zimbraconnector.zimbraAdmin.AuthResponse();
		response.setAuthToken(newToken(account));
		adminTokens.add(response.getAuthToken());
		return response;
	}

	private Object admin_createAccountRequest(CreateAccountRequest request, Account admin) {
		final CreateAccountResponse response = new CreateAccountResponse();
		response.setAccount(accountInfo(newAccount(request.getName(), request.getPassword(), request.getA())));
		return response;
	}

	private Object admin_grantRightRequest(GrantRightRequest request, Account admin) {
		// In this stub the grant only checks that the target account exists; it records no right,
		// so later calls behave the same whether or not a right was granted. Zimbra stores the
		// grant in the target's ACL.
		if (findAccount(request.getTarget().getValue()) == null) throw new RuntimeException("account.NO_SUCH_ACCOUNT: " + request.getTarget().getValue());
		return new GrantRightResponse();
	}

	private Object admin_modifyAccountRequest(ModifyAccountRequest request, Account admin) {
		setAttrs(accountById(request.getId()), request.getA());
		return new ModifyAccountResponse();
	}

	private Object admin_deleteAccountRequest(DeleteAccountRequest request, Account admin) {
		final Account account = accountById(request.getId());
		accounts.remove(account.id);
		tokens.values().removeIf(a -> a == account);
		return new DeleteAccountResponse();
	}

	private Object admin_getAccountRequest(GetAccountRequest request, Account admin) {
		final AccountSelector selector = request.getAccount();
		final Account account = selector.getBy() == AccountBy.ID ? accountById(selector.getValue()) : findAccount(selector.getValue());
		final GetAccountResponse response = new GetAccountResponse();
		// When looked up by name, an unknown account gives a response with no account in this
		// stub. Zimbra's admin GetAccountRequest fails with account.NO_SUCH_ACCOUNT instead.
		response.setAccount(account == null ? null : accountInfo(account));
		return response;
	}

	private Object admin_getAllAccountsRequest(GetAllAccountsRequest request, Account admin) {
		final GetAllAccountsResponse response = new GetAllAccountsResponse();
		for (Account account : accounts.values()) response.getAccount().add(accountInfo(account));
		return response;
	}

	private Object admin_setPasswordRequest(SetPasswordRequest request, Account admin) {
		accountById(request.getId()).password = request.getNewPassword();
		return new SetPasswordResponse();
	}

	private Object admin_getDomainRequest(GetDomainRequest request, Account admin) {
		final GetDomainResponse response = new GetDomainResponse();
		final Domain domain = findDomain(request.getDomain().getValue());
		// An unknown domain gives an empty response here. Zimbra fails with
		// account.NO_SUCH_DOMAIN.
		if (domain != null) response.setDomain(domainInfo(domain));
		return response;
	}

	private Object admin_createDomainRequest(CreateDomainRequest request, Account admin) {
		final CreateDomainResponse response = new CreateDomainResponse();
		response.setDomain(domainInfo(newDomain(request.getName())));
		return response;
	}

	private Object admin_deleteDomainRequest(DeleteDomainRequest request, Account admin) {
		final Domain domain = domains.get(request.getId());
		if (domain == null) throw new RuntimeException("account.NO_SUCH_DOMAIN: " + request.getId());
		for (Account account : accounts.values()) {
			if (account.name.endsWith("@" + domain.name)) throw new RuntimeException("account.DOMAIN_NOT_EMPTY: " + domain.name);
		}
		domains.remove(domain.id);
		return new DeleteDomainResponse();
	}

	private Object admin_getAllDistributionListsRequest(GetAllDistributionListsRequest request, Account admin) {
		final GetAllDistributionListsResponse response = new GetAllDistributionListsResponse();
		for (DistributionList dl : lists.values()) {
			final DistributionListInfo info = new DistributionListInfo();
			info.setId(dl.id);
			info.setName(dl.name);
			response.getDl().add(info);
		}
		return response;
	}

	private Object admin_getDistributionListRequest(GetDistributionListRequest request, Account admin) {
		final DistributionList dl = lists.get(request.getDl().getValue());
		if (dl == null) throw new RuntimeException("account.NO_SUCH_DISTRIBUTION_LIST: " + request.getDl().getValue());
		final DistributionListInfo info = new DistributionListInfo();
		info.setId(dl.id);
		info.setName(dl.name);
		final int from = request.getOffset() == null ? 0 : Math.min(request.getOffset(), dl.members.size());
		final int to = request.getLimit() == null || request.getLimit() <= 0 ? dl.members.size() : Math.min(dl.members.size(), from + request.getLimit());
		info.getDlm().addAll(dl.members.subList(from, to));
		final GetDistributionListResponse response = new GetDistributionListResponse();
		response.setDl(info);
		return response;
	}

	// ********** user port: account

	private Object user_authRequest(AuthRequest request, Account none) {
		final AccountSelector selector = request.getAccount();
		final Account account = selector.getBy() == AccountBy.ID ? accounts.get(selector.getValue()) : findAccount(selector.getValue());
		final AuthResponse response = new AuthResponse();
		if (request.getAuthToken() != null) {
			if (account == null || tokens.get(request.getAuthToken().getValue()) != account) {
				throw new RuntimeException("account.AUTH_EXPIRED: auth credentials have expired");
			}
			response.setAuthToken(request.getAuthToken().getValue());
			return response;
		}
		if (account == null || !checkPassword(account, request.getPassword()) || !"active".equals(account.attr("zimbraAccountStatus"))) {
			throw new RuntimeException("account.AUTH_FAILED: authentication failed for [" + selector.getValue() + "]");
		}
		account.set("zimbraLastLogonTimestamp", timestamp());
		response.setAuthToken(newToken(account));
		return response;
	}

	private Object user_endSessionRequest(EndSessionRequest request, Account account) {
		tokens.remove(currentToken);
		adminTokens.remove(currentToken);
		return new EndSessionResponse();
	}

	private Object user_getIdentitiesRequest(GetIdentitiesRequest request, Account account) {
		final Identity identity = new Identity();
		identity.setName("DEFAULT");
		identity.setId(account.id);
		final GetIdentitiesResponse response = new GetIdentitiesResponse();
		response.getIdentity().add(identity);
		return response;
	}

	// ********** user port: folders, tags and item actions

	private Object user_getFolderRequest(GetFolderRequest request, Account account) {
		final GetFolderSpec spec = request.getFolder();
		FolderItem folder = folder(account, ROOT);
		if (spec != null && spec.getL() != null) {
			folder = folder(account, spec.getL());
		} else if (spec != null && spec.getUuid() != null) {
			folder = null;
			for (Item item : account.items.values()) {
				if (item instanceof FolderItem && spec.getUuid().equals(((FolderItem) item).uuid)) folder = (FolderItem) item;
			}
			if (folder == null) throw new RuntimeException("mail.NO_SUCH_FOLDER: " + spec.getUuid());
		} else if (spec != null && spec.getPath() != null) {
			for (String name : spec.getPath().split("/")) {
				FolderItem next = null;
				for (FolderItem child : children(account, folder.id)) {
					if (child.name.equalsIgnoreCase(name)) next = child;
				}
				if (next == null && !name.isEmpty()) throw new RuntimeException("mail.NO_SUCH_FOLDER: " + spec.getPath());
				folder = next == null ? folder : next;
			}
		}
		final GetFolderResponse response = new GetFolderResponse();
		response.setFolder(folderInfo(account, folder, request.getDepth() == null ? -1 : request.getDepth(), request.getView()));
		return response;
	}

	private Object user_createFolderRequest(CreateFolderRequest request, Account account) {
		final NewFolderSpec spec = request.getFolder();
		final FolderItem parent = folder(account, spec.getL() == null ? ROOT : spec.getL());
		checkName(account, parent.id, spec.getName());
		final CreateFolderResponse response = new CreateFolderResponse();
		response.setFolder(folderInfo(account, addFolder(account, account.newId(), parent.id, spec.getName(), spec.getView()), 0, null));
		return response;
	}

	private Object user_folderActionRequest(FolderActionRequest request, Account account) {
		action(account, request.getAction());
		return new FolderActionResponse();
	}

	private Object user_itemActionRequest(ItemActionRequest request, Account account) {
		action(account, request.getAction());
		return new ItemActionResponse();
	}

	private Object user_createTagRequest(CreateTagRequest request, Account account) {
		final TagSpec spec = request.getTag();
		if (findTag(account, spec.getName()) != null) throw new RuntimeException("mail.ALREADY_EXISTS: tag already exists: " + spec.getName());
		final TagItem tag = new TagItem();
		tag.id = account.newId();
		tag.name = spec.getName();
		tag.color = spec.getColor();
		tag.rgb = spec.getRgb();
		account.items.put(tag.id, tag);
		final CreateTagResponse response = new CreateTagResponse();
		response.setTag(tagInfo(tag));
		return response;
	}

	private Object user_getTagRequest(GetTagRequest request, Account account) {
		final GetTagResponse response = new GetTagResponse();
		for (Item item : account.items.values()) {
			if (item instanceof TagItem) response.getTag().add(tagInfo((TagItem) item));
		}
		return response;
	}

	private Object user_tagActionRequest(TagActionRequest request, Account account) {
		get(account, request.getAction().getId(), TagItem.class, "mail.NO_SUCH_TAG");
		action(account, request.getAction());
		return new TagActionResponse();
	}

	// ********** user port: contacts

	private Object user_getContactsRequest(GetContactsRequest request, Account account) {
		final GetContactsResponse response = new GetContactsResponse();
		if (!request.getCn().isEmpty()) {
			for (Id id : request.getCn()) response.getCn().add(contactInfo(get(account, id.getId(), ContactItem.class, "mail.NO_SUCH_CONTACT")));
			return response;
		}
		final String l = request.getL() == null ? null : folder(account, request.getL()).id;
		for (Item item : account.items.values()) {
			if (item instanceof ContactItem && (l == null || l.equals(item.l))) response.getCn().add(contactInfo((ContactItem) item));
		}
		return response;
	}

	private Object user_createContactRequest(CreateContactRequest request, Account account) {
		final ContactSpec spec = request.getCn();
		final ContactItem contact = new ContactItem();
		contact.l = folder(account, spec.getL() == null ? CONTACTS : spec.getL()).id;
		if (spec.getTn() != null) {
			for (String tn : spec.getTn().split(",")) contact.tags.add(tag(account, tn.trim()).name);
		}
		for (NewContactAttr attr : spec.getA()) {
			if (attr.getAid() != null) {
				contact.files.put(attr.getN(), upload(attr.getAid()));
			} else if (attr.getValue() != null && !attr.getValue().isEmpty()) {
				contact.attrs.put(attr.getN(), attr.getValue());
			}
		}
		contact.id = account.newId();
		account.items.put(contact.id, contact);
		final CreateContactResponse response = new CreateContactResponse();
		response.setCn(contactInfo(contact));
		return response;
	}

	private Object user_modifyContactRequest(ModifyContactRequest request, Account account) {
		final ContactItem contact = get(account, String.valueOf(request.getCn().getId()), ContactItem.class, "mail.NO_SUCH_CONTACT");
		for (ModifyContactAttr attr : request.getCn().getA()) {
			if (attr.getValue() == null || attr.getValue().isEmpty()) {
				contact.attrs.remove(attr.getN());
				contact.files.remove(attr.getN());
			} else {
				contact.attrs.put(attr.getN(), attr.getValue());
			}
		}
		final ModifyContactResponse response = new ModifyContactResponse();
		response.setCn(contactInfo(contact));
		return response;
	}

	private Object user_contactActionRequest(ContactActionRequest request, Account account) {
		action(account, request.getAction());
		return new ContactActionResponse();
	}

	// ********** user port: messages

	private Object user_getMsgRequest(GetMsgRequest request, Account account) {
		final MessageItem message = get(account, request.getM().getId(), MessageItem.class, "mail.NO_SUCH_MSG");
		final MsgWithGroupInfo info = new MsgWithGroupInfo();
		info.setId(message.id);
		info.setL(message.l);
		info.setSu(message.su);
		info.setTn(tagNames(message));
		for (String[] address : message.e) {
			final EmailInfo email = new EmailInfo();
			email.setT(address[0]);
			email.setA(address[1]);
			email.setP(address[2]);
			info.getE().add(email);
		}
		info.getMpOrShrOrDlSubs().add(render(tree(message.body, message.atts), new HashMap<String, Part>()));
		final GetMsgResponse response = new GetMsgResponse();
		response.setM(info);
		return response;
	}

	private Object user_saveDraftRequest(SaveDraftRequest request, Account account) {
		final SaveDraftMsg msg = request.getM();
		final MessageItem message = msg.getId() == null ? newMessage(account, DRAFTS) : get(account, msg.getId().toString(), MessageItem.class, "mail.NO_SUCH_MSG");
		compose(account, msg, message);
		message.f = flag(message.f, 'd', true);
		message.autoSendTime = msg.getAutoSendTime();
		account.items.put(message.id, message);
		final SaveDraftResponse response = new SaveDraftResponse();
		response.setM(messageInfo(message, new MessageInfo()));
		return response;
	}

	/** Files a copy in Sent and delivers one to the Inbox of each local recipient; m.did sends a saved draft. */
	private Object user_sendMsgRequest(SendMsgRequest request, Account account) {
		final MsgToSend msg = request.getM();
		MessageItem source = null;
		if (msg.getDid() != null) {
			source = get(account, msg.getDid(), MessageItem.class, "mail.NO_SUCH_MSG");
			if (Boolean.TRUE.equals(msg.isSfd())) account.items.remove(source.id);
		}
		if (source == null || msg.getSu() != null || msg.getMp() != null || !msg.getE().isEmpty()) source = compose(account, msg, new MessageItem());
		boolean from = false;
		for (String[] address : source.e) from |= "f".equals(address[0]);
		if (!from) source.e.add(0, new String[] { "f", account.name, null });
		deliver(account, source, SENT, "s");
		final Set<Account> recipients = new LinkedHashSet<>();
		for (String[] address : source.e) {
			// like a To: header, one address attribute may list several addresses separated by commas
			for (String name : address[1] == null ? new String[0] : address[1].split("\\s*,\\s*")) {
				final Account recipient = "t".equals(address[0]) || "c".equals(address[0]) || "b".equals(address[0]) ? findAccount(name) : null;
				if (recipient != null) recipients.add(recipient);
			}
		}
		// Only recipients that have an account in this stub receive a copy in their Inbox. Other
		// addresses are dropped without error, whereas Zimbra hands the message to its MTA for
		// outside delivery.
		for (Account recipient : recipients) deliver(recipient, source, INBOX, "u");
		return new SendMsgResponse();
	}

	private Object user_msgActionRequest(MsgActionRequest request, Account account) {
		action(account, request.getAction());
		return new MsgActionResponse();
	}

	private Object user_removeAttachmentsRequest(RemoveAttachmentsRequest request, Account account) {
		final MessageItem message = get(account, request.getM().getId(), MessageItem.class, "mail.NO_SUCH_MSG");
		final Map<String, Part> index = parts(account, message.id);
		final List<Part> removed = new ArrayList<>();
		for (String number : request.getM().getPart().split(",")) {
			final Part part = index.get(number.trim());
			if (part == null || !message.atts.contains(part)) throw new RuntimeException("mail.NO_SUCH_PART: " + message.id + ", part " + number);
			removed.add(part);
		}
		message.atts.removeAll(removed);
		return new RemoveAttachmentsResponse();
	}

	private Object user_searchRequest(SearchRequest request, Account account) {
		final SearchResponse response = new SearchResponse();
		if (request.getQuery() == null) {
			// Without a query this stub returns no hits. Zimbra instead runs the account's initial
			// mail search preference.
			return response; // warmup
		}
		final List<String[]> terms = new ArrayList<>();
		final Matcher matcher = TERM.matcher(request.getQuery());
		while (matcher.find()) {
			String value = matcher.group(2);
			for (int group = 3; value == null; group++) value = matcher.group(group);
			terms.add(new String[] { matcher.group(1) == null ? "" : matcher.group(1).toLowerCase(), value.trim() });
		}
		final boolean conversations = request.getTypes() == null || request.getTypes().isEmpty();
		final List<String> types = Arrays.asList((conversations ? "message" : request.getTypes()).split(","));
		final int limit = request.getLimit() == null || request.getLimit() <= 0 ? 10 : request.getLimit();
		// Hits come newest first by insertion order and always start at the first match. The
		// request's offset and sort order are not read, while Zimbra pages by offset and sorts as
		// requested.
		final List<Item> items = new ArrayList<>(account.items.values());
		Collections.reverse(items);
		for (Item item : items) {
			if (response.getHitOrCOrM().size() >= limit) break;
			if (!types.contains(type(item)) || !matches(account, item, terms)
					|| (item instanceof AppointmentItem && !overlaps(((AppointmentItem) item).inv, request.getCalExpandInstStart(), request.getCalExpandInstEnd()))) {
				continue;
			}
			if ("IDS".equalsIgnoreCase(request.getResultMode())) {
				final SimpleSearchHit hit = new SimpleSearchHit();
				hit.setId(conversations ? ((MessageItem) item).cid : item.id);
				response.getHitOrCOrM().add(hit);
			} else {
				response.getHitOrCOrM().add(hit(item, conversations));
			}
		}
		return response;
	}

	// ********** user port: appointments

	private Object user_createAppointmentRequest(CreateAppointmentRequest request, Account account) {
		final InviteComponent comp = request.getM().getInv().getComp();
		final AppointmentItem appt = new AppointmentItem();
		appt.l = folder(account, comp.getCiFolder() == null ? CALENDAR : comp.getCiFolder()).id;
		appt.uid = UUID.randomUUID().toString();
		final Invite invite = invite(account, request.getM(), null);
		appt.id = account.newId();
		setInvite(account, appt, invite);
		account.items.put(appt.id, appt);
		deliverInvites(account, appt);
		final CreateAppointmentResponse response = new CreateAppointmentResponse();
		response.setApptId(appt.id);
		response.setCalItemId(appt.id);
		response.setInvId(appt.id + "-" + invite.id);
		response.setMs(appt.ms);
		response.setRev(appt.rev);
		response.setEcho(echo(appt));
		return response;
	}

	private Object user_getAppointmentRequest(GetAppointmentRequest request, Account account) {
		final AppointmentItem appt = appointment(account, request.getId());
		final Invitation invitation = new Invitation();
		invitation.setId(appt.inv.id);
		invitation.setCompNum(0);
		invitation.setSeq(appt.inv.seq);
		invitation.setComp(appt.inv.comp);
		invitation.getMpOrShrOrDlSubs().add(render(tree(appt.inv.body, appt.inv.atts), new HashMap<String, Part>()));
		final CalendarItemInfo info = new CalendarItemInfo();
		info.setId(appt.id);
		info.setUid(appt.uid);
		info.setMs(appt.ms);
		info.setRev(appt.rev);
		info.setS(appt.inv.s);
		info.getInv().add(invitation);
		final GetAppointmentResponse response = new GetAppointmentResponse();
		response.setAppt(info);
		return response;
	}

	private Object user_modifyAppointmentRequest(ModifyAppointmentRequest request, Account account) {
		final AppointmentItem appt = appointment(account, request.getId());
		final InviteComponent comp = request.getM().getInv().getComp();
		if (comp.getCiFolder() != null) appt.l = folder(account, comp.getCiFolder()).id;
		setInvite(account, appt, invite(account, request.getM(), appt.inv));
		deliverInvites(account, appt);
		final ModifyAppointmentResponse response = new ModifyAppointmentResponse();
		response.setEcho(echo(appt));
		return response;
	}

	/** The organizer's cancel removes the appointment from the organizer's and the attendees' calendars. */
	private Object user_cancelAppointmentRequest(CancelAppointmentRequest request, Account account) {
		final AppointmentItem appt = appointment(account, request.getId());
		account.items.remove(appt.id);
		if (!Boolean.FALSE.equals(appt.inv.comp.isIsOrg())) {
			// The attendees' copies are removed directly, and only for attendees with an account
			// in this stub. Zimbra's organizer cancel sends a cancellation message to the
			// attendees instead.
			for (CalendarAttendee attendee : appt.inv.comp.getAt()) {
				final Account attendeeAccount = findAccount(attendee.getA());
				final AppointmentItem copy = attendeeAccount == null ? null : appointmentByUid(attendeeAccount, appt.uid);
				if (copy != null) attendeeAccount.items.remove(copy.id);
			}
		}
		return new CancelAppointmentResponse();
	}

	/** Sets the replying account's participation status in its copy and (updateOrganizer) in every other copy. */
	private Object user_sendInviteReplyRequest(SendInviteReplyRequest request, Account account) {
		final AppointmentItem appt = appointment(account, request.getId());
		final String verb = request.getVerb();
		final String ptst = "ACCEPT".equals(verb) ? "AC" : "DECLINE".equals(verb) ? "DE" : "TENTATIVE".equals(verb) ? "TE" : null;
		if (ptst == null) throw new RuntimeException("service.INVALID_REQUEST: unknown verb: " + verb);
		// The participation status is written straight into the other accounts' copies that share
		// the uid. Zimbra sends a reply message to the organizer instead.
		for (Account other : accounts.values()) {
			final AppointmentItem copy = appointmentByUid(other, appt.uid);
			if (copy == null || (copy != appt && Boolean.FALSE.equals(request.isUpdateOrganizer()))) continue;
			for (CalendarAttendee attendee : copy.inv.comp.getAt()) {
				if (account.name.equalsIgnoreCase(attendee.getA())) attendee.setPtst(ptst);
			}
		}
		return new SendInviteReplyResponse();
	}

	private Object user_getCalendarItemSummariesRequest(GetCalendarItemSummariesRequest request, Account account) {
		final String l = request.getL() == null ? null : folder(account, request.getL()).id;
		final GetCalendarItemSummariesResponse response = new GetCalendarItemSummariesResponse();
		for (Item item : account.items.values()) {
			if (!(item instanceof AppointmentItem) || (l != null && !l.equals(item.l)) || !overlaps(((AppointmentItem) item).inv, request.getS(), request.getE())) {
				continue;
			}
			final AppointmentItem appt = (AppointmentItem) item;
			final LegacyCalendaringData data = new LegacyCalendaringData();
			data.setId(appt.id);
			data.setL(appt.l);
			data.setName(appt.inv.comp.getName());
			data.setUid(appt.uid);
			data.setRev(appt.rev);
			data.setS(appt.inv.s);
			data.setOr(appt.inv.comp.getOr());
			data.setPtst("AC");
			for (CalendarAttendee attendee : appt.inv.comp.getAt()) {
				if (account.name.equalsIgnoreCase(attendee.getA())) data.setPtst(attendee.getPtst());
			}
			final LegacyInstanceDataInfo instance = new LegacyInstanceDataInfo();
			instance.setS(appt.inv.s);
			data.getInst().add(instance);
			response.getApptOrTask().add(data);
		}
		return response;
	}

	private Object user_getFreeBusyRequest(GetFreeBusyRequest request, Account account) {
		final GetFreeBusyResponse response = new GetFreeBusyResponse();
		for (String id : request.getId() == null ? new String[0] : request.getId().split(",")) {
			response.getUsr().add(freeBusy(id.trim(), accounts.get(id.trim()), request));
		}
		for (String name : request.getName() == null ? new String[0] : request.getName().split(",")) {
			response.getUsr().add(freeBusy(name.trim(), findAccount(name), request));
		}
		return response;
	}

	// ********** user port: data sources

	/** Logs in to the data source's server: success, or the error of the login. */
	private Object user_testDataSourceRequest(TestDataSourceRequest request, Account account) {
		final TestDataSourceResponse response = new TestDataSourceResponse();
		try (Store store = connect(request.getPop3() != null ? request.getPop3() : request.getImap())) {
			response.setSuccess(Boolean.TRUE);
		} catch (MessagingException e) {
			response.setSuccess(Boolean.FALSE);
			response.setError(e.toString());
		}
		return response;
	}

	private Object user_createDataSourceRequest(CreateDataSourceRequest request, Account account) {
		final MailDataSource source = request.getPop3() != null ? request.getPop3() : request.getImap();
		final FolderItem folder = folder(account, source.getL());
		folder.f = flag(folder.f, 'y', true);
		source.setId(UUID.randomUUID().toString());
		account.dataSources.put(source.getId(), source);
		final Id id = new Id();
		id.setId(source.getId());
		final CreateDataSourceResponse response = new CreateDataSourceResponse();
		if (request.getPop3() != null) {
			response.setPop3(id);
		} else {
			response.setImap(id);
		}
		return response;
	}

	private Object user_getDataSourcesRequest(GetDataSourcesRequest request, Account account) {
		final GetDataSourcesResponse response = new GetDataSourcesResponse();
		response.getImapOrPop3OrCaldav().addAll(account.dataSources.values());
		return response;
	}

	private Object user_modifyDataSourceRequest(ModifyDataSourceRequest request, Account account) {
		final MailDataSource source = request.getPop3() != null ? request.getPop3() : request.getImap();
		final MailDataSource old = dataSource(account, source.getId());
		source.setL(source.getL() == null ? old.getL() : source.getL());
		source.setName(source.getName() == null ? old.getName() : source.getName());
		account.dataSources.put(source.getId(), source);
		return new ModifyDataSourceResponse();
	}

	private Object user_deleteDataSourceRequest(DeleteDataSourceRequest request, Account account) {
		for (Object id : request.getImapOrPop3OrCaldav()) account.dataSources.remove(dataSource(account, ((ImapDataSourceNameOrId) id).getId()).getId());
		return new DeleteDataSourceResponse();
	}

	/**
	 * Copies the messages of the data source's inbox into its folder (POP3) or, as Zimbra mirrors the IMAP folders below
	 * the data source's folder, into its subfolder INBOX; messages imported before (by their IMAP or POP3 UID) are left out.
	 */
	private Object user_importDataRequest(ImportDataRequest request, Account account) {
		// The import runs to completion inside this call, and a failure ends the request with
		// service.FAILURE. Zimbra starts the import in the background, and its status is polled
		// separately.
		for (Object id : request.getImapOrPop3OrCaldav()) {
			final MailDataSource source = dataSource(account, ((ImapDataSourceNameOrId) id).getId());
			try (Store store = connect(source)) {
				// Only the server's INBOX is read, including for IMAP. Zimbra's IMAP data source
				// mirrors every folder of the remote account.
				final javax.mail.Folder inbox = store.getFolder("INBOX");
				inbox.open(javax.mail.Folder.READ_ONLY);
				final String l = source instanceof MailPop3DataSource ? source.getL() : subfolder(account, source.getL(), "INBOX");
				for (Message mail : inbox.getMessages()) {
					final MimeMessage mime = (MimeMessage) mail;
					final String uid = inbox instanceof UIDFolder ? ((UIDFolder) inbox).getUIDValidity() + ":" + ((UIDFolder) inbox).getUID(mail) : ((POP3Folder) inbox).getUID(mail);
					if (!account.imported.add(source.getId() + " " + uid)) continue;
					final MessageItem message = newMessage(account, l);
					message.mid = mime.getMessageID() == null ? message.mid : mime.getMessageID();
					message.su = mime.getSubject();
					message.f = mime.isSet(Flags.Flag.SEEN) ? "" : "u";
					addresses(message, "f", mime.getFrom());
					addresses(message, "t", mime.getRecipients(RecipientType.TO));
					addresses(message, "c", mime.getRecipients(RecipientType.CC));
					message.body = part(mime);
					if ("multipart/mixed".equals(message.body.ct) && !message.body.mp.isEmpty()) {
						message.atts = new ArrayList<>(message.body.mp.subList(1, message.body.mp.size()));
						message.body = message.body.mp.get(0);
					}
					account.items.put(message.id, message);
				}
				inbox.close(false);
			} catch (MessagingException | IOException e) {
				throw new RuntimeException("service.FAILURE: import from data source " + source.getId() + " failed: " + e);
			}
		}
		return new ImportDataResponse();
	}

	/** Connects and logs in to the IMAP or POP3 server of a data source with its connection type, user and password. */
	private static Store connect(MailDataSource source) throws MessagingException {
		final String protocol = (source instanceof MailPop3DataSource ? "pop3" : "imap") + (source.getConnectionType() == MdsConnectionType.SSL ? "s" : "");
		final Properties props = new Properties();
		if (source.getConnectionType() == MdsConnectionType.TLS) {
			props.put("mail." + protocol + ".starttls.enable", "true");
			props.put("mail." + protocol + ".starttls.required", "true");
		}
		final Store store = Session.getInstance(props).getStore(protocol);
		store.connect(source.getHost(), source.getPort(), source.getUsername(), source.getPassword());
		return store;
	}

	/** The id of the mail folder name below folder l, made if missing. */
	private static String subfolder(Account account, String l, String name) {
		for (FolderItem child : children(account, l)) {
			if (child.name.equalsIgnoreCase(name)) return child.id;
		}
		return addFolder(account, account.newId(), l, name, "message").id;
	}

	private static void addresses(MessageItem message, String t, Address[] addresses) {
		for (Address address : addresses == null ? new Address[0] : addresses) {
			message.e.add(new String[] { t, ((InternetAddress) address).getAddress(), ((InternetAddress) address).getPersonal() });
		}
	}

	/** A MIME part of a fetched message: text as content, a file as data, a multipart with its parts. */
	private static Part part(javax.mail.Part mail) throws MessagingException, IOException {
		final Part part = new Part();
		part.ct = new ContentType(mail.getContentType()).getBaseType().toLowerCase();
		part.cd = mail.getDisposition();
		part.filename = mail.getFileName();
		final Object content = mail.getContent();
		if (content instanceof Multipart) {
			for (int i = 0; i < ((Multipart) content).getCount(); i++) part.mp.add(part(((Multipart) content).getBodyPart(i)));
		} else if (content instanceof String && part.filename == null) {
			part.content = (String) content;
		} else {
			part.data = read(mail.getInputStream());
		}
		return part;
	}

	// ********** accounts and domains

	private Account newAccount(String name, String password, List<Attr> attrs) {
		final String lower = name.trim().toLowerCase();
		if (findAccount(lower) != null) throw new RuntimeException("account.ACCOUNT_EXISTS: email address already exists: " + name);
		if (lower.indexOf('@') < 1 || findDomain(lower.substring(lower.indexOf('@') + 1)) == null) {
			throw new RuntimeException("account.NO_SUCH_DOMAIN: no such domain: " + lower.substring(lower.indexOf('@') + 1));
		}
		final Account account = new Account();
		account.id = UUID.randomUUID().toString();
		account.name = lower;
		account.password = password;
		account.set("zimbraId", account.id);
		account.set("mail", lower);
		account.set("uid", lower.substring(0, lower.indexOf('@')));
		account.set("cn", lower.substring(0, lower.indexOf('@')));
		account.set("zimbraAccountStatus", "active");
		account.set("zimbraCreateTimestamp", timestamp());
		setAttrs(account, attrs);
		addFolder(account, ROOT, null, "USER_ROOT", null);
		addFolder(account, INBOX, ROOT, "Inbox", "message");
		addFolder(account, TRASH, ROOT, "Trash", null);
		addFolder(account, JUNK, ROOT, "Junk", "message");
		addFolder(account, SENT, ROOT, "Sent", "message");
		addFolder(account, DRAFTS, ROOT, "Drafts", "message");
		addFolder(account, CONTACTS, ROOT, "Contacts", "contact");
		addFolder(account, CALENDAR, ROOT, "Calendar", "appointment");
		addFolder(account, "13", ROOT, "Emailed Contacts", "contact");
		accounts.put(account.id, account);
		return account;
	}

	/** Each attribute name given replaces all values of that attribute; a name given without value clears it. */
	private static void setAttrs(Account account, List<Attr> attrs) {
		final Set<String> replaced = new HashSet<>();
		for (Attr attr : attrs) {
			if (replaced.add(attr.getN())) account.attrs.put(attr.getN(), new ArrayList<String>());
			if (attr.getValue() != null && !attr.getValue().isEmpty()) account.attrs.get(attr.getN()).add(attr.getValue());
		}
		for (String n : replaced) {
			if (account.attrs.get(n).isEmpty()) account.attrs.remove(n);
		}
	}

	private Account findAccount(String name) {
		for (Account account : accounts.values()) {
			if (name != null && account.name.equalsIgnoreCase(name.trim())) return account;
		}
		return null;
	}

	private Account accountById(String id) {
		final Account account = accounts.get(id);
		if (account == null) throw new RuntimeException("account.NO_SUCH_ACCOUNT: " + id);
		return account;
	}

	private static boolean checkPassword(Account account, String password) {
		return password != null && password.equals(account.password);
	}

	private String newToken(Account account) {
		final String token = "0_" + UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, account);
		return token;
	}

	private static AccountInfo accountInfo(Account account) {
		final AccountInfo info = new AccountInfo();
		info.setId(account.id);
		info.setName(account.name);
		for (Map.Entry<String, List<String>> entry : account.attrs.entrySet()) {
			for (String value : entry.getValue()) {
				final Attr attr = new Attr();
				attr.setN(entry.getKey());
				attr.setValue(value);
				info.getA().add(attr);
			}
		}
		return info;
	}

	private Domain newDomain(String name) {
		if (findDomain(name) != null) throw new RuntimeException("account.DOMAIN_EXISTS: domain already exists: " + name);
		final Domain domain = new Domain();
		domain.id = UUID.randomUUID().toString();
		domain.name = name.trim().toLowerCase();
		domains.put(domain.id, domain);
		return domain;
	}

	private Domain findDomain(String name) {
		for (Domain domain : domains.values()) {
			if (domain.name.equalsIgnoreCase(name)) return domain;
		}
		return null;
	}

	private static DomainInfo domainInfo(Domain domain) {
		final DomainInfo info = new DomainInfo();
		// The DomainInfo here carries only the id. Zimbra's also gives the domain's name and
		// attributes.
		info.setId(domain.id);
		return info;
	}

	// ********** mailbox items

	@SuppressWarnings("unchecked")
	private static <T extends Item> T get(Account account, String id, Class<T> type, String code) {
		final Item item = account.items.get(id);
		if (!type.isInstance(item)) throw new RuntimeException(code + ": " + id);
		return (T) item;
	}

	private static FolderItem folder(Account account, String id) {
		return get(account, id, FolderItem.class, "mail.NO_SUCH_FOLDER");
	}

	private static FolderItem addFolder(Account account, String id, String l, String name, String view) {
		final FolderItem folder = new FolderItem();
		folder.id = id;
		folder.uuid = UUID.randomUUID().toString();
		folder.l = l;
		folder.name = name;
		folder.view = view;
		account.items.put(id, folder);
		return folder;
	}

	private static List<FolderItem> children(Account account, String id) {
		final List<FolderItem> children = new ArrayList<>();
		for (Item item : account.items.values()) {
			if (item instanceof FolderItem && id.equals(item.l)) children.add((FolderItem) item);
		}
		return children;
	}

	private static void checkName(Account account, String parentId, String name) {
		for (FolderItem sibling : children(account, parentId)) {
			if (sibling.name.equalsIgnoreCase(name)) throw new RuntimeException("mail.ALREADY_EXISTS: object with that name already exists: " + name);
		}
	}

	/** Whether folder id (or an item's folder) is ancestor or the same as folder ancestorId. */
	private static boolean under(Account account, String id, String ancestorId) {
		for (Item folder = account.items.get(id); folder != null; folder = folder.l == null ? null : account.items.get(folder.l)) {
			if (folder.id.equals(ancestorId)) return true;
		}
		return false;
	}

	/** A folder with its sub folders down to depth (-1: all); a view keeps the folders of that view, their parents and Trash. */
	private static Folder folderInfo(Account account, FolderItem folder, int depth, String view) {
		final Folder info = new Folder();
		info.setId(folder.id);
		info.setUuid(folder.uuid);
		info.setName(folder.name);
		info.setL(folder.l);
		info.setView(folder.view);
		info.setF(folder.f.isEmpty() ? null : folder.f);
		String path = "";
		for (FolderItem f = folder; f.l != null; f = folder(account, f.l)) path = "/" + f.name + path;
		info.setAbsFolderPath(path.isEmpty() ? "/" : path);
		if (depth != 0) {
			for (FolderItem child : children(account, folder.id)) {
				if (view == null || hasView(account, child, view)) info.getFolderOrLinkOrSearch().add(folderInfo(account, child, depth - 1, view));
			}
		}
		return info;
	}

	private static boolean hasView(Account account, FolderItem folder, String view) {
		if (view.equals(folder.view) || TRASH.equals(folder.id)) return true;
		for (FolderItem child : children(account, folder.id)) {
			if (hasView(account, child, view)) return true;
		}
		return false;
	}

	/** Item actions: move (l), trash, spam, delete, read, !read, tag (tn), rename (name). */
	private void action(Account account, ActionSelector action) {
		for (String id : action.getId().split(",")) {
			final Item item = account.items.get(id.trim());
			if (item == null) throw new RuntimeException("mail.NO_SUCH_ITEM: " + id);
			switch (action.getOp()) {
				case "move":
					move(account, item, folder(account, action.getL()).id);
					break;
				case "trash":
					move(account, item, TRASH);
					break;
				case "spam":
					move(account, item, JUNK);
					break;
				case "delete":
					delete(account, item);
					break;
				case "read":
				case "!read":
					((MessageItem) item).f = flag(((MessageItem) item).f, 'u', action.getOp().startsWith("!"));
					break;
				case "tag":
					item.tags.add(tag(account, action.getTn()).name);
					break;
				case "rename":
					checkName(account, item.l, action.getName());
					((FolderItem) item).name = action.getName();
					break;
				default:
					// Only the operations listed above are known here. Zimbra's item actions also
					// include others, such as flag, color and copy, which this stub rejects with
					// service.INVALID_REQUEST.
					throw new RuntimeException("service.INVALID_REQUEST: unknown operation: " + action.getOp());
			}
		}
	}

	private static void move(Account account, Item item, String l) {
		if (item instanceof FolderItem) {
			if (Integer.parseInt(item.id) < 257 || under(account, l, item.id)) {
				throw new RuntimeException("mail.CANNOT_CONTAIN: cannot move folder " + item.id + " to " + l);
			}
			checkName(account, l, ((FolderItem) item).name);
		}
		item.l = l;
	}

	private static void delete(Account account, Item item) {
		if (item instanceof FolderItem) {
			if (Integer.parseInt(item.id) < 257) throw new RuntimeException("mail.IMMUTABLE_OBJECT: cannot delete system folder " + item.id);
			for (Item child : new ArrayList<>(account.items.values())) {
				if (item.id.equals(child.l) && account.items.containsKey(child.id)) delete(account, child);
			}
		} else if (item instanceof TagItem) {
			for (Item tagged : account.items.values()) tagged.tags.remove(((TagItem) item).name);
		}
		account.items.remove(item.id);
	}

	private static TagItem findTag(Account account, String name) {
		for (Item item : account.items.values()) {
			if (item instanceof TagItem && ((TagItem) item).name.equalsIgnoreCase(name)) return (TagItem) item;
		}
		return null;
	}

	private static TagItem tag(Account account, String name) {
		final TagItem tag = findTag(account, name);
		if (tag == null) throw new RuntimeException("mail.NO_SUCH_TAG: " + name);
		return tag;
	}

	private static String tagNames(Item item) {
		return item.tags.isEmpty() ? null : String.join(",", item.tags);
	}

	private static TagInfo tagInfo(TagItem tag) {
		final TagInfo info = new TagInfo();
		info.setId(tag.id);
		info.setName(tag.name);
		info.setColor(tag.color);
		info.setRgb(tag.rgb);
		return info;
	}

	private static String flag(String flags, char flag, boolean set) {
		final String without = flags.replace(String.valueOf(flag), "");
		return set ? without + flag : without;
	}

	private static ContactInfo contactInfo(ContactItem contact) {
		final ContactInfo info = new ContactInfo();
		info.setId(contact.id);
		info.setL(contact.l);
		info.setTn(tagNames(contact));
		final String last = contact.attrs.get("lastName"), first = contact.attrs.get("firstName");
		info.setFileAsStr(last != null && first != null ? last + ", " + first : last != null ? last : first != null ? first
				: contact.attrs.containsKey("company") ? contact.attrs.get("company") : contact.attrs.get("email"));
		for (Map.Entry<String, String> entry : contact.attrs.entrySet()) {
			final ContactAttr attr = new ContactAttr();
			attr.setN(entry.getKey());
			attr.setValue(entry.getValue());
			info.getA().add(attr);
		}
		int part = 1;
		for (Map.Entry<String, Part> entry : contact.files.entrySet()) {
			final ContactAttr attr = new ContactAttr();
			attr.setN(entry.getKey());
			attr.setPart(String.valueOf(part++));
			attr.setFilename(entry.getValue().filename);
			info.getA().add(attr);
		}
		return info;
	}

	private Part upload(String aid) {
		final Part part = uploads.get(aid.trim());
		if (part == null) throw new RuntimeException("mail.NO_SUCH_UPLOAD: " + aid);
		return part;
	}

	// ********** messages and parts

	private static MessageItem newMessage(Account account, String l) {
		final MessageItem message = new MessageItem();
		message.id = account.newId();
		// Each new message gets its own fresh conversation id, so every conversation here holds
		// exactly one message. Zimbra threads related messages into one conversation.
		message.cid = account.newId();
		message.l = l;
		message.mid = "<" + UUID.randomUUID() + "@zimbra.stand-in>";
		return message;
	}

	/** Sets subject, addresses, body and attachments (parts kept from existing items are read before the change). */
	private MessageItem compose(Account account, Msg msg, MessageItem message) {
		final List<Part> atts = attachments(account, msg.getAttach());
		message.su = msg.getSu();
		message.e.clear();
		for (EmailAddrInfo address : msg.getE()) message.e.add(new String[] { address.getT(), address.getA(), address.getP() });
		message.body = msg.getMp() == null ? null : part(msg.getMp());
		message.atts = atts;
		return message;
	}

	private static void deliver(Account account, MessageItem source, String l, String flags) {
		final MessageItem message = newMessage(account, l);
		message.mid = source.mid == null ? message.mid : source.mid;
		message.su = source.su;
		message.e.addAll(source.e);
		message.body = source.body;
		message.atts = new ArrayList<>(source.atts);
		message.f = flags;
		account.items.put(message.id, message);
	}

	private List<Part> attachments(Account account, AttachmentsInfo attach) {
		final List<Part> parts = new ArrayList<>();
		if (attach != null) {
			for (MimePartAttachSpec spec : attach.getMp()) parts.add(part(account, spec.getMid(), spec.getPart()));
			for (String aid : attach.getAid() == null ? new String[0] : attach.getAid().split(",")) {
				if (!aid.trim().isEmpty()) parts.add(upload(aid));
			}
		}
		return parts;
	}

	private static Part part(MimePartInfo info) {
		final Part part = new Part();
		part.ct = info.getCt();
		part.content = info.getContent();
		for (MimePartInfo child : info.getMp()) part.mp.add(part(child));
		return part;
	}

	private static Part text(String ct, String content) {
		final Part part = new Part();
		part.ct = ct;
		part.content = content;
		return part;
	}

	/** The part with the given number of a message, an appointment (or its invite) or a contact. */
	private static Part part(Account account, String id, String number) {
		final Part part = parts(account, id).get(number);
		if (part == null) throw new RuntimeException("mail.NO_SUCH_PART: " + id + ", part " + number);
		return part;
	}

	private static Map<String, Part> parts(Account account, String id) {
		final Map<String, Part> index = new HashMap<>();
		final Item item = account.items.get(id);
		if (item instanceof MessageItem) {
			render(tree(((MessageItem) item).body, ((MessageItem) item).atts), index);
		} else if (item instanceof ContactItem) {
			for (Part file : ((ContactItem) item).files.values()) index.put(String.valueOf(index.size() + 1), file);
		} else {
			final Invite invite = appointment(account, id).inv;
			render(tree(invite.body, invite.atts), index);
		}
		return index;
	}

	/** The MIME tree: the body alone, or multipart/mixed of body and attachments. */
	private static Part tree(Part body, List<Part> atts) {
		if (atts.isEmpty()) return body != null ? body : text("text/plain", "");
		final Part root = new Part();
		root.ct = "multipart/mixed";
		if (body != null) root.mp.add(body);
		root.mp.addAll(atts);
		return root;
	}

	/** Numbers the parts as Zimbra does (a multipart root is "TEXT", its children 1, 2, 1.1, …). */
	private static PartInfo render(Part root, Map<String, Part> index) {
		return render(root, root.mp.isEmpty() ? "1" : "TEXT", index);
	}

	private static PartInfo render(Part part, String number, Map<String, Part> index) {
		index.put(number, part);
		final PartInfo info = new PartInfo();
		info.setPart(number);
		info.setCt(part.ct);
		info.setCd(part.cd);
		info.setFilename(part.filename);
		info.setS(size(part));
		if (part.data == null && part.mp.isEmpty()) info.setContent(part.content);
		for (int i = 0; i < part.mp.size(); i++) info.getMp().add(render(part.mp.get(i), ("TEXT".equals(number) ? "" : number + ".") + (i + 1), index));
		return info;
	}

	private static int size(Part part) {
		int size = part.data != null ? part.data.length : part.content != null ? part.content.getBytes(StandardCharsets.UTF_8).length : 0;
		for (Part child : part.mp) size += size(child);
		return size;
	}

	private static MessageInfo messageInfo(MessageItem message, MessageInfo info) {
		info.setId(message.id);
		info.setSu(message.su);
		info.setMid(message.mid);
		info.setL(message.l);
		info.setF(message.atts.isEmpty() ? message.f : message.f + "a");
		return info;
	}

	// ********** appointments

	/** An appointment by its id, its invite id or "apptId-invId". */
	private static AppointmentItem appointment(Account account, String id) {
		final String key = id == null ? null : id.split("-")[0];
		for (Item item : account.items.values()) {
			if (item instanceof AppointmentItem && (item.id.equals(key) || String.valueOf(((AppointmentItem) item).inv.id).equals(key))) {
				return (AppointmentItem) item;
			}
		}
		throw new RuntimeException("mail.NO_SUCH_CALITEM: " + id);
	}

	private static AppointmentItem appointmentByUid(Account account, String uid) {
		for (Item item : account.items.values()) {
			if (item instanceof AppointmentItem && ((AppointmentItem) item).uid.equals(uid)) return (AppointmentItem) item;
		}
		return null;
	}

	private Invite invite(Account account, Msg msg, Invite previous) {
		final InviteComponent comp = msg.getInv().getComp();
		final Invite invite = new Invite();
		invite.atts = attachments(account, msg.getAttach());
		invite.id = Integer.parseInt(account.newId());
		invite.seq = previous == null ? 0 : previous.seq + 1;
		invite.mid = "<" + UUID.randomUUID() + "@zimbra.stand-in>";
		invite.su = msg.getSu();
		invite.comp = comp;
		invite.s = time(comp.getS());
		invite.e = comp.getE() == null ? invite.s : time(comp.getE());
		comp.getS().setU(invite.s);
		if (comp.getE() != null) comp.getE().setU(invite.e);
		comp.setCompNum(0);
		final Part plain = comp.getDesc() == null ? null : text("text/plain", comp.getDesc());
		final Part html = comp.getDescHtml() == null ? null : text("text/html", comp.getDescHtml());
		invite.body = plain != null && html != null ? new Part() : plain != null ? plain : html;
		if (plain != null && html != null) {
			invite.body.ct = "multipart/alternative";
			invite.body.mp.addAll(Arrays.asList(plain, html));
		}
		invite.body = msg.getMp() != null ? part(msg.getMp()) : invite.body;
		return invite;
	}

	private static void setInvite(Account account, AppointmentItem appt, Invite invite) {
		invite.comp.setCalItemId(appt.id);
		invite.comp.setApptId(appt.id);
		appt.inv = invite;
		appt.ms = account.change++;
		appt.rev = appt.ms;
	}

	/** Puts a copy of the appointment into the calendar of each attendee with an account here. */
	private void deliverInvites(Account organizer, AppointmentItem appt) {
		// A copy is placed directly into the Calendar folder (id 10) of each attendee that has an
		// account in this stub. Zimbra sends invitation messages, and attendees without a local
		// account still get one by mail.
		for (CalendarAttendee attendee : appt.inv.comp.getAt()) {
			final Account account = findAccount(attendee.getA());
			if (account == null || account == organizer) continue;
			AppointmentItem copy = appointmentByUid(account, appt.uid);
			if (copy == null) {
				copy = new AppointmentItem();
				copy.id = account.newId();
				copy.l = CALENDAR;
				copy.uid = appt.uid;
				account.items.put(copy.id, copy);
			}
			final Invite invite = new Invite();
			invite.id = Integer.parseInt(account.newId());
			invite.seq = appt.inv.seq;
			invite.mid = appt.inv.mid;
			invite.su = appt.inv.su;
			invite.comp = copy(appt.inv.comp);
			invite.comp.setIsOrg(false);
			invite.s = appt.inv.s;
			invite.e = appt.inv.e;
			invite.body = appt.inv.body;
			invite.atts = new ArrayList<>(appt.inv.atts);
			setInvite(account, copy, invite);
		}
	}

	private static CalEcho echo(AppointmentItem appt) {
		final InviteAsMP m = new InviteAsMP();
		m.setId(appt.id + "-" + appt.inv.id);
		m.setMid(appt.inv.mid);
		m.setRev(appt.rev);
		m.setMs(appt.ms);
		m.setInv(new MPInviteInfo());
		m.getInv().getComp().add(appt.inv.comp);
		final CalEcho echo = new CalEcho();
		echo.setM(m);
		return echo;
	}

	private static boolean overlaps(Invite invite, Long from, Long to) {
		return (to == null || invite.s < to) && (from == null || invite.e > from || invite.s >= from);
	}

	private FreeBusyUserInfo freeBusy(String key, Account account, GetFreeBusyRequest request) {
		final FreeBusyUserInfo info = new FreeBusyUserInfo();
		info.setId(key);
		final long s = request.getS(), e = request.getE();
		if (account == null) {
			info.getFOrBOrT().add(slot(new FreeBusyNODATAslot(), s, e));
			return info;
		}
		final List<Invite> busy = new ArrayList<>();
		for (Item item : account.items.values()) {
			final Invite invite = item instanceof AppointmentItem && !under(account, item.l, TRASH) ? ((AppointmentItem) item).inv : null;
			if (invite != null && !((AppointmentItem) item).uid.equals(request.getExcludeUid()) && !"F".equals(invite.comp.getFb())
					&& !"CANC".equals(invite.comp.getStatus()) && invite.s < e && end(invite) > s) {
				busy.add(invite);
			}
		}
		busy.sort((a, b) -> Long.compare(a.s, b.s));
		long at = s;
		for (Invite invite : busy) {
			if (invite.s > at) info.getFOrBOrT().add(slot(new FreeBusyFREEslot(), at, invite.s));
			final long end = Math.min(end(invite), e);
			if (end > at) {
				final String fb = invite.comp.getFb();
				info.getFOrBOrT().add(slot("T".equals(fb) ? new FreeBusyBUSYTENTATIVEslot() : "U".equals(fb) ? new FreeBusyBUSYUNAVAILABLEslot() : new FreeBusyBUSYslot(),
						Math.max(invite.s, at), end));
				at = end;
			}
		}
		if (at < e) info.getFOrBOrT().add(slot(new FreeBusyFREEslot(), at, e));
		return info;
	}

	/** End time; an all-day appointment lasts at least the day. */
	private static long end(Invite invite) {
		return Boolean.TRUE.equals(invite.comp.isAllDay()) ? Math.max(invite.e, invite.s + DAY) : invite.e;
	}

	private static FreeBusySlot slot(FreeBusySlot slot, long s, long e) {
		slot.setS(s);
		slot.setE(e);
		return slot;
	}

	// ********** search

	private static String type(Item item) {
		return item instanceof MessageItem ? "message" : item instanceof ContactItem ? "contact" : item instanceof AppointmentItem ? "appointment" : null;
	}

	/**
	 * Query terms (all must match): inid:, underid:, item: (id, (id,…), all), is:anywhere, subject:, appt-start:MM/dd/yyyy
	 * and plain words or quoted phrases. Without a folder term or is:anywhere, Trash and Junk are left out.
	 */
	private static boolean matches(Account account, Item item, List<String[]> terms) {
		boolean anywhere = false;
		for (String[] term : terms) {
			final String value = term[1];
			switch (term[0]) {
				case "is":
					if (!"anywhere".equalsIgnoreCase(value)) throw new RuntimeException("mail.QUERY_PARSE_ERROR: unsupported is:" + value);
					anywhere = true;
					break;
				case "inid":
					anywhere = true;
					if (!value.equals(item.l)) return false;
					break;
				case "underid":
					anywhere = true;
					if (!under(account, item.l, value)) return false;
					break;
				case "item":
					if (!"all".equalsIgnoreCase(value) && !Arrays.asList(value.split("\\s*,\\s*")).contains(item.id)) return false;
					break;
				case "subject":
					if (!contains(item instanceof MessageItem ? ((MessageItem) item).su : item instanceof AppointmentItem ? ((AppointmentItem) item).inv.comp.getName() : null, value)) {
						return false;
					}
					break;
				case "appt-start":
					if (!(item instanceof AppointmentItem) || !sameDay(((AppointmentItem) item).inv.s, value)) return false;
					break;
				case "":
					if (!contains(text(item), value)) return false;
					break;
				default:
					// Only the fields handled above are understood, and any other field fails with
					// mail.QUERY_PARSE_ERROR. Zimbra's query language also has fields such as in:,
					// from: and to:, and more is: values.
					throw new RuntimeException("mail.QUERY_PARSE_ERROR: unsupported search field: " + term[0]);
			}
		}
		return anywhere || !(under(account, item.l, TRASH) || under(account, item.l, JUNK));
	}

	private static boolean contains(String text, String value) {
		return text != null && text.toLowerCase().contains(value.toLowerCase());
	}

	private static String text(Item item) {
		final StringBuilder text = new StringBuilder();
		if (item instanceof MessageItem) {
			final MessageItem message = (MessageItem) item;
			text.append(message.su).append('\n');
			for (String[] address : message.e) text.append(address[1]).append(' ').append(address[2]).append('\n');
			appendText(text, message.body);
		} else if (item instanceof ContactItem) {
			for (String value : ((ContactItem) item).attrs.values()) text.append(value).append('\n');
		} else if (item instanceof AppointmentItem) {
			final InviteComponent comp = ((AppointmentItem) item).inv.comp;
			text.append(comp.getName()).append('\n').append(((AppointmentItem) item).inv.su).append('\n').append(comp.getDesc()).append('\n').append(comp.getDescHtml());
		}
		return text.toString();
	}

	private static void appendText(StringBuilder text, Part part) {
		if (part != null) {
			text.append(part.content == null ? "" : part.content).append('\n');
			for (Part child : part.mp) appendText(text, child);
		}
	}

	private static boolean sameDay(long time, String date) {
		try {
			final long day = new SimpleDateFormat("MM/dd/yyyy").parse(date).getTime();
			return time >= day && time < day + DAY;
		} catch (ParseException e) {
			throw new RuntimeException("mail.QUERY_PARSE_ERROR: bad date: " + date);
		}
	}

	private Object hit(Item item, boolean conversations) {
		if (item instanceof ContactItem) return contactInfo((ContactItem) item);
		if (item instanceof AppointmentItem) {
			final AppointmentItem appt = (AppointmentItem) item;
			final InviteComponent comp = appt.inv.comp;
			final AppointmentHitInfo hit = new AppointmentHitInfo();
			hit.setId(appt.id);
			hit.setL(appt.l);
			hit.setName(comp.getName());
			hit.setUid(appt.uid);
			hit.setOr(comp.getOr());
			hit.setAllDay(comp.isAllDay());
			hit.setFb(comp.getFb());
			hit.setDur(appt.inv.e - appt.inv.s);
			hit.setFr(comp.getDesc());
			final LegacyInstanceDataInfo instance = new LegacyInstanceDataInfo();
			instance.setS(appt.inv.s);
			hit.getInst().add(instance);
			return hit;
		}
		final MessageItem message = (MessageItem) item;
		if (conversations) {
			final ConversationMsgHitInfo m = new ConversationMsgHitInfo();
			m.setId(message.id);
			m.setL(message.l);
			final ConversationHitInfo hit = new ConversationHitInfo();
			hit.setId(message.cid);
			hit.setSu(message.su);
			hit.setF(messageInfo(message, new MessageInfo()).getF());
			hit.getM().add(m);
			return hit;
		}
		final MessageHitInfo hit = new MessageHitInfo();
		messageInfo(message, hit);
		hit.setTn(tagNames(message));
		return hit;
	}

	// ********** helpers

	private static long time(DtTimeInfo time) {
		final String d = time.getD();
		// A local time without Z is parsed in the JVM's default time zone, so the request's tz
		// attribute is ignored. Zimbra reads such a time in the named zone. A date of 8 characters
		// or fewer, and a time ending in Z, are read as UTC.
		final SimpleDateFormat format = new SimpleDateFormat(d.endsWith("Z") ? "yyyyMMdd'T'HHmmssX" : d.length() > 8 ? "yyyyMMdd'T'HHmmss" : "yyyyMMdd");
		if (d.endsWith("Z") || d.length() <= 8) {
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
		}
		try {
			return format.parse(d).getTime();
		} catch (ParseException e) {
			throw new RuntimeException("service.INVALID_REQUEST: bad date: " + d);
		}
	}

	private static String timestamp() {
		final SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date());
	}

	private MailDataSource dataSource(Account account, String id) {
		final MailDataSource source = account.dataSources.get(id);
		if (source == null) throw new RuntimeException("mail.NO_SUCH_DATA_SOURCE: " + id);
		return source;
	}

	private static String cookieToken(HttpExchange exchange) {
		final String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		for (String c : cookie == null ? new String[0] : cookie.split(";")) {
			if (c.trim().startsWith("ZM_AUTH_TOKEN=")) return c.trim().substring("ZM_AUTH_TOKEN=".length());
		}
		return null;
	}

	private static byte[] read(InputStream in) throws IOException {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) bytes.write(buffer, 0, n);
		return bytes.toByteArray();
	}

	private static byte[] serialize(Object object) throws IOException {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(object);
		}
		return bytes.toByteArray();
	}

	@SuppressWarnings("unchecked")
	private static <T> T copy(T object) {
		try {
			return (T) new ObjectInputStream(new ByteArrayInputStream(serialize(object))).readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new RuntimeException(e.toString());
		}
	}

	private static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType == null ? "application/octet-stream" : contentType);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) exchange.getResponseBody().write(body);
	}
}
