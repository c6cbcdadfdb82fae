/*
 * Holds the state of one web service session: its user account, type, creation and last-use times,
 * an optional Zimbra session and a per-type map of pending tasks. For onboarding sessions, the
 * inner OnboardingData collects company and account details; its commitAccount writes them to a
 * DirectoryData and then uses up the activation code. The account is kept both per thread and in a
 * shared field, and getAccount falls back to the shared one. Task methods lock the session, and
 * antiBruteForceDelay builds on them to slow down or block repeated calls of a named code path.
 */
package biz.evvimex.middleware.core.common;

import biz.evvimex.common.VNC;
import biz.evvimex.middleware.core.datarepository.DirectoryData;
import biz.evvimex.middleware.core.logging.Log;
import biz.evvimex.middleware.core.model.ActivationCode;
import biz.evvimex.middleware.core.model.DnsDomain;
import biz.evvimex.middleware.core.model.EMailAddress;
import biz.evvimex.middleware.core.model.OrgUnit;
import biz.evvimex.middleware.core.model.OrgUnitType;
import biz.evvimex.middleware.core.model.PendingTask;
import biz.evvimex.middleware.core.model.PendingTask.TaskType;
import biz.evvimex.middleware.core.model.UserAccount;
import biz.evvimex.middleware.core.model.ZimbraSession;
import biz.evvimex.middleware.model.AccountInfo;
import biz.evvimex.middleware.model.AccountState;
import biz.evvimex.middleware.model.CompanyInfo;
import biz.evvimex.middleware.model.UseExternalDomainRequest;
import biz.evvimex.middleware.model.exceptions.WebServiceException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

public class WebServiceSession {

	/**
	 * The two onboarding values are set only by the onboarding constructor; the other constructor
	 * rejects them, and setType can change the value later.
	 */
	public static enum SessionType {
		UNDEFINED,
		Full,
		OnBoardingNewCompanyAndAdmin,
		OnBoardingInvitedUser,
		AccountRecovery
	}

	public class OnboardingData {
		/**
		 * The field has the same name as its class, so the type is written fully qualified
		 * throughout the inner class.
		 */
		public final biz.evvimex.middleware.core.model.ActivationCode ActivationCode;

		/**
		 * True when no existing company was passed in, so a new, unsaved OrgUnit is built instead.
		 */
		public final boolean IsOnBoardingNewCompany;



		public OnboardingData(biz.evvimex.middleware.core.model.ActivationCode activationCode, OrgUnit company,
				EMailAddress primaryMailboxAddress, DirectoryData dataContext) {
			VNC.AssertNotNull(activationCode, "activationCode");

			ActivationCode = activationCode;
			IsOnBoardingNewCompany = company == null;

			if (IsOnBoardingNewCompany) {
				// Used when the activation code has no extension data or that data has an empty
				// company name.
				String companyName = "New company";
				biz.evvimex.middleware.core.model.ActivationCode.ExtensionData extData = activationCode.getExtData();
				if (extData != null) {
					if (StringUtils.isNotEmpty(extData.CompanyName)) {
						companyName = extData.CompanyName;
					}
					// AccountDetails is already non-null here because field initializers run
					// before the constructor body, even though they appear later in the source.
					AccountDetails.MobilePhoneNumber = extData.MobileNumber;
					AccountDetails.ExternalEMailAddress = extData.ExternalMailAddress;
				}
				Company = new OrgUnit(OrgUnitType.Company, companyName);
			} else {
				Company = company;
			}
			// CompanyDetails starts from the company's current view and is written back to the
			// company in commitAccount.
			CompanyDetails = Company.toViewModel(dataContext);

			if (primaryMailboxAddress != null) {
				AccountDetails.PrimaryMailboxDomainId = primaryMailboxAddress.getDomain().Id;
				AccountDetails.PrimaryMailboxLocalPart = primaryMailboxAddress.getLocalPart();
			}
		}

		private OrgUnit Company;

		public OrgUnit getCompany(DirectoryData dataContext) {

			// A new company is not yet in the data context, so it is returned as held; any other
			// session type reloads it by Id to pick up changes made elsewhere.
			if (WebServiceSession.this.getType() != SessionType.OnBoardingNewCompanyAndAdmin) {
				// reload the company from the data context
				Company = dataContext.OrgUnits().getById(Company.Id);
			}
			return Company;
		}

		public final AccountInfo AccountDetails = new AccountInfo();

		public CompanyInfo CompanyDetails = new CompanyInfo();

		public DnsDomain NewDomain;
		
		public UseExternalDomainRequest ExternalDomainRequest;

		public void commitAccount(DirectoryData dataContext) {
			// The company is updated first so that the new domain and the account below refer to
			// the stored version.
			Company = dataContext.serviceOps.update(getCompany(dataContext), CompanyDetails);

			UserAccount userAccount = getAccount();

			if (NewDomain != null) {
				NewDomain.setOwnerOrgUnit(this.Company);
				NewDomain = dataContext.DnsDomains().save(NewDomain);
				dataContext.serviceOps.update(NewDomain);
			}

			// MAX_VALUE marks the primary mailbox domain as the not-yet-saved NewDomain, so
			// NewDomain must be set whenever this marker is present; its saved Id replaces the
			// marker.
			if (AccountDetails.PrimaryMailboxDomainId == Integer.MAX_VALUE){
				// the domain was newly created in the db
				AccountDetails.PrimaryMailboxDomainId = NewDomain.Id;
			}

			if (IsOnBoardingNewCompany) {
				// for a new company, the first user account must be company admin
				// for an account in an existing company, the user is invited by the company
				// admin so no need to make them an admin
				AccountDetails.IsCompanyAdmin = true;
			} else {
				// For an invited user, the admin flag keeps whatever the stored relation says
				// rather than taking a value from the form.
				AccountDetails.IsCompanyAdmin = dataContext.Relations().CompanyAdmin.isAdminOf(userAccount, Company);
			}

			AccountDetails.AccountState = AccountState.Active;

			// The password from the submitted details is copied onto the account before the update
			// call.
			userAccount.setPassword(AccountDetails.Password);

			// The returned account replaces the session's account for the calling thread and as
			// the shared fallback.
			setAccount(dataContext.serviceOps.userAccount_update(userAccount, AccountDetails, Company, false, true, false));
			
			
			// if user signed up for a new external domain
			if (ExternalDomainRequest != null){
				// Lowercased before the duplicate lookup, so names differing only in case count as
				// the same domain.
				String domainNameString = ExternalDomainRequest.DomainName.toLowerCase();
				
				// make sure externalDomainString does not already exist in system
				if (dataContext.DnsDomains().getByFullName(domainNameString) != null){
					// This check runs after the company, domain and account have already been
					// updated, so throwing here leaves those changes in place and the activation
					// code still usable.
					throw new IllegalArgumentException("Domain already registered in system.");
				}
				
				// if user asked us to register the domain
				if (ExternalDomainRequest.RegisterNewDomain)
				{
					dataContext.serviceOps.registerExternalDomain(
							AccountDetails.FirstName,
							AccountDetails.LastName,
							AccountDetails.MobilePhoneNumber,
							getCompany(dataContext).getShortName(),
							domainNameString,
							ExternalDomainRequest.Owner_Address_line1,
							ExternalDomainRequest.Owner_Address_line2,
							ExternalDomainRequest.Owner_City,
							ExternalDomainRequest.Owner_PostalCode,
							userAccount.getUserName(),
							ExternalDomainRequest.Owner_Country_Code
							);
					
					// immediately create a DNS zone for this domain
					dataContext.serviceOps.extDomain_create_dns_zone(domainNameString);
					
				}
				
				
			}
			

			// finally, invalidate activation code
			biz.evvimex.middleware.core.model.ActivationCode ac = dataContext.ActivationCodes().find(ActivationCode.Code);
			// The code is looked up again by its value, and that stored copy is what gets zeroed
			// and linked to the account.
			ac.setNumberOfUsesLeft(0);
			ac.setExistingAccountId(userAccount.Id);
			dataContext.ActivationCodes().save(ac);

		}
	}

	public final UUID Id;

	/**
	 * Null for sessions built by the non-onboarding constructor.
	 */
	public final OnboardingData Onboarding;

	public ZimbraSession ZimbraSession;

	/**
	 * Each thread sees only the account it set itself; m_oldAccountRef holds the last one set by
	 * any thread.
	 */
	private final ThreadLocal<UserAccount> m_account = new ThreadLocal<UserAccount>();
	private UserAccount m_oldAccountRef;
	private final Date m_created;
	/**
	 * Volatile because touch writes it without taking the session lock.
	 */
	private volatile Date m_lastUsed;
	private SessionType m_type;

	/**
	 * Guarded by the session lock; all access goes through the synchronized task methods.
	 */
	private final Map<TaskType, List<PendingTask>> m_pendingTasks = new HashMap<TaskType, List<PendingTask>>();

	// new session for an existing account
	public WebServiceSession(UserAccount userAccount, UUID sessionId, SessionType type) {

		VNC.AssertNotNull(userAccount, "account");
		VNC.AssertNotNull(sessionId, "id");

		// An onboarding type here would leave Onboarding null, so only UNDEFINED, Full and
		// AccountRecovery are accepted.
		if (type == SessionType.OnBoardingNewCompanyAndAdmin || type == SessionType.OnBoardingInvitedUser) {
			throw new IllegalArgumentException("Onboarding sessions must be created via an ActivationCode and other association objects");
		}

		setAccount(userAccount);
		Id = sessionId;
		m_type = type;
		Onboarding = null;

		// Both fields start as the same Date instance.
		m_lastUsed = m_created = new Date();
	}

	// new onboarding session for an account
	public WebServiceSession(UserAccount userAccount, UUID sessionId, ActivationCode ac, OrgUnit company,
			EMailAddress primaryMailboxAddress, DirectoryData dataContext) {

		VNC.AssertNotNull(userAccount, "account");
		VNC.AssertNotNull(ac, "activationCode");
		VNC.AssertNotNull(dataContext, "dataContext");

		setAccount(userAccount);
		Id = sessionId;
		Onboarding = new OnboardingData(ac, company, primaryMailboxAddress, dataContext);
		// A null company means a new company, so the creator becomes its admin.
		m_type = Onboarding.IsOnBoardingNewCompany ? SessionType.OnBoardingNewCompanyAndAdmin
				: SessionType.OnBoardingInvitedUser;
		m_lastUsed = m_created = new Date();
	}

	public void touch() {
		m_lastUsed = new Date();
	}

	/**
	 * Example: thread A sets X, then thread B sets Y. A still gets X from getAccount, while a
	 * thread that never set one gets Y.
	 */
	public synchronized void setAccount(UserAccount account) {
		VNC.AssertNotNull(account, "account");
		m_account.set(account);
		m_oldAccountRef = account;
		touch();
	}

	public synchronized UserAccount getAccount() {
		UserAccount account = m_account.get();
		if (account == null) {
			account = m_oldAccountRef;
		}
		return account;
	}

	public Date getCreated() {
		return m_created;
	}

	public Date getLastUsed() {
		return m_lastUsed;
	}

	public SessionType getType() {
		return m_type;
	}

	/**
	 * Logs only on an actual change, and a logging failure is ignored; the session is touched
	 * either way.
	 */
	public void setType(SessionType type) {
		if (getType() != type) {

			try {
				Log.debug(this + "", "switching to type '" + type + "'");
			} catch (Exception e) {
				// ignore
			}
			m_type = type;
		}
		touch();
	}

	/**
	 * Null when no Zimbra session is attached.
	 */
	public String getZmAuthToken() {
		if(ZimbraSession != null){
			return ZimbraSession.getAuthToken();
		}
		return null;
	}

	/**
	 * Returns a copy, so callers can iterate while tasks are added or removed. Returns null for a
	 * type that was never added or was removed, and an empty list if removeTask emptied it.
	 */
	public synchronized List<PendingTask> getTaskListCopy(TaskType taskType) {
		if (m_pendingTasks.get(taskType) == null) {
			return null;
		}
		return new ArrayList<PendingTask>(m_pendingTasks.get(taskType));
	}

	/**
	 * Returns the first task in insertion order; more than one only triggers a warning.
	 */
	public synchronized PendingTask getSingleTask(TaskType taskType) {

		List<PendingTask> tasks = getTaskListCopy(taskType);

		if (tasks == null || tasks.size() < 1) {
			return null;
		} else if (tasks.size() > 1) {
			Log.warning("Session.Tasks", tasks.size() + " pending tasks of type " + taskType
					+ " encountered while only 1 was expected.");
		}

		return tasks.get(0);
	}

	/**
	 * Returns the removed list, or null if the type had none.
	 */
	public synchronized List<PendingTask> removeTaskList(TaskType taskType) {
		return m_pendingTasks.remove(taskType);
	}

	/**
	 * The list stays in the map even when this empties it.
	 */
	public synchronized void removeTask(PendingTask task) {
		VNC.AssertNotNull(task, "task");
		List<PendingTask> list = m_pendingTasks.get(task.getTaskType());
		if (list != null) {
			list.remove(task);
		}
	}

	/**
	 * Afterwards the type holds exactly this one task.
	 */
	public synchronized void replaceTaskListForTypeWith(PendingTask newTask) {
		VNC.AssertNotNull(newTask, "task");
		removeTaskList(newTask.getTaskType());
		addTask(newTask);
	}

	public synchronized void addTask(PendingTask task) {
		VNC.AssertNotNull(task, "task");

		List<PendingTask> taskList = m_pendingTasks.get(task.getTaskType());
		if (taskList == null) {
			m_pendingTasks.put(task.getTaskType(), taskList = new ArrayList<PendingTask>());
		}
		taskList.add(task);
	}

	/**
	 * Example with maxCount=3, delaySeconds=2, codeHotSeconds=60: call 1 stores count 1 for 2s.
	 * Call 2 sleeps out the rest and stores count 2. Call 3 sees count 2 = maxCount-1 and stores
	 * count 3 for 60s. Call 4 within those 60s throws 499; after them, the count resets to 1 with
	 * a 2s delay. Sleeping holds the session lock, so other synchronized calls on this session
	 * wait.
	 */
	public synchronized void antiBruteForceDelay(String functionName, int delaySeconds, int maxCount, int codeHotSeconds) {
		VNC.AssertNotNullOrEmpty(functionName, "codePathIdentifier");

		touch();

		// remove previous entry
		int invocationCounter = 1;
		PendingTask pendingTask = findTask(TaskType.AntiBruteForceDelay, functionName);
		if (pendingTask != null) {
			Date now = new Date();
			// With maxCount of zero or less, the count stays 1 and only the delay applies.
			if (maxCount > 0) {
				invocationCounter = pendingTask.getCounter1() + 1;
				if (pendingTask.getCounter1() == maxCount) {
					if (now.before(pendingTask.getValidUntil())) {
						System.err.println(now + ": blocking code path '" + functionName + "' for session " + Id
								+ " until " + pendingTask.getValidUntil() + " (maxCount=" + maxCount
								+ ", invocationCounter=" + invocationCounter + ")");
						throw new WebServiceException("Function blocked due to excessive use. Try again later.",
								499);
					}
					invocationCounter = 1;
				} else if (pendingTask.getCounter1() == maxCount - 1) {
					codeHotSeconds = delaySeconds = codeHotSeconds;
				}
			}

			if (now.before(pendingTask.getValidUntil())) {
				try {
					// Waits out the remaining time of the previous entry; an interrupt simply ends
					// the wait early.
					Thread.sleep(pendingTask.getValidUntil().getTime() - now.getTime());
				} catch (InterruptedException e) {
				}
			}

			removeTask(pendingTask);
		}

		// add new entry
		Date timerTarget = DateUtils.addSeconds(new Date(), delaySeconds);
		// The new entry carries the function name, the running count and the deadline for the next
		// call.
		addTask(new PendingTask(TaskType.AntiBruteForceDelay, null, functionName, null, invocationCounter, 0,
				timerTarget));
	}

	/**
	 * Not synchronized itself, but it scans a copy taken under the lock; returns the first task
	 * whose token matches.
	 */
	public PendingTask findTask(TaskType taskType, String identifier) {
		VNC.AssertNotNullOrEmpty(identifier, "token1");

		List<PendingTask> taskList = getTaskListCopy(taskType);
		if (taskList != null) {
			for (PendingTask pendingTask : taskList) {
				if (identifier.equals(pendingTask.getToken1())) {
					return pendingTask;
				}
			}
		}
		return null;
	}


	/**
	 * Shows only the first 10 characters of the Zimbra auth token, or "-" when there is no Zimbra
	 * session.
	 */
	@Override
	public String toString() {
		return String.format("%s %s zAuth=%s %s", Id, m_type, ZimbraSession!=null? StringUtils.left(ZimbraSession.getAuthToken(), 10):"-", getAccount());
	}

}
