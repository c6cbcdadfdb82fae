/*
 * Stores per-account mail server settings keyed by account, mail address and direction, and
 * mirrors incoming ones as mail data sources on the Zimbra instance when the parent facade has
 * one. Lookups go through a QueryBuilder that collects equality filters, and the three-key get
 * keeps only the first match and deletes the rest. setConfig normalises the address, finds the
 * stored record, then either modifies the existing Zimbra data source or creates one and allows
 * the address as an external sender, and finally saves the record. Each delete path ends in the
 * single-item delete, which detaches incoming configs from Zimbra before removing the record.
 */
package biz.evvimex.middleware.core.datarepository.getters;

import biz.evvimex.common.VNC;
import biz.evvimex.middleware.core.dataaccess.ZimbraInstance;
import biz.evvimex.middleware.core.datarepository.DirectoryData;
import biz.evvimex.middleware.core.datarepository.TypedKeyedRepository;
import biz.evvimex.middleware.core.model.MailServerConfig;
import biz.evvimex.middleware.core.model.UserAccount;
import biz.evvimex.middleware.model.MailServerConfigView;
import biz.evvimex.middleware.model.MailServerDirection;

import java.util.Collection;
import java.util.List;

public class MailServerConfigGetter extends TypedKeyedRepository<MailServerConfig,Integer> {

	public MailServerConfigGetter( DirectoryData parent ) {
		super( MailServerConfig.class, parent);
	}
	
	/**
	 * Each add method appends one equality filter on a stored field and returns the builder, so
	 * filters chain until selectToList runs the query.
	 */
	private class QueryBuilder extends BaseQueryBuilder {
		public QueryBuilder addAccount( UserAccount account ) {
			addEquals( "userAccount", account );
			return this;
		}
		public QueryBuilder addMailAddress( String mailAddress ) {
			addEquals("mailAddress", mailAddress );
			return this;
		}
		public QueryBuilder addDirection(MailServerDirection direction) {
			addEquals("direction", direction );
			return this;
		}
	};
	public QueryBuilder query() { return new QueryBuilder(); }
	
	public List<MailServerConfig> getForAccount(UserAccount userAccount) {
		if(userAccount == null) throw new NullPointerException("userAccount is null");
		return query().addAccount(userAccount).selectToList();
	}

	public List<MailServerConfig> get(UserAccount account, String mailAddress) {
		// Rejects null and any address shorter than three characters, e.g. "a@" with length 2,
		// before any query runs.
		if(mailAddress == null || mailAddress.length() < 3) throw new IllegalArgumentException("Empty or invalid email adress");
		return query().addAccount(account).addMailAddress(mailAddress).selectToList();
	}
	
	public MailServerConfig get(UserAccount userAccount, String mailAddress, MailServerDirection direction) {
		if(mailAddress == null || mailAddress.length() < 3) 
			throw new IllegalArgumentException("Empty or invalid email adress");
		List<MailServerConfig> end = query().addAccount(userAccount).addMailAddress(mailAddress).addDirection(direction).selectToList();
		// No match returns null, which setConfig takes as the signal to create a new record and
		// data source.
		if(end.size() < 1) return null;
		// Removing the first element leaves only the surplus matches in end, so the delete below
		// keeps the returned record; e.g. three matches return the first and delete the other two.
		MailServerConfig ret = end.remove(0);
		if(end.size() > 0) {
			warn("multiple configs for (" + userAccount + "," + mailAddress + "," + direction + ") - removing all but first one");
			delete(end);
		}
		return ret;
	}
	
	
	/**returns false if no stored config existed or a new MailDataSource was created.*/
	public boolean setConfig(UserAccount userAccount, MailServerConfigView config) {
		// Normalised first so the lookup, the stored record and the Zimbra calls all see the same
		// address form.
		config.setMailAddress(VNC.assertAndUnifyEMailAddress(config.getMailAddress()));

		MailServerDirection config_direction = config.getDirection();
		MailServerConfig storeObj = get(userAccount, config.getMailAddress(), config_direction);
		
		boolean createZimbraDataSource = false;
		debug("setConfig(" + userAccount + ", " + config + ") storeObj = " + storeObj);
		// A missing stored record always means a new data source; the method returns the negation
		// of this flag.
		createZimbraDataSource = storeObj == null;
		if(config_direction == MailServerDirection.INCOMING && ParentFacade.HasZimbra) {
			ZimbraInstance zimbra = ParentFacade.getZimbra();
			if(!createZimbraDataSource) {
				// An existing record still needs a new data source when it has no data source id
				// or that id no longer exists on the server.
				if(storeObj == null || !storeObj.hasZimbraDataSourceId() || !zimbra.user_DataSourceExists( storeObj.getZimbraDataSourceId() )) 
					createZimbraDataSource = true;
				}
			if(!createZimbraDataSource) {
				// use existing data source
				config.setZimbraDataSourceId( storeObj.getZimbraDataSourceId() );
				config.setZimbraFolderId( storeObj.getZimbraFolderId() );
				
				zimbra.user_ModifyMailDataSource( config );
			} else {
				zimbra.user_CreateMailDataSource( config );
				zimbra.admin_addAllowedExternalEMailSender( userAccount, config.getMailAddress() );
			}
		}
		// Outgoing configs, and all configs when no Zimbra instance is configured, skip the block
		// above and are only stored here.
		if(storeObj != null) {// update config in ObjectStore
			storeObj.updateFrom( config, false );
		}
		else {
			storeObj = new MailServerConfig(config, false);	
		}
		
		// Set after updateFrom or the constructor so the saved record is always tied to the given
		// account.
		storeObj.setUserAccount( userAccount);
		debug("setConfig(" + userAccount + ", " + config + ") saving storeObj = " + storeObj );
		save(storeObj);
		// True only when an existing record was reused together with its data source; first-time
		// setup returns false.
		return !createZimbraDataSource;
	}
	
	public void delete(UserAccount userAccount, String mailAddress, MailServerDirection direction) {
		debug("delete1(" + userAccount + ", " + mailAddress + ", " + direction + ")");
		for(MailServerConfig i: query().addAccount(userAccount).addMailAddress(mailAddress).addDirection(direction).selectToList())
			delete(i);
	}
	
	public void delete(UserAccount userAccount, String mailAddress) {
		for(MailServerConfig i: query().addAccount(userAccount).addMailAddress(mailAddress).selectToList())
			delete(i);
	}
	
	public void delete(UserAccount userAccount) {
		for(MailServerConfig i: query().addAccount(userAccount).selectToList())
			delete(i);
	}
	

	/**
	 * Incoming configs are removed from Zimbra before the record, so every bulk delete in this
	 * class also cleans up Zimbra.
	 */
	@Override
	public void delete(MailServerConfig item) {
		debug("delete2(" + item + ")");
		if(item.getDirection() == MailServerDirection.INCOMING) {
			if( ParentFacade.HasZimbra)	{
				ParentFacade.getZimbra().user_DeleteMailDataSource(item.toViewModel());
				ParentFacade.getZimbra().admin_removeAllowedExternalEMailSender( item.getUserAccount(), item.getMailAddress() );
			} else {
				info("Zimbra not configured. Not removing incoming external mail account '" + item + "' from Zimbra.");
			}
		}
		super.delete(item);
	}

	/**
	 * Routes each item through the single-item delete, so the duplicates dropped in get also lose
	 * their Zimbra data source.
	 */
	@Override
	protected void delete( Collection<MailServerConfig> items ) {
		for(MailServerConfig item: items)
			delete(item);
	}

}
