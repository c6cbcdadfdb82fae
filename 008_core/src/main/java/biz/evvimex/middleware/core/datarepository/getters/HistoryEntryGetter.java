package biz.evvimex.middleware.core.datarepository.getters;

import biz.evvimex.common.VNC;
import biz.evvimex.middleware.core.datarepository.DirectoryData;
import biz.evvimex.middleware.core.datarepository.TypedRepository;
import biz.evvimex.middleware.core.model.HistoryEntry;
import biz.evvimex.middleware.core.model.UserAccount;
import biz.evvimex.middleware.model.HistoryEntryClass;

import java.util.Collection;
import java.util.List;

/**
 * allows access and manipulation of persistent history entries
 */
public class HistoryEntryGetter extends TypedRepository<HistoryEntry> {
	
	/**
	 * Fluent builder over history entries. Each call adds an ANDed condition.
	 */
	public class QueryBuilder extends TypedRepository<HistoryEntry>.BaseQueryBuilder{
	
		public QueryBuilder addHistoryEntryClass(HistoryEntryClass historyClass){
			VNC.AssertNotNull(historyClass, "historyClass");
			super.addMatchValue("historyClass", "==", historyClass);
			return this;
		}
		
		public QueryBuilder addKey(String key){
			VNC.AssertNotNull(key, "key");
			super.addMatchValue("key", "==", key);
			return this;
		}
		
		public QueryBuilder addKeys(List<String> matchKeys){
			VNC.AssertNotNull(matchKeys, "keys");
			// Matches any of the keys. An empty list is rejected by addMatchValues, and so is a
			// null element.
			super.addMatchValues("key", "==", matchKeys.toArray());
			return this;
		}
		/**
		 * sets which entries to find by UserExperiencePreferenceName
		 * @param prefName
		 * @return
		 */
		public QueryBuilder addPrefName(String prefName) {
			VNC.AssertNotNull(prefName, "prefName");
			// The value is lowercased, so only entries stored with a lowercase preference name
			// match.
			super.addMatchValue("preferenceName", "==", prefName.toLowerCase());
			return this;
		}
		
		
		/**
		 * sets which entries to find by the user account they belong to
		 * @param userAccount the user account to filter by, or null if only non-user items should be returned
		 * @return
		 */
		public QueryBuilder addUserAccount(UserAccount userAccount) {
			// A null account cannot give a parameter type, so addMatchNull is used with
			// UserAccount.class to find entries without a user.
			if(userAccount == null)
				super.addMatchNull("userAccount", "==", UserAccount.class);
			else
				super.addMatchValue("userAccount", "==", userAccount);
			return this;
		}
		
		/**
		 * restricts which history items to count and retrieve to the ones whose 
		 * timestamp is not before the specified one
		 * @param limitTimeStamp the earliest timestamp to include
		 * @param inclusive whether entries at exactly limitTimeStamp are included
		 * @return
		 */
		public QueryBuilder notBefore(long limitTimeStamp, boolean inclusive){
			// limitTimeStamp is autoboxed, so the parameter is declared as java.lang.Long.
			super.addMatchValue("timeStamp", inclusive ? ">= " : ">", limitTimeStamp);
			return this;
		}
		
		/**
		 * restricts which history items to count and retrieve to the ones whose 
		 * timestamp is not after the specified one
		 * @param limitTimeStamp the latest timestamp to include
		 * @param inclusive whether entries at exactly limitTimeStamp are included
		 * @return
		 */
		public QueryBuilder notAfter(long limitTimeStamp, boolean inclusive){
			super.addMatchValue("timeStamp", inclusive ? "<= " : "<", limitTimeStamp);
			return this;
		}
		
		public QueryBuilder orderByTimestampDescending(){
			// Newest entries come first.
			super.setOrdering("timeStamp", "DESC");
			return this;
		}
		
		
		/**
		 * limits the result to count entries starting at offset
		 * @param count
		 * @param offset
		 */
		public QueryBuilder setRange(int count, int offset){
			// Count 10 with offset 20 returns entries 20 to 29 of the filtered, ordered result.
			super.setRangeInternal(count, offset);
			return this;
		}
	}
	
	/**
	 * Creates a new instance of the class
	 */
	public HistoryEntryGetter(DirectoryData context) {
		super(HistoryEntry.class, context);
	}
	
	public QueryBuilder query(){
		return new QueryBuilder();
	}
	
	public void put(HistoryEntryClass type, UserAccount user, String key, long timeStamp, String historyValue){
		// Always creates a new entry. No existing entry is looked up or replaced.
		save(new HistoryEntry(type, key, timeStamp, historyValue, user));
	}
	
	@Override 
	public Collection<HistoryEntry> save(Collection<HistoryEntry> entries){
		return super.save(entries);
	}
}
