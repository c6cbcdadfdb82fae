package biz.evvimex.middleware.core.datarepository;

import biz.evvimex.common.VNC;
import biz.evvimex.middleware.core.model.BaseObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.jdo.Query;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * Consolidates important Get/Save/Delete type methods for Repository 
 * classes such that those don't need to be implemented in every subclass
 */
public class TypedRepository<TObject extends BaseObject> extends BaseRepository
{
	/**
	 * Same class as passed to the base constructor, kept with its type parameter so extents and
	 * casts stay typed to TObject.
	 */
	protected final Class<TObject> TargetClassTyped;
	
	
	/**
	 * Creates a new instance of the class
	 * @param targetClass the PersistenceCapable type that this Repository instance deals with
	 * @param context the DirectoryData instance providing database access
	 */
	public TypedRepository(Class<TObject> targetClass, DirectoryData context) {
		super(targetClass, context);
		TargetClassTyped = targetClass;
	}
	
	/**
	 * saves a collection of objects
	 * @param collection the objects to save
	 * @return
	 */
	protected Collection<TObject> save(Collection<TObject> collection) {
		// A null collection fails here. The returned collection holds the persistent instances JDO
		// hands back, and callers should use those.
		VNC.AssertNotNull(collection, "Collection of objects to persist");
			return m_pm().makePersistentAll(collection);
	}
	
	/**
	 * saves an object and returns it
	 * @param object the Object to save
	 * @return
	 */
	protected TObject save(TObject object) {
		VNC.AssertNotNull(object, "Object to persist");
		// Use the returned object: JDO may return a different persistent instance than the one
		// passed in, for example for a detached object.
		return m_pm().makePersistent(object);
	}
	
	/**
	 * deletes a list of objects
	 * @param collection the objects to delete
	 */
	protected void delete(Collection<TObject> collection) {
		VNC.AssertNotNull(collection, "Collection of objects to delete");
		m_pm().deletePersistentAll(collection);
	}
	
	/**
	 * deletes an object
	 * @param object the object to delete
	 */
	protected void delete(TObject object) {
		VNC.AssertNotNull(object, "Object to delete");
		m_pm().deletePersistent(object);
	}
	
	/**
	 * retrieves all objects managed by this instance
	 * @return List containing all instances managed by this repository
	 */
	protected List<TObject> getAll(){
		// Copies the whole extent into a new list. With the JDO default, instances of subclasses
		// are included too.
		ArrayList<TObject> result = new ArrayList<TObject>();
		for(BaseObject obj : m_pm().getExtent(TargetClassTyped)){
			result.add((TObject) obj);
		}
		
		return result;
	}
	/**
	 * Retrieves all objects managed by this instance, restricted to those
	 * where the specified field has the specified value
	 * @param where
	 * @param param
	 * @param paramValue
	 * @return
	 */
	protected List<TObject> getWhere(String where, String param, Object paramValue) {
		return this.getWhere(where, new String[]{param}, new Object[]{paramValue});
	}
	/**
	 * Retrieves all objects managed by this instance, restricted to those
	 * matching the specified predicate
	 * @param where
	 * @return
	 */
	protected List<TObject> getWhere(String where) {
		return getWhere(where, new String[0], new Object[0]);
	}
	
	/**
	 * Retrieves all objects managed by this instance, restricted to those
	 * matching the predicate built by concatenating the passed parts
	 * @param whereParts the parts of the predicate string
	 * @return
	 */
	protected List<TObject> getWhere(String... whereParts) {
		// Parts are joined with no separator, so callers supply their own spaces and operators.
		// With exactly one or three String arguments, Java picks the fixed-arity overloads above,
		// so this method never runs for those counts.
		StringBuffer where = new StringBuffer();
		for(String part : whereParts) {
			where.append(part);
		}
		return getWhere(where.toString(), new String[0], new Object[0]);
	}
	
	/**
	 * Retrieves all objects managed by this instance, restricted to those
	 * where the specific fields have the respective values
	 * @param where the predicate string which restricts the entries to fetch
	 * @param paramList list of names of the parameter that occur in the predicate string 
	 * @param valueList list of values of parameters that occur in the predicate string
	 * @return
	 */
	protected List<TObject> getWhere(String where, String[] paramList, Object... valueList) {
		// Names and values are matched by position, so both arrays must have the same length and
		// order.
		return getWhere(where, Arrays.asList(paramList), Arrays.asList(valueList));
	}
	
	
	protected List<TObject> getWhere(String resultPredicate, Collection<String> paramList, Collection<Object> valuesList) {
		return getWhere(resultPredicate, paramList, valuesList, null, null, null);
	}
	
	/**
	 * Retrieves all objects managed by this instance, limited to those that match the specified query parameters
	 * @param resultPredicate the result filter predicate in JDOQL
	 * @param paramList names of the parameters as they occur in the resultPredicate 
	 * @param valuesList values to substitute for parameter names
	 * @param resultCount maximum number of result items to retrieve; null signals takes all items
	 * @param resultOffset offset of first item to return
	 * @param ordering expression specifying the ordering of the results
	 * @return
	 */
	protected List<TObject> getWhere(String resultPredicate, Collection<String> paramList
								, Collection<Object> valuesList, Integer resultCount, Integer resultOffset, String ordering) {
		// Candidate class is the base class's TargetClass. Parameters are declared as "type name"
		// pairs, e.g. "java.lang.String p0,java.util.Date p1".
		Query q = m_pm().newQuery(TargetClass, resultPredicate);
		addParams(q, paramList);
		
		// A range applies only when both count and offset are set. setRange takes a start and an
		// exclusive end, so count 20 with offset 40 becomes setRange(40, 60), which gives items 40
		// to 59.
		if(resultCount != null && resultOffset != null)
			q.setRange(resultOffset, resultOffset+resultCount);
		if(ordering != null)
			q.setOrdering(ordering);
		// Values are bound in order to the declared parameters, so valuesList must follow the
		// order of paramList.
		Object result = q.executeWithArray(valuesList.toArray());
		return new ArrayList<TObject>((Collection<TObject>) result);
	}
	
	
	/**
	 * 
	 * @param predicate
	 * @param paramList
	 * @param valuesList
	 * @return the number of objects deleted
	 */
	protected long deleteWhere(String predicate, String[] paramList, Object[] valuesList) {
		return deleteWhere(predicate, Arrays.asList(paramList), Arrays.asList(valuesList));
	}
	/**
	 * 
	 * @param predicate
	 * @param paramList
	 * @param valuesList
	 * @return the number of objects deleted
	 */
	protected long deleteWhere(String predicate, Collection<String> paramList, Collection<Object> valuesList) {
		// Non-identity types go through a single-string DELETE statement. Other types use
		// deletePersistentAll on a candidate query.
		if(IsNonIdentityType)
			return deleteWhereNonDurable(predicate, paramList, valuesList);
				
		else
			return deleteWhereIdentified(predicate, paramList, valuesList);
	}
	
	/**
	 * 
	 * @param predicate
	 * @param paramList
	 * @param valuesList
	 * @return the number of objects deleted
	 */
	private long deleteWhereNonDurable(String predicate, Collection<String> paramList, Collection<Object> valuesList) {
		// Builds, for example, "DELETE FROM <fully qualified class name> WHERE (key == p0)".
		String countPredicate = "DELETE FROM " + TargetClass.getName() + " WHERE " + predicate;
		Query q = m_pm().newQuery(countPredicate);
		addParams(q, paramList);
		try {
			// A JDOQL DELETE returns the number of deleted instances as a Long. closeAll runs even
			// if execution throws.
			return (Long) q.executeWithArray(valuesList.toArray());
		} finally {
			q.closeAll();
		}
		
	}
	
	/**
	 * 
	 * @param predicate
	 * @param paramList
	 * @param valuesList
	 * @return the number of objects deleted
	 */
	private long deleteWhereIdentified(String predicate, Collection<String> paramList, Collection<Object> valuesList) {
		// building and running the query for deletion
		Query q =  m_pm().newQuery(TargetClass, predicate);
		addParams(q, paramList);
		try {
			// Binds the values by position and returns the number of deleted instances. The query
			// is closed even on failure.
			return q.deletePersistentAll(valuesList.toArray());	
		} finally {
			q.closeAll();
		}
	}
	
	
	
	/**
	 * Declares all parameters as one comma-joined string, e.g. "java.lang.String p0,java.lang.Long
	 * p1". An empty list declares none.
	 */
	private void addParams(Query query, Collection<String> paramList) {
		StringBuilder sb = new StringBuilder();
		for(String param : paramList) {
			sb.append(param + ",");
		}
		query.declareParameters(StringUtils.join(paramList, ","));
	}
	
	
	/**
	 * Collects parenthesised conditions that are later ANDed, each with a generated parameter p0,
	 * p1 and so on. paramDefs and paramValues grow together and stay index-aligned, which the
	 * positional binding depends on.
	 */
	public class BaseQueryBuilder{
		private List<String> paramDefs = new ArrayList<String>();
		private List<Object> paramValues = new ArrayList<Object>();
		private List<String> expressions = new ArrayList<String>();
		private int paramCount = 0;
		private Integer resultCount = null;
		private Integer resultOffset = null;
		private String ordering;
		
		/**
		 * adds a where expression to the query that selects entities that have a 
		 * specified value for a specified field
		 * @param matchField
		 * @param paramValue
		 */
		protected void addEquals(String matchField, Object paramValue){
			addMatchValue(matchField, "==", paramValue);
		}
		
		protected void addMatchValue(String matchField, String operator, Object paramValue) {
			// Null is rejected because the parameter type comes from the value's runtime class.
			// Use addMatchNull to match missing values.
			VNC.AssertNotNull(paramValue, "paramValue");
			VNC.AssertNotNullOrEmpty(operator, "operator");
			VNC.AssertNotNullOrEmpty(matchField, "matchField");
			// paramCount only grows, so names are unique within one builder. The third condition
			// added becomes, e.g., "(startTime < p2)".
			String paramName = "p"+paramCount++;
			expressions.add("("+matchField +" "+operator +" " +paramName+")");
			//there is some JDO Implementation specific path chooser based on the type deduced from this parameter,
			// i.e. the paramValue being null does not work
			paramDefs.add(paramValue.getClass().getName()+" " +paramName);
			paramValues.add(paramValue);
		}
		
		/**
		 *  for handling those cases where the query needs to evaluate
		 * to true if the relevant field has no value, i.e. is null
		 * @param matchField
		 * @param operator
		 * @param type generation without a type throws, i.e. fails for all non IdentityType classes 
		 * additionally NonDurable ones and those with AppIdentifier Id get blown up
		 */
		protected void addMatchNull(String matchField, String operator, Class<?> type) {
			// A type is required here because there is no value to take it from.
			VNC.AssertNotNull(type, "type");
			VNC.AssertNotNullOrEmpty(operator, "operator");
			VNC.AssertNotNullOrEmpty(matchField, "matchField");
			String paramName = "p"+paramCount++;
			expressions.add("("+matchField +" "+operator +" " +paramName+")");
			//there is some JDO Implementation specific path chooser based on the type deduced from this parameter,
			// i.e. the paramValue being null does not work
			paramDefs.add(type.getName()+" " +paramName);
			// The parameter is declared with the given type but bound to null, so "(userAccount ==
			// p3)" matches entries without a value.
			paramValues.add(null);
		}
		
		protected void addMatchValues(String matchField, String operator, Object...paramValues) {
			VNC.AssertNotNull(paramValues, "paramValues");
			VNC.AssertNotNullOrEmpty(operator, "operator");
			VNC.AssertNotNullOrEmpty(matchField, "matchField");
			// Each element's runtime class becomes its parameter type, so null elements cannot be
			// used.
			Validate.noNullElements(paramValues);
			// An empty array would yield "()", which is not a valid expression.
			if(paramValues.length < 1)
				throw new IllegalArgumentException("paramValues array must not be empty or contain null elements.");
			
			List<String> expressionElements = new ArrayList<String>();
			
			for(Object paramValue : paramValues){
				String paramName = "p"+paramCount++;
				paramDefs.add(paramValue.getClass().getName()+" " +paramName);
				this.paramValues.add(paramValue);
				expressionElements.add("("+matchField +" "+operator +" " +paramName+")");
			}
			
			// The alternatives are ORed and wrapped in parentheses so they stay a single term
			// under the outer AND, e.g. "((key == p0) || (key == p1))".
			expressions.add("("+StringUtils.join(expressionElements, " || ")+")");
		}
		
		
		/**
		 * Count must be at least 1 and offset at least 0. Both are set together because getWhere
		 * applies a range only when both are present.
		 */
		protected void setRangeInternal(int count, int offset){
			VNC.Assert(count > 0, "result count is less than 1");
			VNC.Assert(offset >= 0, "result offset is less than 0");
			this.resultCount = count;
			this.resultOffset = offset;
		}
		
		protected void setOrdering(String fieldName, String direction) {
			VNC.AssertNotNullOrEmpty(fieldName, "fieldName is null or empty");
			VNC.AssertNotNullOrEmpty(direction, "order is null or empty");
			// Uppercased so "asc" and "desc" are accepted. Only the prefix is checked, and the
			// result is, e.g., "timeStamp DESC".
			String order = direction.toUpperCase();
			VNC.Assert(order.startsWith("ASC") 
					|| order.startsWith("DESC")
					, "the order parameter hast to start with 'asc' or 'desc'");
			this.ordering = fieldName +" " +order;
		}
		
		public List<TObject> selectToList(){
			// Every added condition must hold, because all expressions are joined with &&.
			return getWhere(StringUtils.join(expressions, " && "), paramDefs, paramValues, resultCount, resultOffset, ordering);
		}
		
		public long executeDelete(){
			// Uses the same ANDed conditions. Range and ordering play no part in deletes.
			return deleteWhere(StringUtils.join(expressions, " && "), paramDefs, paramValues);
		}
	}
}
