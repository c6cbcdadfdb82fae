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

/**
 * This class represents a user's session, with or without an associated Zimbra session
 *
 */
public class WebServiceSession {

	public final UUID Id;
	public final OnboardingData Onboarding;
	
	public class OnboardingData {
		
		public final ActivationCode ActivationCode;

		/** true: this user is the first one in the company (and will automatically be admin of that company), false: user was invited by someone */
		public final boolean IsOnBoardingNewCompany;
		
		/** constructor */
		public OnboardingData(ActivationCode activationCode, OrgUnit companyIfAlreadyExisting,
				EMailAddress existingEMailAddr, DirectoryData dataContext) {
			VNC.AssertNotNull(activationCode, "activationCode");
			
			this.ActivationCode = activationCode;
			this.IsOnBoardingNewCompany = companyIfAlreadyExisting == null; 
			if (IsOnBoardingNewCompany) {
				String companyName = "New company";
				
				ActivationCode.ExtensionData extData = activationCode.getExtData();
				if (extData != null) {
					if (StringUtils.isNotEmpty(extData.CompanyName))
						companyName = extData.CompanyName;
					
					AccountDetails.MobilePhoneNumber = extData.MobileNumber;
					AccountDetails.ExternalEMailAddress = extData.ExternalMailAddress;					
				}
				
				this.Company = new OrgUnit(OrgUnitType.Company, companyName);
			}
			else
				this.Company = companyIfAlreadyExisting;
			this.CompanyDetails = this.Company.toViewModel(dataContext);
			
			if (existingEMailAddr != null) {
				this.AccountDetails.PrimaryMailboxDomainId = existingEMailAddr.getDomain().Id;
				this.AccountDetails.PrimaryMailboxLocalPart = existingEMailAddr.getLocalPart();			
			}						
		}
		 
		private OrgUnit Company;
		
		/**
		 * returns an attached but unpersisted company object if we're within New Company onboarding, otherwise
		 * returns the persisted version from the data context
		 */
		public OrgUnit getCompany(DirectoryData dataContext) {
			if (getType() != SessionType.OnBoardingNewCompanyAndAdmin)
				return (this.Company = dataContext.OrgUnits().getById(this.Company.Id));

			return this.Company;
		}
		
		public final AccountInfo AccountDetails = new AccountInfo();
		
		public CompanyInfo CompanyDetails = new CompanyInfo(); 
		
		/** caches an unsaved Dns Domain owned by the company create process  */
		public DnsDomain NewDomain;
		
		/** Company New Domain create info */
		public UseExternalDomainRequest ExternalDomainRequest;
		
		/** 
		 * saves the entered account and activation-related data
		 */
		public void commitAccount(DirectoryData data) {
			this.Company  = data.serviceOps.update(getCompany(data), this.CompanyDetails);
			UserAccount account = getAccount();
			if (NewDomain != null) {
				NewDomain.setOwnerOrgUnit(Company);
				NewDomain = data.DnsDomains().save(NewDomain);
				
				data.serviceOps.update(NewDomain);
			}
			if (AccountDetails.PrimaryMailboxDomainId == Integer.MAX_VALUE)
				AccountDetails.PrimaryMailboxDomainId = NewDomain.Id;
			
			if (IsOnBoardingNewCompany) {
				AccountDetails.IsCompanyAdmin = true;
			}
			else {
				AccountDetails.IsCompanyAdmin = data.Relations().CompanyAdmin.isAdminOf(account, Company);
			}
			AccountDetails.AccountState = AccountState.Active;
			account.setPassword(AccountDetails.Password);
			setAccount(data.serviceOps.userAccount_update(account, AccountDetails, Company, false, true, false));
			
			if (ExternalDomainRequest != null) {
				String fullDomainName = ExternalDomainRequest.DomainName.toLowerCase();
				if (data.DnsDomains().getByFullName(fullDomainName) != null)
					throw new IllegalArgumentException("Domain already registered in system.");
				
				if (ExternalDomainRequest.RegisterNewDomain) {
					data.serviceOps.registerExternalDomain(AccountDetails.FirstName, AccountDetails.LastName, AccountDetails.MobilePhoneNumber, getCompany(data).getShortName(), fullDomainName,
							ExternalDomainRequest.Owner_Address_line1, ExternalDomainRequest.Owner_Address_line2, ExternalDomainRequest.Owner_City,
							ExternalDomainRequest.Owner_PostalCode, account.getUserName(), ExternalDomainRequest.Owner_Country_Code);
					data.serviceOps.extDomain_create_dns_zone(fullDomainName);
				}
			}
			
			// make sure this activation token cannot be used again
			ActivationCode ac = data.ActivationCodes().find(this.ActivationCode.Code);
			ac.setNumberOfUsesLeft(0);			
			ac.setExistingAccountId(account.Id);
			data.ActivationCodes().save(ac);
		}
	}
	
	public static enum SessionType {
		   UNDEFINED,
		   Full,
		   OnBoardingNewCompanyAndAdmin,
		   OnBoardingInvitedUser,
		   /** this type is for users which are recovering access to their account */
		   AccountRecovery
	   }
	
	public WebServiceSession(UserAccount account, UUID id,
			ActivationCode activationCode, OrgUnit existingCompany, EMailAddress existingMailAddr, DirectoryData dataContext) {
		VNC.AssertNotNull(account, "account");
		VNC.AssertNotNull(activationCode, "activationCode");
		VNC.AssertNotNull(dataContext, "dataContext");

		this.setAccount(account);
		Id = id;
		Onboarding = new OnboardingData(activationCode, existingCompany, existingMailAddr, dataContext);
		m_type = Onboarding.IsOnBoardingNewCompany ? SessionType.OnBoardingNewCompanyAndAdmin : SessionType.OnBoardingInvitedUser;
		m_created = m_lastUsed = new Date();
	}

	public WebServiceSession(UserAccount account, UUID id, SessionType type) {
		VNC.AssertNotNull(account, "account");
		VNC.AssertNotNull(id, "id");

		if (type == SessionType.OnBoardingNewCompanyAndAdmin || type == SessionType.OnBoardingInvitedUser)
			throw new IllegalArgumentException("Onboarding sessions must be created via an ActivationCode and other association objects");
		
		this.setAccount(account);
		Id = id;
		m_type = type;
		Onboarding = null;
		m_created = m_lastUsed = new Date();
	}
	
	public ZimbraSession ZimbraSession;
	
	/**
	 * "touch" the session. Call this whenever this session was used somehow in order to keep it alive
	 */
	public void touch() {
		m_lastUsed = new Date();
	}

	private final ThreadLocal<UserAccount> m_account = new ThreadLocal<>();
	
	/**
	 * the most recently set account; returned by {@link #getAccount()} on threads where no account
	 * has been set via {@link WebServiceSession#setAccount(UserAccount)}
	 */
	private UserAccount m_oldAccountRef;
	
	public synchronized void setAccount(UserAccount account) {
		VNC.AssertNotNull(account, "account");
		m_account.set(account);
		m_oldAccountRef = account;
		touch();
	}
	
	public synchronized UserAccount getAccount() {
		UserAccount result = m_account.get();    
		if (result == null) {
			result = m_oldAccountRef;		
		}
		return result;
	}

	private final Date m_created;
	public Date getCreated() {return m_created;}
	
	private volatile Date m_lastUsed;
	public Date getLastUsed() {return m_lastUsed;}
	
	private SessionType m_type;
	
	public SessionType getType() {return m_type;}
	
	public void setType(SessionType type) {
		if (getType() != type) {
			try {
				Log.debug(this.toString(), "switching to type '" + type + "'");
			} catch (Exception e) {}
			
			m_type = type;
		}
			
		touch();
	}
	
	/**
	 * returns the current AuthToken, if the user has logged into Zimbra, or null otherwise
	 */
	public String getZmAuthToken() {
		if (ZimbraSession != null)
			return ZimbraSession.getAuthToken();
		
		return null;
	}
	
	/**
	 * the tasks which are pending for this session, keyed by {@link PendingTask.TaskType} to avoid
	 * linear searches through the unsorted list of all entries 
	 */
	private final Map<PendingTask.TaskType, List<PendingTask>> m_pendingTasks = new HashMap<>();
	
	/**
	 * returns a new copy of all tasks of the given type
	 */
	public synchronized List<PendingTask> getTaskListCopy(PendingTask.TaskType taskType) {
		List<PendingTask> perTypeList =  m_pendingTasks.get(taskType);
		if (perTypeList == null)
			return null;
		
		return new ArrayList<PendingTask>(m_pendingTasks.get(taskType));		
	}
	
	/**
	 * returns the first pending task of the given type, logging a warning if more than one exists;
	 * if none exist, returns null
	 */
	public synchronized PendingTask getSingleTask(PendingTask.TaskType taskType) {
		List<PendingTask> perTypeList = getTaskListCopy(taskType);
		if (perTypeList == null || perTypeList.size() < 1)
			return null;
		
		if (perTypeList.size() > 1) {
			Log.warning("Session.Tasks", perTypeList.size() + " pending tasks of type " + taskType + " encountered while only 1 was expected.");
		}
		return perTypeList.get(0);
	}
	
	/**
	 * removes and returns the whole list of pending tasks of the given type 
	 */
	public synchronized List<PendingTask> removeTaskList(PendingTask.TaskType taskType) {
		return m_pendingTasks.remove(taskType);		
	}

	/**
	 * removes the given task from the session
	 */
	public synchronized void removeTask(PendingTask task) {
		VNC.AssertNotNull(task, "task");
		
		List<PendingTask> perTypeList = m_pendingTasks.get(task.getTaskType());
		if (perTypeList != null)
			perTypeList.remove(task);		
	}
	
	/**
	 * replaces _all_ tasks of whatever kind this one is, with the given one
	 * 
	 * {@link #removeTaskList(PendingTask.TaskType)}
	 */
	public synchronized void replaceTaskListForTypeWith(PendingTask task) {
		VNC.AssertNotNull(task, "task");
		
		removeTaskList(task.getTaskType());
		addTask(task);
	}
	
	/**
	 * @see #replaceTaskListForTypeWith 
	 */
	public synchronized void addTask(PendingTask task) {
		VNC.AssertNotNull(task, "task");
		
		List<PendingTask> perTypeList = m_pendingTasks.get(task.getTaskType());
		if (perTypeList == null)
			m_pendingTasks.put(task.getTaskType(), perTypeList = new ArrayList<PendingTask>());
		
		perTypeList.add(task);		
	}
	
	/**
	 * delays the caller if the last execution of the same code path was too close in the past, and throws
	 * an exception if it was executed too often in total 
	 */
	public synchronized void antiBruteForceDelay(String codePathIdentifier, int delayBeforeMaxCountSeconds,
			int maxCount, int delayAfterMaxCountSeconds) {
		VNC.AssertNotNullOrEmpty(codePathIdentifier, "codePathIdentifier");
		touch();

		final PendingTask blocker = findTask(PendingTask.TaskType.AntiBruteForceDelay, codePathIdentifier);
		int newCounter = 1;
		boolean haveReachedMaxCount = false;
		
		if (blocker != null) {
			Date now = new Date();			
			if (maxCount > 0) {
				newCounter = blocker.getCounter1() + 1;
				if (blocker.getCounter1() == maxCount) {
					if (now.before(blocker.getValidUntil())) {
						System.err.println(now + ": blocking code path '" + codePathIdentifier + "' for session " + Id + " until " + blocker.getValidUntil() + " (maxCount=" + maxCount + ", invocationCounter=" + newCounter + ")");
						throw new WebServiceException("Function blocked due to excessive use. Try again later.", 499);
					}
					else
						newCounter = 1;
				}
				else if (blocker.getCounter1() == maxCount - 1)
					haveReachedMaxCount = true;
			}
			
			if (now.before(blocker.getValidUntil())) {			
				try {
					Thread.sleep(blocker.getValidUntil().getTime() - now.getTime());
				}
				catch (InterruptedException e) {}
			}
			
			removeTask(blocker);					
		}
		
		int newDelay = (haveReachedMaxCount ? delayAfterMaxCountSeconds : delayBeforeMaxCountSeconds);
		Date newBlockingEndTime = DateUtils.addSeconds(new Date(), newDelay);
		addTask(new PendingTask(PendingTask.TaskType.AntiBruteForceDelay, null, codePathIdentifier, null, newCounter, 0, newBlockingEndTime));
	}
	
	/**
	 * find and return the pending task with the given Token1 of the given type if existing, null if not existing
	 */
	public PendingTask findTask(PendingTask.TaskType type, String token1) {
		VNC.AssertNotNullOrEmpty(token1, "token1");
	
		final List<PendingTask> blockingList = getTaskListCopy(type);
		if (blockingList != null) {
			for (PendingTask t : blockingList)
				if (token1.equals(t.getToken1()))
					return t;
		}
		
		return null;
	}
	
	@Override
	public String toString() {
		return String.format("%s %s zAuth=%s %s", this.Id, m_type, ZimbraSession != null ? StringUtils.left(ZimbraSession.getAuthToken(), 10) : "-", getAccount());
	}
}
