/*
 * Stores string values under a pair of entry type and string key, and offers put, get and delete
 * by that pair. Lookups go straight to the persistence manager by an identity built from type and
 * key. Deletion instead goes through the inherited query builder and matches both fields.
 */
package biz.evvimex.middleware.core.datarepository.getters;

import biz.evvimex.common.VNC;
import biz.evvimex.middleware.core.datarepository.DirectoryData;
import biz.evvimex.middleware.core.datarepository.TypedRepository;
import biz.evvimex.middleware.core.model.KeyValueEntryType;
import biz.evvimex.middleware.core.model.KeyValue_SS_Entry;

import java.util.List;

import javax.jdo.JDOObjectNotFoundException;

public class KeyValue_SS_EntryGetter extends TypedRepository<KeyValue_SS_Entry> {
	
	/**
	 * Each add method appends an equality condition on one field, and the conditions are joined
	 * with && when the query runs.
	 */
	public class QueryBuilder extends TypedRepository<KeyValue_SS_Entry>.BaseQueryBuilder{
		
		public QueryBuilder addType(KeyValueEntryType type){
			VNC.AssertNotNull(type, "type");
			super.addMatchValue("type", "==", type);
			return this;
		}
		
		public QueryBuilder addKey(String key){
			VNC.AssertNotNull(key, "key");
			super.addMatchValue("key", "==", key);
			return this;
		}
	}
	
	/**
	 * Creates a new instance of the class
	 */
	public KeyValue_SS_EntryGetter(DirectoryData context) {
		super(KeyValue_SS_Entry.class, context);
	}
	
	public QueryBuilder query(){
		return new QueryBuilder();
	}
	
	/**
	 * Upserts the value: returns true when an entry for type and key already existed and only its
	 * value was replaced and saved, and false when a new entry was created and saved.
	 */
	public boolean put(KeyValueEntryType type, String key, String value){
		KeyValue_SS_Entry existing = getEntry(type, key);
		if(existing != null){
			existing.setValue(value);
			save(existing);
			return true;
		} else {
			save(new KeyValue_SS_Entry(type, key, value));
			return false;
		}
		
	}
	
	public String getValue(KeyValueEntryType type, String key){
		KeyValue_SS_Entry match = getEntry(type, key);
		if(match != null)
			return match.getValue();
		return null;
	}
	
	/**
	 * Deletes through a query on key and type rather than by identity, and returns true if at
	 * least one entry was removed.
	 */
	public boolean delete(KeyValueEntryType type, String key){
		return query().addKey(key).addType(type).executeDelete() > 0;
	}
	
	public KeyValue_SS_Entry getEntry(KeyValueEntryType type, String key ){
		try {
			// The identity is the string form of type, a colon, then key, so a type printing as T
			// with key "a" gives "T:a". A missing object raises JDOObjectNotFoundException, which
			// becomes null here so that put and getValue can test for absence.
			return (KeyValue_SS_Entry) super.m_pm().getObjectById(KeyValue_SS_Entry.class, type+":"+key);
		} catch (JDOObjectNotFoundException ex) {
			return null;
		}
	}
	
	@Override
	public List<KeyValue_SS_Entry> getAll(){
		return super.getAll();
	}
}
