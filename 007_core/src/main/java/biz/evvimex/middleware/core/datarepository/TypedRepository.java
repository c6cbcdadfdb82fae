/*
 * Generic persistence helper for one BaseObject subclass, wrapping the JDO persistence manager
 * returned by m_pm(). The protected save and delete methods assert non-null input and pass objects
 * to the manager; subclasses choose which of them to make public. Queries are JDOQL filter strings
 * with declared parameters. The getWhere overloads all funnel into one method that builds and runs
 * the query. deleteWhere picks either a DELETE statement or a query-based delete, depending on the
 * inherited IsNonIdentityType flag. BaseQueryBuilder collects AND-joined clauses and numbered
 * parameters per query, then hands them to getWhere or deleteWhere.
 */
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

public class TypedRepository<TObject extends BaseObject> extends BaseRepository {

    /**
     * Kept with its generic type so getExtent and getObjectById calls yield TObject; the base
     * class receives the same class object.
     */
    protected final Class<TObject> TargetClassTyped;


    public TypedRepository(Class<TObject> targetClass, DirectoryData parentFacade){
        super(targetClass, parentFacade);
        TargetClassTyped = targetClass;
    }

    /**
     * Callers should keep the returned collection, since makePersistentAll returns the persistent
     * instances.
     */
    protected Collection<TObject> save(Collection<TObject> objects) {
        VNC.AssertNotNull(objects, "Collection of objects to persist");
        return m_pm().makePersistentAll(objects);
    }

    protected TObject save(TObject object) {
        VNC.AssertNotNull(object, "Object to persist");
        return m_pm().makePersistent(object);
    }

    protected void delete(Collection<TObject> objects) {
        VNC.AssertNotNull(objects, "Collection of objects to delete");
        m_pm().deletePersistentAll(objects);
    }

    protected void delete(TObject object) {
        VNC.AssertNotNull(object, "Object to delete");
        m_pm().deletePersistent(object);
    }

    /**
     * Each add call appends a clause plus its parameter, and nothing is ever removed, so calling
     * selectToList twice runs the same filter with the same values.
     */
    public class BaseQueryBuilder {
        private List<String> paramDefs = new ArrayList<>();
        private List<Object> paramValues = new ArrayList<>();
        private List<String> expressions = new ArrayList<>();
        /**
         * Names parameters p0, p1, ... across all clauses, keeping every name unique within one
         * query.
         */
        private int paramCount = 0;

        protected void addEquals(String matchField, Object paramValue) {
            addMatchValue(matchField, "==", paramValue);
        }

        protected void addMatchValue(final String matchField, final String operator, final Object paramValue) {
            VNC.AssertNotNull(paramValue, "paramValue");
            VNC.AssertNotNullOrEmpty(operator, "operator");
            VNC.AssertNotNullOrEmpty(matchField, "matchField");
            // The first call with "numberOfUsesLeft", ">" and Integer 0 adds the clause
            // "(numberOfUsesLeft > p0)" and the definition "java.lang.Integer p0".
            String paramName = "p" + paramCount++;
            expressions.add("(" + matchField + " " + operator + " " + paramName + ")");
            // The declared type is the value's runtime class, so primitives arrive boxed and a
            // subclass value declares the subclass.
            paramDefs.add(paramValue.getClass().getName() + " " + paramName);
            paramValues.add(paramValue);
        }

        /**
         * For comparing against null: the type must be given explicitly because there is no value
         * to read it from, and null is bound as the parameter.
         */
        protected void addMatchNull(final String matchField, final String operator, final Class<?> type) {
            VNC.AssertNotNull(type, "type");
            VNC.AssertNotNullOrEmpty(operator, "operator");
            VNC.AssertNotNullOrEmpty(matchField, "matchField");
            String paramName = "p" + paramCount++;
            expressions.add("(" + matchField + " " + operator + " " + paramName + ")");
            paramDefs.add(type.getName() + " " + paramName);
            paramValues.add(null);
        }

        protected void addMatchValues(final String matchField, final String operator, final Object... paramValues) {
            VNC.AssertNotNull(paramValues, "paramValues");
            VNC.AssertNotNullOrEmpty(operator, "operator");
            VNC.AssertNotNullOrEmpty(matchField, "matchField");
            // Validate.noNullElements throws first on a null element, so the check below fires
            // only for an empty array.
            Validate.noNullElements(paramValues);
            if (paramValues.length < 1) {
                throw new IllegalArgumentException("paramValues array must not be empty or contain null elements.");
            }
            // Each value gets its own parameter, and this call's clauses are OR-joined into one
            // group that is ANDed with the others. For 3 and 7 starting at p0 this gives
            // "((existingAccountId == p0) || (existingAccountId == p1))".
            List<String> localExpressions = new ArrayList<String>();
            for (Object paramValue : paramValues) {
                String paramName = "p" + paramCount++;
                paramDefs.add(paramValue.getClass().getName() + " " + paramName);
                this.paramValues.add(paramValue);
                localExpressions.add("(" + matchField + " " + operator + " " + paramName + ")");
            }
            expressions.add("(" + StringUtils.join(localExpressions, " || ") + ")");
        }

        public List<TObject> selectToList() {
            // Clauses are ANDed. Definitions and values stay in the order of the numbered names,
            // which positional binding requires.
            return getWhere(StringUtils.join(expressions, " && "), paramDefs, paramValues);
        }

        public long executeDelete() {
            return deleteWhere(StringUtils.join(expressions, " && "), paramDefs, paramValues);
        }

    }


    /**
     * Walks the whole extent of TargetClassTyped, loading every stored instance into the list.
     */
    protected List<TObject> getAll() {
        ArrayList<TObject> result = new ArrayList<>();
        for (TObject obj : m_pm().getExtent(TargetClassTyped)) {
            result.add(obj);
        }
        return result;
    }

    protected List<TObject> getWhere(String expression, String paramDef, Object paramValue) {
        return getWhere(expression, new String[]{paramDef}, new Object[]{paramValue});
    }

    protected List<TObject> getWhere(String expression) {
        return getWhere(expression, new String[]{}, new Object[]{});
    }

    protected List<TObject> getWhere(String ... expressions) {
        // Fragments are joined with no separator, so callers must supply spaces and operators
        // themselves; no parameters are declared.
        StringBuffer expression = new StringBuffer();
        for (String e : expressions) {
            expression.append(e);
        }
        return getWhere(expression.toString(), new String[]{}, new Object[]{});
    }

    protected List<TObject> getWhere(String expression, String[] paramDefs, Object [] paramValues)
    {
        return getWhere(expression, Arrays.asList(paramDefs), Arrays.asList(paramValues));
    }

    /**
     * Every getWhere overload ends here. Values bind by position, so paramValues must follow the
     * order of paramDefs. The result is copied so the caller gets a plain ArrayList rather than
     * the query's own result collection.
     */
    protected List<TObject> getWhere(String expression, Collection<String> paramDefs, Collection<Object> paramValues) {
        Query q = m_pm().newQuery(TargetClass, expression);
        addParams(q, paramDefs);
        Collection<TObject> queryResult = (Collection<TObject>)q.executeWithArray(paramValues.toArray());
        return new ArrayList<>(queryResult);
    }

    protected long deleteWhere(String expression, String[] paramDefs, Object [] paramValues) {
        return deleteWhere(expression, Arrays.asList(paramDefs), Arrays.asList(paramValues));
    }

    protected long deleteWhere(String expression, Collection<String> paramDefs, Collection<Object> paramValues) {
        // Chooses between a JDOQL DELETE statement and Query.deletePersistentAll on a filtered
        // query.
        if (IsNonIdentityType) {
            return deleteWhereNonDurable(expression, paramDefs, paramValues);
        }
        return deleteWhereIdentified(expression, paramDefs, paramValues);
    }

    private long deleteWhereNonDurable(String expression, Collection<String> paramDefs, Collection<Object> paramValues) {
        // Uses the fully qualified class name, e.g. "DELETE FROM a.b.C WHERE (x == p0)"; the
        // execution result is unboxed as the deleted count.
        final String deleteExpression = "DELETE FROM " + TargetClass.getName() + " WHERE " + expression;
        Query q = m_pm().newQuery(deleteExpression);
        addParams(q, paramDefs);
        // Lets the query skip instances held in the persistence manager's cache, so pending
        // in-memory changes may not affect which rows are deleted.
        q.setIgnoreCache(true);
        try {
            long deletedCount = (Long) q.executeWithArray(paramValues.toArray());
            return deletedCount;
        } finally {
            // Releases the query's resources even when execution throws.
            q.closeAll();
        }
    }

    private long deleteWhereIdentified(String expression, Collection<String> paramDefs, Collection<Object> paramValues) {
        Query q = m_pm().newQuery(TargetClass, expression);
        addParams(q, paramDefs);
        q.setIgnoreCache(true);
        try {
            // Deletes every instance matching the filter, with values bound by position, and
            // returns how many were removed.
            long deletedCount = q.deletePersistentAll(paramValues.toArray());
            return deletedCount;
        } finally {
            q.closeAll();
        }
    }


    private void addParams(Query q, Collection<String> paramDefs) {
        StringBuilder paramDefText = new StringBuilder();
        for (final String pDef : paramDefs) {
            paramDefText.append(pDef + ",");
        }
        // Definitions are comma-joined, e.g. "java.lang.Integer p0,java.util.Date p1".
        q.declareParameters(StringUtils.join(paramDefs, ","));
    }



}
