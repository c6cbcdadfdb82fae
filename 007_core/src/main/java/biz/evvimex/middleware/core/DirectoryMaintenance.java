/*
 * Purges directory data in two maintenance passes over the shared DirectoryData singleton. One
 * pass permanently deletes companies whose deletion timestamp falls at or before a cutoff date,
 * and user accounts in the Deleted state whose last state change falls at or before it. The other
 * pass, cleanup, drops property values and relations that point at objects no longer found by type
 * and key. Each step is committed on its own: companies before accounts, and property values
 * before relations. A failure in a later step therefore leaves the earlier step committed.
 */
package biz.evvimex.middleware.core;

import biz.evvimex.common.VNC;
import biz.evvimex.middleware.commons.annotations.CLIDevCommand;
import biz.evvimex.middleware.core.datarepository.DirectoryData;
import biz.evvimex.middleware.core.logging.Log;
import biz.evvimex.middleware.core.model.ObjectRelation;
import biz.evvimex.middleware.core.model.ObjectTypes;
import biz.evvimex.middleware.core.model.OrgUnit;
import biz.evvimex.middleware.core.model.PropertyDefinition;
import biz.evvimex.middleware.core.model.PropertyValue;
import biz.evvimex.middleware.core.model.UserAccount;
import biz.evvimex.middleware.model.AccountState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DirectoryMaintenance {

	private static final DirectoryData data = DirectoryData.SingletonInstance;

	public static void removeDeletedDataOlderThan(Date date){
		VNC.AssertNotNull(date, "date");

		// Companies are deleted and committed before accounts are searched, so the account pass
		// runs against the store after company removal.
		for(OrgUnit timedOutCompany : findTimedOutCompanies(date)){
			data.OrgUnits().delete(timedOutCompany);
		}
		data.getDataStore().commit();

		for(UserAccount timedOutAccount : findTimedOutUserAccounts(date)){
			data.UserAccounts().delete(timedOutAccount);
		}
		data.getDataStore().commit();
	}

	private static Collection<UserAccount> findTimedOutUserAccounts(Date date){
		List<UserAccount> result = new ArrayList<>();
		for(UserAccount u : data.UserAccounts().getAll()){
			Date lastMDate = u.getLastStateChange();
			// The cutoff is inclusive: an account whose last state change equals the date is
			// removed too, but only if its state is Deleted.
			if(u.getAccountState() == AccountState.Deleted
					&& (lastMDate.before(date) || lastMDate.equals(date))){
				result.add(u);
			}
		}
		return result;
	}

	private static Collection<OrgUnit> findTimedOutCompanies(Date date){
		PropertyDefinition companyDeleted = data.PropertyDefinitions().StandardProperties.Company_deleted();
		List<PropertyValue> deletedCompanies = data.PropertyValues().get(companyDeleted);
		List<Integer> deletedCompanyIdsTimedOut = new ArrayList<Integer>();
		for(PropertyValue deletedCompanyEntry : deletedCompanies){
			// The property text is read as epoch milliseconds; for example a text of "1000" gives
			// a Date one second after the epoch, which is selected for any equal or later cutoff.
			Long deleteTimeStamp = VNC.tryParseLong(deletedCompanyEntry.getValueText());
			// Empty or unparseable texts are skipped with a warning, so such a company is never
			// selected here.
			if(deleteTimeStamp == null){
				warn("deletedCompany entry for company id " + deletedCompanyEntry.getTargetObjectId() + " has no date. Company might never be removed.");
				continue;
			}
			Date deleteDate = new Date(deleteTimeStamp);
			if(deleteDate.before(date) || deleteDate.equals(date)){
				deletedCompanyIdsTimedOut.add(deletedCompanyEntry.getTargetObjectId());
			}
		}
		// Only ids are collected in the loop; the OrgUnit objects are fetched in one batch at the
		// end.
		return data.OrgUnits().getByIds(deletedCompanyIdsTimedOut);
	}

	@CLIDevCommand(description="directory maintenance: clean up")
	public static void cleanup(){
		removeStrayPropertyValues();
		data.getDataStore().commit();
		removeStrayRelations();
		data.getDataStore().commit();
	}

	/**
	 * Groups ids into a set per object type, so a target referenced many times is looked up only
	 * once; for example three values on user 5 yield the single entry 5 under that type.
	 */
	private static void keyMapPut(HashMap<ObjectTypes, Set<Integer>> keyMap, ObjectTypes type, int id){
		Set<Integer> keySet = keyMap.get(type);
		if(keySet == null){
			keyMap.put(type, keySet = new HashSet<>());
		}
		keySet.add(id);
	}

	private static void removeStrayPropertyValues(){
		List<PropertyValue> allPVs = data.PropertyValues().getAll();
		info("examining " + allPVs.size() + " property values");
		HashMap<ObjectTypes, Set<Integer>> keyMap = new HashMap<>();
		for(PropertyValue pv : allPVs){
			keyMapPut(keyMap, pv.getTargetType(), pv.getTargetObjectId());
		}
		for(Map.Entry<ObjectTypes, Set<Integer>> perType : keyMap.entrySet()){
			Set<Integer> keySet = perType.getValue();
			ObjectTypes type = perType.getKey();
			for(Integer key : keySet){
				// A null lookup means the target object is gone, so every property value for that
				// type and id is removed in one call.
				if(data.getByTypeAndKey(type, key) == null){
					info("removing PropertyValues for " + type + ":" + key);
					data.PropertyValues().remove(type, key);
				}
			}
		}
	}

	private static void removeStrayRelations(){
		List<ObjectRelation> allRelations = data.Relations().getAll();
		info("examining " + allRelations.size() + " relations");
		HashMap<ObjectTypes, Set<Integer>> keyMap = new HashMap<>();
		for(ObjectRelation r : allRelations){
			// Each relation can reference up to three objects; an endpoint whose type is null is
			// not checked.
			if(r.getDefiningObjectType() != null){
				keyMapPut(keyMap, r.getDefiningObjectType(), r.getDefiningObjectId());
			}
			if(r.getLeftType() != null){
				keyMapPut(keyMap, r.getLeftType(), r.getLeftId());
			}
			if(r.getRightType() != null){
				keyMapPut(keyMap, r.getRightType(), r.getRightId());
			}
		}
		for(Map.Entry<ObjectTypes, Set<Integer>> perType : keyMap.entrySet()){
			Set<Integer> keySet = perType.getValue();
			ObjectTypes type = perType.getKey();
			for(Integer key : keySet){
				// If any one endpoint is missing, all relations touching that object are removed,
				// not only the relation that revealed it.
				if(data.getByTypeAndKey(type, key) == null){
					info("removing Relations for " + type + ":" + key);
					data.Relations().removeAllRelationsForObject(type, key);
				}
			}
		}
	}

	/**
	 * These log helpers tag each message with this class's simple name.
	 */
	private static void info(String message){
		Log.info(DirectoryMaintenance.class.getSimpleName(), message);
	}

	@SuppressWarnings("unused")
	private static void debug(String message){
		Log.debug(DirectoryMaintenance.class.getSimpleName(), message);
	}

	private static void warn(String message){
		Log.warning(DirectoryMaintenance.class.getSimpleName(), message);
	}

	@SuppressWarnings("unused")
	private static void error(String message){
		Log.error(DirectoryMaintenance.class.getSimpleName(), message);
	}
}
