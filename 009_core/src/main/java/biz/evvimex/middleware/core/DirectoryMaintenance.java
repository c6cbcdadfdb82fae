/*
 * Purges directory data in two passes. One pass removes org units and user accounts marked as
 * deleted at or before a threshold. The other, cleanup, removes property values and relations
 * whose referenced object no longer resolves through getByTypeAndKey. A company's deletion time
 * comes from its Company_deleted property value, while a user's comes from an account state of
 * Deleted plus the last state change. Every phase commits the shared store before the next phase
 * starts.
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
	/**
	 * Every method reads and writes through this one shared instance, and each commit here goes to
	 * its data store.
	 */
	private static final DirectoryData data = DirectoryData.SingletonInstance;

	/**
	 * The threshold is inclusive: a record deleted exactly at the threshold is removed. Companies
	 * are deleted and committed before users are looked up.
	 */
	public static void removeDeletedDataOlderThan(Date threshold) {
		VNC.AssertNotNull(threshold, "date");

		// Remove companies that have reached the timeout
		Collection<OrgUnit> companies2remove = findTimedOutCompanies(threshold);
		for (OrgUnit company : companies2remove) {
			data.OrgUnits().delete(company);
		}
		data.getDataStore().commit();

		// Remove Users that have reached the timeout
		Collection<UserAccount> users2remove = findTimedOutUserAccounts(threshold);
		for (UserAccount user : users2remove) {
			data.UserAccounts().delete(user);
		}
		data.getDataStore().commit();
	}

	private static Collection<UserAccount> findTimedOutUserAccounts(Date threshold) {
		List<UserAccount> retval = new ArrayList<UserAccount>();
		Collection<UserAccount> users = data.UserAccounts().getAll();
		for (UserAccount user : users) {
			Date stateChange = user.getLastStateChange();
			// Because && short-circuits, only Deleted accounts reach the date test; with a 10:00
			// threshold, a change at 10:00 qualifies, 10:01 does not.
			if (user.getAccountState() == AccountState.Deleted
					&& (stateChange.before(threshold) || stateChange.equals(threshold))) {
				retval.add(user);
			}
		}
		return retval;
	}

	private static Collection<biz.evvimex.middleware.core.model.OrgUnit> findTimedOutCompanies(Date threshold) {
		// Each deleted company carries one property value of this definition, whose text holds the
		// deletion time as milliseconds since the epoch.
		PropertyDefinition deletedCompany = data.PropertyDefinitions().StandardProperties.Company_deleted();
		List<PropertyValue> deletedCompanyValues = data.PropertyValues().get(deletedCompany);

		List<Integer> companies2remove = new ArrayList<Integer>();


		for (PropertyValue deletedCompanyVal : deletedCompanyValues) {
			Long parsedValue = VNC.tryParseLong(deletedCompanyVal.getValueText());
			// Text that does not parse only logs a warning, so that company is skipped on every
			// run until its value holds a number.
			if (parsedValue == null) {
				warn("deletedCompany entry for company id " + deletedCompanyVal.getTargetObjectId() + " has no date. Company might never be removed.");
				continue;
			}

			// For example, the text "0" gives the epoch start, which lies before any later
			// threshold, so that company is removed.
			Date delDate = new Date(parsedValue);
			if (delDate.before(threshold) || delDate.equals(threshold)) {
				companies2remove.add(deletedCompanyVal.getTargetObjectId());
			}
		}

		// Ids are collected first and resolved to org units in a single lookup.
		return data.OrgUnits().getByIds(companies2remove);
	}

	@CLIDevCommand(description = "directory maintenance: clean up")
	public static void cleanup() {
		// Property values are cleared and committed before relations are examined.
		removeStrayPropertyValues();
		data.getDataStore().commit();

		removeStrayRelations();
		data.getDataStore().commit();
	}

	/**
	 * The set for a type is created on first use, and duplicate ids collapse; three values
	 * targeting the same type and id 5 yield one entry.
	 */
	private static void keyMapPut(HashMap<ObjectTypes, Set<Integer>> keyMap, ObjectTypes type, int id) {
		Set<Integer> keySet = keyMap.get(type);
		if (keySet == null) {
			keySet = new HashSet<>();
			keyMap.put(type, keySet);
		}
		keySet.add(id);
	}

	private static void removeStrayPropertyValues() {
		List<PropertyValue> propertyValues = data.PropertyValues().getAll();
		info("examining " + propertyValues.size() + " property values");
		HashMap<ObjectTypes, Set<Integer>> keyMap = new HashMap<>();
		for (PropertyValue val : propertyValues) {
			// Grouping by type and id means each referenced object is looked up once, however many
			// values point at it.
			keyMapPut(keyMap, val.getTargetType(), val.getTargetObjectId());
		}

		for (Map.Entry<ObjectTypes, Set<Integer>> entry : keyMap.entrySet()) {
			Set<Integer> value = entry.getValue();
			ObjectTypes type = entry.getKey();
			for (Integer id : value) {
				// A null lookup means the target is gone; one remove call drops all of that
				// object's values at once.
				if (data.getByTypeAndKey(type, id) == null) {
					info("removing PropertyValues for " + type + ":" + id);
					data.PropertyValues().remove(type, id);
				}
			}
		}
	}

	private static void removeStrayRelations() {
		List<ObjectRelation> relations = data.Relations().getAll();
		info("examining " + relations.size() + " relations");
		HashMap<ObjectTypes, Set<Integer>> keyMap = new HashMap<>();
		for (ObjectRelation relation : relations) {
			// A relation can reference up to three objects, and an end with a null type is
			// skipped, so only typed references are checked.
			if (relation.getDefiningObjectType() != null) {
				keyMapPut(keyMap, relation.getDefiningObjectType(), relation.getDefiningObjectId());
			}
			if (relation.getLeftType() != null) {
				keyMapPut(keyMap, relation.getLeftType(), relation.getLeftId());
			}
			if (relation.getRightType() != null) {
				keyMapPut(keyMap, relation.getRightType(), relation.getRightId());
			}
		}

		for (Map.Entry<ObjectTypes, Set<Integer>> entry : keyMap.entrySet()) {
			Set<Integer> value = entry.getValue();
			ObjectTypes type = entry.getKey();
			for (Integer id : value) {
				if (data.getByTypeAndKey(type, id) == null) {
					info("removing Relations for " + type + ":" + id);
					// Every relation touching the missing object is removed, not only the ones
					// seen during collection.
					data.Relations().removeAllRelationsForObject(type, id);
				}
			}
		}

	}

	private static void info(String message) {
		// The logging helpers tag each message with this class's name as the source.
		Log.info("DirectoryMaintenance", message);
	}

	private static void debug(String message) {
		Log.debug("DirectoryMaintenance", message);
	}

	private static void warn(String message) {
		Log.warning("DirectoryMaintenance", message);
	}

	@SuppressWarnings("unused")
	private static void error(String message) {
		Log.error("DirectoryMaintenance", message);
	}
}
