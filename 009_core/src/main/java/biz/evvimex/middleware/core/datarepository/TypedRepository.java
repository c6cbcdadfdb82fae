/*
 * Generic repository over BaseRepository for one BaseObject subclass. save, delete and getAll go
 * through the manager from m_pm(), and the getWhere and deleteWhere helpers run JDOQL filters on
 * TargetClass with typed positional parameters. BaseQueryBuilder collects match conditions with
 * their parameters and hands the joined filter to getWhere or deleteWhere. deleteWhere picks a
 * JDOQL DELETE statement when IsNonIdentityType is set, and the query's deletePersistentAll
 * otherwise.
 */
package biz.evvimex.middleware.core.datarepository;

import biz.evvimex.common.VNC;
import biz.evvimex.middleware.core.model.BaseObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.jdo.Extent;
import javax.jdo.Query;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

public class TypedRepository<TObject extends BaseObject> extends BaseRepository
{
/////////////////////
// Constructors
/////////////////////

	public TypedRepository (Class<TObject> targetClass, DirectoryData dirContext)
	{
		super(targetClass, dirContext);
		
		TargetClassTyped = targetClass;
	}

/////////////////////
// Repository methods
/////////////////////
	
	
	protected Collection<TObject> save(Collection<TObject> objects)
	{
		VNC.AssertNotNull(objects, "Collection of objects to persist");
		return m_pm().makePersistentAll(objects);
	}
	
	/**
	 * Under JDO rules, makePersistent may return an instance other than the argument for a
	 * detached object, so callers should keep the returned value.
	 */
	protected TObject save  (TObject object)
	{
		VNC.AssertNotNull(object, "Object to persist");
		return m_pm().makePersistent(object);
	}
		
	protected void delete(Collection<TObject> objects)
	{
		VNC.AssertNotNull(objects, "Collection of objects to delete");
		m_pm().deletePersistentAll(objects);
	}
	
	protected void delete(TObject object)
	{
		VNC.AssertNotNull(object, "Object to delete");
		m_pm().deletePersistent(object);
	}
	
	protected List<TObject> getAll(  )
	{	
		// Iterate over the class extent
		ArrayList<TObject> r = new ArrayList<>();
		// getExtent with only a class includes instances of subclasses, and each element is cast
		// to TObject.
		Extent<TObject> e = m_pm().getExtent(TargetClassTyped);
		for (Iterator<TObject> i = e.iterator(); i.hasNext();)
		{
			 BaseObject o = i.next();
			r.add((TObject)o);
		}
		
		return r;
	}
	
	/**
	 * Keeps the generically typed Class so getExtent yields an Extent of TObject.
	 */
	protected final Class<TObject> TargetClassTyped;
	
/////////////////////
// Inner Classes
/////////////////////

	public class BaseQueryBuilder // The default object query parameter class, may be extended.
	{
		// Builds a JDOQL filter from match expressions combined with '&&'. Each value becomes a declared
		// parameter (p0, p1, ...) whose type is taken from the value's class.

		private List<String> paramDefs 		= new ArrayList<>();	// List of strings containing key-value-pair like "java.lang.Integer p0"
		private List<Object> paramValues 	= new ArrayList<>();	// List of values for declared parameters in same order as paramDefs (e.g. "5")

		private List<String> expressions 	= new ArrayList<>();

		/**
		 * paramCount only grows, so parameter names are unique within one builder. Nothing is
		 * cleared after selectToList or executeDelete, so reusing a builder keeps its earlier
		 * conditions.
		 */
		private int paramCount = 0;

		protected void addEquals(String matchField, Object paramValue)
		{
			addMatchValue(matchField, "==", paramValue);
		}

		protected void addMatchValue(String matchField, String operator, Object paramValue)
		{
			VNC.AssertNotNull(paramValue, "paramValue");
			VNC.AssertNotNullOrEmpty(operator, "operator" );
			VNC.AssertNotNullOrEmpty(matchField, "matchField" );

			// For example, addEquals("name", "x") on a fresh builder adds expression (name == p0),
			// definition java.lang.String p0 and value x. The declared type comes from the value's
			// runtime class.
			String pName = "p" + paramCount++;

			expressions.add("(" + matchField + " " + operator + " " + pName + ")");
			paramDefs.add( paramValue.getClass().getName() + " " + pName);
			paramValues.add(paramValue);
		}


		/**
		 * A null value has no class, so the caller supplies the type to declare; the bound value
		 * is null.
		 */
		protected void addMatchNull(String matchField, String operator, Class<?> type)
		{
			VNC.AssertNotNull(type, "type");
			VNC.AssertNotNullOrEmpty(operator, "operator" );
			VNC.AssertNotNullOrEmpty(matchField, "matchField" );

			String pName = "p" + paramCount++;

			expressions.add("(" + matchField + " " + operator + " " + pName + ")");
			paramDefs.add( type.getName() + " " + pName);
			paramValues.add(null);
		}

		protected void addMatchValues(String matchField, String operator, Object... paramValues)
		{
			VNC.AssertNotNull(paramValues, "paramValues");
			VNC.AssertNotNullOrEmpty(operator, "operator" );
			VNC.AssertNotNullOrEmpty(matchField, "matchField" );
			// Validate.noNullElements throws on a null element before the length check, so that
			// check only catches an empty array.
			Validate.noNullElements(paramValues);
			
			if (paramValues.length < 1 ) throw new IllegalArgumentException("paramValues array must not be empty or contain null elements.");

			List<String> conditions = new ArrayList<>();

			for (Object o : paramValues)
			{
				String pName = "p" + paramCount++;

				this.paramDefs.add(o.getClass().getName() + " " + pName);

				this.paramValues.add(o);

				conditions.add("(" + matchField + " " + operator + " " + pName + ")");
			}

			// Conditions on one field are OR-ed inside one group. Continuing the example,
			// addMatchValues("id", "==", 1, 2) adds p1 and p2 as java.lang.Integer and the
			// expression ((id == p1) || (id == p2)).
			this.expressions.add("(" + StringUtils.join(conditions, " || ") + ")");

		}
		
		public List<TObject> selectToList()
		{
			// Groups are AND-ed, giving (name == p0) && ((id == p1) || (id == p2)) for the
			// example. With no conditions, the filter string is empty.
			return getWhere(StringUtils.join(expressions, " && "), this.paramDefs, this.paramValues);
		}
		
		public long executeDelete()
		{
			// Uses the same filter and parameters as selectToList, with the delete path chosen by
			// deleteWhere.
			return deleteWhere(StringUtils.join(expressions, " && "), this.paramDefs, this.paramValues);
		}
	}

	
	/* 
	 *	Standard queries
	 */

	protected List<TObject> getWhere(String whereClause, String paramDef, Object paramValue)
	{
		return getWhere(whereClause, new String[] { paramDef }, new Object[] { paramValue } );
	}
	
	protected List<TObject> getWhere(String whereClause)
	{
		return getWhere(whereClause, new String[] { }, new Object[] { } );
	}
	
	/**
	 * Pieces are joined with no separator, so getWhere("a == 1 && ", "b == 2") queries a == 1 && b
	 * == 2 without parameters. Exactly one string argument binds to getWhere(String) instead, and
	 * exactly three bind to getWhere(String, String, Object).
	 */
	protected List<TObject> getWhere(final String... whereClause)
	{
		StringBuffer sb = new StringBuffer();
		 
		for (String s : whereClause)
			sb.append(s);
		
		return getWhere(sb.toString(), new String[] { }, new Object[] { } );
	}

	/**
	 * Arrays.asList keeps the order, which matters because values are bound by position.
	 */
	protected List<TObject> getWhere(String whereClause, String[] paramDefs, Object[] paramValues)
	{
		return getWhere(whereClause, Arrays.asList(paramDefs), Arrays.asList(paramValues));
	}

	protected List<TObject> getWhere(String whereClause, Collection<String> paramDefs, Collection<Object> paramValues)
	{
		// If the query is parameterized, the parameters have to be typed

		Query query = m_pm().newQuery( TargetClass, whereClause );

		addParams(query, paramDefs);
		
		// Values bind in declaration order, so paramValues must line up with paramDefs. The result
		// is copied into a new ArrayList for the caller.
		Collection<TObject> result = (Collection<TObject>)query.executeWithArray( paramValues.toArray(new Object[0]) );
		
		return new ArrayList<TObject>(result);
	}

	protected long deleteWhere(String whereClause, String[] paramDefs, Object[] paramValues)
	{
		return deleteWhere(whereClause, Arrays.asList(paramDefs), Arrays.asList(paramValues) );
	}

	protected long deleteWhere(String whereClause, Collection<String> paramDefs, Collection<Object> paramValues)
	{	
		// Non-identity types are deleted through a JDOQL DELETE statement, others through the query's deletePersistentAll
		if (IsNonIdentityType)
			return this.deleteWhereNonDurable(whereClause, paramDefs, paramValues);
		else
			return this.deleteWhereIdentified(whereClause, paramDefs, paramValues);
	}

	private long deleteWhereNonDurable(String whereClause, Collection<String> paramDefs, Collection<Object> paramValues)
	{	
		// For a target class whose getName is pkg.Foo and filter (a == p0), this builds DELETE
		// FROM pkg.Foo WHERE (a == p0). The statement returns the deleted count as a Long.
		String jdoql = "DELETE FROM " + TargetClass.getName() + " WHERE " + whereClause;
		
		Query query = m_pm().newQuery(jdoql);
		
		addParams(query, paramDefs);
		try
		{
			return (Long) query.executeWithArray(paramValues.toArray(new Object[0]));
		}
		finally
		{
			query.closeAll();
		}
	}

	private long deleteWhereIdentified(String whereClause, Collection<String> paramDefs, Collection<Object> paramValues)
	{
		Query query = m_pm().newQuery( TargetClass, whereClause );
		
		addParams(query, paramDefs);
		try
		{
			// deletePersistentAll returns how many instances the query deleted. In both delete
			// paths the query is closed whether or not execution throws.
			return query.deletePersistentAll(paramValues.toArray(new Object[0]));
		}
		finally
		{
			query.closeAll();
		}
	}

	/**
	 * The definitions are joined with commas, for example java.lang.String p0,java.lang.Integer
	 * p1. An empty list declares an empty string.
	 */
	private void addParams(Query query, Collection<String> paramDefs)
	{
		StringBuilder paramString = new StringBuilder();
	
		for (String s : paramDefs)
		{
			paramString.append( s + ",");
		}
		
		// Declare the parameters as a comma-separated list
		query.declareParameters(StringUtils.join(paramDefs, ","));
	}
}
