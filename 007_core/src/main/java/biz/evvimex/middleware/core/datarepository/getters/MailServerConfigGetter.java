package biz.evvimex.middleware.core.datarepository.getters;

import biz.evvimex.common.VNC;
import biz.evvimex.middleware.core.dataaccess.ZimbraInstance;
import biz.evvimex.middleware.core.datarepository.DirectoryData;
import biz.evvimex.middleware.core.datarepository.TypedKeyedRepository;
import biz.evvimex.middleware.core.datarepository.TypedRepository;
import biz.evvimex.middleware.core.model.MailServerConfig;
import biz.evvimex.middleware.core.model.UserAccount;
import biz.evvimex.middleware.model.MailServerConfigView;
import biz.evvimex.middleware.model.MailServerDirection;

import java.util.Collection;
import java.util.List;

/**
 * Repository for MailServerConfig records. Incoming configs are mirrored as Zimbra mail data
 * sources when the parent facade has Zimbra, so creates, updates and deletes go through this class
 * rather than the base store alone.
 */
public class MailServerConfigGetter extends TypedKeyedRepository<MailServerConfig, Integer> {
	public MailServerConfigGetter(DirectoryData parentFacade) {
		super(MailServerConfig.class, parentFacade);
	}
	
	private class QueryBuilder extends TypedRepository<MailServerConfig>.BaseQueryBuilder {
		private QueryBuilder() {
			super();
		}
		
		public QueryBuilder addAccount(UserAccount account) {
			super.addEquals("userAccount", account);
			return this;
		}
		
		public MailServerConfigGetter.QueryBuilder addMailAddress(String mailAddress) {
			super.addEquals("mailAddress", mailAddress);
			return this;
		}

		public QueryBuilder addDirection(MailServerDirection direction) {
			super.addEquals("direction", direction);
			return this;
		}
	};

	public QueryBuilder query() {
		return new QueryBuilder();
	}
	
	public List<MailServerConfig> getForAccount(UserAccount userAccount) {
		// A null account is rejected here, while the get(...) overloads pass the account into the
		// query unchecked.
		if (userAccount == null) {
			throw new NullPointerException("userAccount is null");
		}
		List<MailServerConfig> result = new QueryBuilder().addAccount(userAccount).selectToList();
		return result;
	}
	
	/**
	 * returns a list of MailServerConfig instances belonging to a UserAccount and a specified email address. 
	 * @param emailAddress the email address
	 * @return a list of MailServerConfig objects referring to emailAddress - there might be multiple objects for incoming/smtp/imap/pop3
	 */
	public List<MailServerConfig> get(UserAccount account, String emailAddress) {
		// This is only a length check, not a format check; "a@b" is the shortest accepted value.
		if (emailAddress == null || emailAddress.length()<3) {
			throw new IllegalArgumentException("Empty or invalid email adress");
		}
		return new QueryBuilder().addAccount(account).addMailAddress(emailAddress).selectToList();
	}

	/**
	 * returns the MailServerConfig instance matching UserAccount, the emailAddress and the direction.
	 * If there are multiple matches, all but the first one found will be deleted and the first one will be returned
	 */
	public MailServerConfig get(UserAccount account, String emailAddress, MailServerDirection direction) {
		if (emailAddress == null || emailAddress.length()<3) {
			throw new IllegalArgumentException("Empty or invalid email adress");
		}
		List<MailServerConfig> configs = new QueryBuilder().addAccount(account).addMailAddress(emailAddress).addDirection(direction).selectToList();
		if (configs.size()<1) { return null; }
		// The first match is taken out of the list before the rest are deleted, so the returned
		// record survives. This needs selectToList to return a mutable list.
		MailServerConfig result = configs.remove(0);
		if (configs.size()>0) {
			warn("multiple configs for ("+account+","+emailAddress+","+direction+") - removing all but first one");
			// This routes through delete(Collection), which deletes each item singly, so duplicate
			// incoming configs also lose their Zimbra data source and allowed sender.
			delete(configs);
		}
		return result;
	}
	
	/**
	 * Stores a configuration for an email account in the data store.
	 * @param userAccount The associated UserAccount
	 * @param config the configuration as a MailServerConfigView object
	 * @return true if a previous entry existed (for incoming configs with Zimbra: including an existing Zimbra data source), false otherwise
	 */
	public boolean setConfig(UserAccount userAccount, MailServerConfigView config) {
		// The address is normalized before the lookup so that the lookup and the stored value use
		// the same form.
		config.setMailAddress(VNC.assertAndUnifyEMailAddress(config.getMailAddress()));
		MailServerDirection direction = config.getDirection();
		// This may delete duplicate records as a side effect.
		MailServerConfig storeObj = get(userAccount,config.getMailAddress(),direction);
		debug("setConfig("+userAccount+", "+config+") storeObj = "+storeObj);
		boolean existedBefore = (storeObj != null);
		if (direction == MailServerDirection.INCOMING && ParentFacade.HasZimbra) {
			ZimbraInstance zimbra = ParentFacade.getZimbra();
			// A stored record whose data source is gone counts as new, so the method returns false
			// and a data source is created.
			if (existedBefore && 
				 ( !storeObj.hasZimbraDataSourceId() || 
						!zimbra.user_DataSourceExists(storeObj.getZimbraDataSourceId())
				 )
			   ) {
				//a stored config without an existing Zimbra data source needs a new data source
				existedBefore = false;	
			}
			if (existedBefore) {
				// The stored Zimbra ids are carried over so that the modify call targets the
				// existing data source.
				config.setZimbraDataSourceId(storeObj.getZimbraDataSourceId());
				config.setZimbraFolderId(storeObj.getZimbraFolderId());
				zimbra.user_ModifyMailDataSource(config);
			} else {
				zimbra.user_CreateMailDataSource(config);
				zimbra.admin_addAllowedExternalEMailSender(userAccount,config.getMailAddress());
			}
		}
		// This branches on storeObj, not existedBefore, so a record whose data source vanished is
		// updated in place rather than duplicated.
		if (storeObj != null) {
			//found object, update and overwrite
			storeObj.updateFrom(config, false);	
		} else {
			//no such object yet, create new
			storeObj = new MailServerConfig(config, false);
		}
		storeObj.setUserAccount(userAccount);
		debug("setConfig("+userAccount+", "+config+") saving storeObj = "+storeObj);
		this.save(storeObj);
		return existedBefore;
	}

	public void delete(UserAccount account, String emailAddress, MailServerDirection direction) {
		debug("delete1("+account+", "+emailAddress+", "+direction+")");
		for (MailServerConfig c : query().addAccount(account).addMailAddress(emailAddress).addDirection(direction).selectToList()) {
			delete(c);
		}
	}

	public void delete(UserAccount account, String emailAddress) {
		// This matches all directions for the address.
		for (MailServerConfig c : query().addAccount(account).addMailAddress(emailAddress).selectToList()) {
			delete(c);
		}
	}

	public void delete(UserAccount account) {
		for (MailServerConfig c : query().addAccount(account).selectToList()) {
			delete(c);
		}
	}

	
	@Override
	public void delete(MailServerConfig config) {
		debug("delete2("+config+")");
		if (config.getDirection() == MailServerDirection.INCOMING) {
			if (ParentFacade.HasZimbra) {
				ParentFacade.getZimbra().user_DeleteMailDataSource(config.toViewModel());
				ParentFacade.getZimbra().admin_removeAllowedExternalEMailSender(config.getUserAccount(),config.getMailAddress());
			} else {
				info("Zimbra not configured. Not removing incoming external mail account '"+config+"' from Zimbra.");
			}
		}
		super.delete(config);
	}

	@Override
	protected void delete(Collection<MailServerConfig> objects) {
		for (MailServerConfig o : objects) {
			delete(o);
		}
	}
	
}
