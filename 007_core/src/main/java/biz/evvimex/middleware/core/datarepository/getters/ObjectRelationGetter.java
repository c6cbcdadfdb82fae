/*
 * Stores and queries directed relations between directory objects. Each relation holds a left
 * object, a right object and a relation type, and may also hold a defining object and a scope
 * object. A private fluent QueryBuilder turns role and type conditions into filters.
 * SpecificRelationFacadeBase binds every query to one relation type, so the three public facades
 * (folder tree, org unit structure and company admin) only see relations of their own kind. The
 * facades are built as fields together with the getter and look up their relation type through the
 * parent facade at that moment. Writes through add first delete the relations that the chosen
 * replace mode supersedes, then save the new one.
 */
package biz.evvimex.middleware.core.datarepository.getters;

import biz.evvimex.common.VNC;
import biz.evvimex.middleware.core.datarepository.DirectoryData;
import biz.evvimex.middleware.core.datarepository.TypedRepository;
import biz.evvimex.middleware.core.logging.Log;
import biz.evvimex.middleware.core.model.AutoIntIdObject;
import biz.evvimex.middleware.core.model.Folder;
import biz.evvimex.middleware.core.model.ObjectRelation;
import biz.evvimex.middleware.core.model.ObjectRelationType;
import biz.evvimex.middleware.core.model.ObjectTypes;
import biz.evvimex.middleware.core.model.OrgUnit;
import biz.evvimex.middleware.core.model.UserAccount;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jdo.JDOHelper;

import org.apache.commons.lang3.ArrayUtils;

public class ObjectRelationGetter extends TypedRepository<ObjectRelation> {

    /**
     * Chooses which existing relations of the same type add deletes before it saves a new one:
     * none, those with the same left object, those with the same right object, or those with both
     * the same left and the same right object.
     */
    public enum ReplationReplaceMode {
        ReplaceNone,
        ReplaceAllHavingLeft,
        ReplaceAllHavingRight,
        ReplaceAllHavingLeftAndRight
    }

    public ObjectRelationGetter(DirectoryData parentFacade) {
        super(ObjectRelation.class, parentFacade);
    }

    @Override
    public List<ObjectRelation> getAll() {
        return super.getAll();
    }

    /**
     * Deletes every relation of any relation type in which the object fills the left, right,
     * defining or scope role, and returns the sum of the four delete counts. A relation that names
     * the object in two roles is removed by the first query that matches it, so a later query does
     * not count it again.
     */
    public long removeAllRelationsForObject(ObjectTypes type, int key) {
        return newQuery().addLeftType(type).addLeftId(key).executeDelete() +
                newQuery().addRightType(type).addRightId(key).executeDelete() +
                newQuery().addDefiningObjectType(type).addDefiningObjectId(key).executeDelete() +
                newQuery().addScopeObjectType(type).addScopeObjectId(key).executeDelete();
    }

    /**
     * Field initializers run after the superclass constructor, so ParentFacade is already set
     * here. Building each facade looks up its relation type at this point.
     */
    public final FolderTreeGetter FolderTree = new FolderTreeGetter(this.ParentFacade);
    public final CompanyAdminRelationGetter CompanyAdmin = new CompanyAdminRelationGetter(this.ParentFacade);
    public final OrgUnitStructureGetter OrgUnitStructure = new OrgUnitStructureGetter(this.ParentFacade);

    /**
     * Each add method records one condition through the base builder and returns this, so calls
     * can be chained before selectToList or executeDelete.
     */
    private class QueryBuilder extends TypedRepository<ObjectRelation>.BaseQueryBuilder {

        private QueryBuilder() {
            super();
        }

        public QueryBuilder addLeftType(ObjectTypes type) {
            addEquals("leftType", type);
            return this;
        }

        public QueryBuilder addRightType(ObjectTypes type) {
            addEquals("rightType", type);
            return this;
        }

        public QueryBuilder addDefiningObjectType(ObjectTypes type) {
            addEquals("definingObjectType", type);
            return this;
        }

        public QueryBuilder addScopeObjectType(ObjectTypes type) {
            addEquals("scopeObjectType", type);
            return this;
        }

        /**
         * Passes all given types with the == operator to addMatchValues. The fetch helpers call it
         * only when a non-empty type filter is given.
         */
        public QueryBuilder addLeftTypes(ObjectTypes... types) {
            addMatchValues("leftType", "==", types);
            return this;
        }

        public QueryBuilder addRightTypes(ObjectTypes... types) {
            addMatchValues("rightType", "==", types);
            return this;
        }

        public QueryBuilder addLeftId(int id) {
            addEquals("leftId", id);
            return this;
        }

        public QueryBuilder addRightId(int id) {
            addEquals("rightId", id);
            return this;
        }

        public QueryBuilder addDefiningObjectId(int id) {
            addEquals("definingObjectId", id);
            return this;
        }

        public QueryBuilder addScopeObjectId(int id) {
            addEquals("scopeObjectId", id);
            return this;
        }

        /**
         * Matches on the Id and the object type together, so an object of another type that has
         * the same Id is not matched.
         */
        public QueryBuilder addLeftSide(AutoIntIdObject leftSide) {
            VNC.AssertNotNull(leftSide, "leftSide");
            addLeftId(leftSide.Id);
            addLeftType(leftSide.getObjectType());
            return this;
        }

        public QueryBuilder addRightSide(AutoIntIdObject rightSide) {
            VNC.AssertNotNull(rightSide, "rightSide");
            addRightId(rightSide.Id);
            addRightType(rightSide.getObjectType());
            return this;
        }

        public QueryBuilder addRelationType(ObjectRelationType relationType) {
            addEquals("relationType", relationType);
            return this;
        }

    }

    private QueryBuilder newQuery() {
        return new QueryBuilder();
    }

    /**
     * Keeps the JDO object id of its relation type instead of the instance and fetches the
     * instance again through m_pm() on each use. Every query and every new relation therefore uses
     * the instance from the current persistence manager.
     */
    private class SpecificRelationFacadeBase {
        private final Object relationTypeKey;

        protected ObjectRelationType getRelationType() {
            return (ObjectRelationType) m_pm().getObjectById(relationTypeKey);
        }

        protected SpecificRelationFacadeBase(ObjectRelationType relationType) {
            VNC.AssertNotNull(relationType, "relationType");
            VNC.AssertNotNull(relationTypeKey = JDOHelper.getObjectId(relationType), "relation type key");
        }

        /**
         * Shadows the outer newQuery, so every query built inside a facade is already limited to
         * that facade's relation type.
         */
        protected QueryBuilder newQuery() {
            return new QueryBuilder().addRelationType(getRelationType());
        }

        /**
         * Finds the relations that have the given left object, optionally limited to the listed
         * right types, and groups their right ids by right type. For relations from OrgUnit 4 to
         * UserAccount 9, OrgUnit 6 and UserAccount 2, the result is {UserAccount: {9, 2}, OrgUnit:
         * {6}}. A left object with no relations gives an empty map, and repeated ids collapse in
         * the set.
         */
        protected Map<ObjectTypes, Set<Integer>> getRightIdsForLeft(AutoIntIdObject left, ObjectTypes... rightTypesFilter) {
            VNC.AssertNotNull(left, "left");
            QueryBuilder query = newQuery().addLeftSide(left);
            if (!ArrayUtils.isEmpty(rightTypesFilter)) {
                query.addRightTypes(rightTypesFilter);
            }
            List<ObjectRelation> entries = query.selectToList();
            Map<ObjectTypes, Set<Integer>> result = new HashMap<ObjectTypes, Set<Integer>>();
            for (ObjectRelation e : entries) {
                ObjectTypes childType = e.getRightType();
                Set<Integer> perType = result.get(childType);
                if (perType == null) {
                    result.put(childType, perType = new HashSet<Integer>());
                }
                perType.add(e.getRightId());
            }
            return result;
        }

        /**
         * Loads the objects with one getByIds call per right type, using enumToImplTypeMap to pick
         * the model class for that type. A type missing from the id map is also missing from this
         * result.
         */
        protected Map<ObjectTypes, Collection<AutoIntIdObject>> getRightObjectsForLeft(AutoIntIdObject left, ObjectTypes... rightTypesFilter) {
            VNC.AssertNotNull(left, "left");
            Map<ObjectTypes, Set<Integer>> childIds = getRightIdsForLeft(left, rightTypesFilter);
            Map<ObjectTypes, Collection<AutoIntIdObject>> result = new HashMap<ObjectTypes, Collection<AutoIntIdObject>>();
            for (Map.Entry<ObjectTypes, Set<Integer>> e : childIds.entrySet()) {
                result.put(e.getKey(), getByIds(e.getValue(), ObjectTypes.enumToImplTypeMap.get(e.getKey())));
            }
            return result;
        }

        /**
         * Mirror of getRightIdsForLeft: it matches on the right object and groups the left ids by
         * left type. A missing or empty filter leaves the left types unrestricted.
         */
        protected Map<ObjectTypes, Set<Integer>> getLeftIdsForRight(AutoIntIdObject right, ObjectTypes... leftTypesFilter) {
            VNC.AssertNotNull(right, "right");
            QueryBuilder query = newQuery().addRightSide(right);
            if (!ArrayUtils.isEmpty(leftTypesFilter)) {
                query.addLeftTypes(leftTypesFilter);
            }
            List<ObjectRelation> entries = query.selectToList();
            Map<ObjectTypes, Set<Integer>> result = new HashMap<ObjectTypes, Set<Integer>>();
            for (ObjectRelation e : entries) {
                ObjectTypes childType = e.getLeftType();
                Set<Integer> perType = result.get(childType);
                if (perType == null) {
                    result.put(childType, perType = new HashSet<Integer>());
                }
                perType.add(e.getLeftId());
            }
            return result;
        }

        protected Map<ObjectTypes, Collection<AutoIntIdObject>> getLeftObjectsForRight(AutoIntIdObject right, ObjectTypes... leftTypesFilter) {
            VNC.AssertNotNull(right, "right");
            Map<ObjectTypes, Set<Integer>> childIds = getLeftIdsForRight(right, leftTypesFilter);
            Map<ObjectTypes, Collection<AutoIntIdObject>> result = new HashMap<ObjectTypes, Collection<AutoIntIdObject>>();
            for (Map.Entry<ObjectTypes, Set<Integer>> e : childIds.entrySet()) {
                result.put(e.getKey(), getByIds(e.getValue(), ObjectTypes.enumToImplTypeMap.get(e.getKey())));
            }
            return result;
        }

        /**
         * The new relation is built before any delete runs, so a failure while building it leaves
         * the existing relations untouched.
         */
        protected void add(AutoIntIdObject left, AutoIntIdObject right, ReplationReplaceMode replaceMode) {
            VNC.AssertNotNull(left, "left");
            VNC.AssertNotNull(right, "right");

            ObjectRelation newRelation = new ObjectRelation(left, getRelationType(), right);

            // The delete runs before the save, so the new relation cannot be caught by its own
            // replace query. For example, with ReplaceAllHavingRight, putting child 7 into folder
            // 3 first removes every link of this type from an old parent to 7, leaving one parent.
            if (replaceMode != ReplationReplaceMode.ReplaceNone) {
                long deleteCount;
                QueryBuilder deleteQuery = newQuery();
                switch (replaceMode) {
                case ReplaceAllHavingLeft:
                    deleteQuery.addLeftSide(left);
                    break;
                case ReplaceAllHavingRight:
                    deleteQuery.addRightSide(right);
                    break;
                case ReplaceAllHavingLeftAndRight:
                    deleteQuery.addLeftSide(left).addRightSide(right);
                    break;
                // Reached only by an enum constant not listed above, since ReplaceNone skips this
                // whole block.
                default:
                    throw new IllegalArgumentException(
                            "Invalid value for  ObjectRelationGetter.ReplationReplaceMode: '"
                                    + replaceMode + "'");
                }
                deleteCount = deleteQuery.executeDelete();
                Log.debug("" + this, "replacing " + deleteCount + " existing relations with : " + newRelation);
            }
            save(newRelation);
        }

    }

    /**
     * Models org unit membership as IsParentOrgUnitOf relations, with the parent org unit on the
     * left and the member object on the right.
     */
    public class OrgUnitStructureGetter extends SpecificRelationFacadeBase {

        private OrgUnitStructureGetter(DirectoryData dataContext) {
            super(dataContext.RelationTypes.Default.IsParentOrgUnitOf());
        }

        /**
         * Replaces any existing parent of the child within this relation type, so after each call
         * the child has exactly one parent org unit of this kind.
         */
        public void moveInto(OrgUnit parent, AutoIntIdObject child) {
            VNC.AssertNotNull(parent, "parent");
            VNC.AssertNotNull(child, "child");
            add(parent, child, ReplationReplaceMode.ReplaceAllHavingRight);
        }

        public Map<ObjectTypes, Set<Integer>> getChildIds(OrgUnit parent, ObjectTypes... childTypesFilter) {
            return getRightIdsForLeft(parent, childTypesFilter);
        }

        public Map<ObjectTypes, Collection<AutoIntIdObject>> getChildObjects(OrgUnit parent, ObjectTypes... childTypesFilter) {
            return getRightObjectsForLeft(parent, childTypesFilter);
        }

        /**
         * Returns the left id of a relation that names the target on the right, or null when there
         * is none. When several match, it logs a warning and uses the first one in the list.
         */
        public Integer getOrgUnitId(AutoIntIdObject target) {
            List<ObjectRelation> relations = newQuery().addRightSide(target).selectToList();
            if (relations.size() < 1) return null;
            if (relations.size() > 1) Log.warning("ObjectRelations", "multiple parent OrgUnits for " + target);
            return relations.get(0).getLeftId();
        }

        /**
         * Resolves the id from getOrgUnitId through ParentFacade.OrgUnits().
         */
        public OrgUnit getOrgUnit(AutoIntIdObject target) {
            return ParentFacade.OrgUnits().getById(getOrgUnitId(target));
        }

    }

    /**
     * Same scheme as the org unit structure with a Folder on the left. putInto keeps one parent
     * folder per child by replacing on the right side.
     */
    public class FolderTreeGetter extends SpecificRelationFacadeBase {

        private FolderTreeGetter(DirectoryData dataContext) {
            super(dataContext.RelationTypes.Default.IsParentFolderOf());
        }

        public void putInto(Folder parent, AutoIntIdObject child) {
            VNC.AssertNotNull(parent, "parent");
            VNC.AssertNotNull(child, "child");
            add(parent, child, ReplationReplaceMode.ReplaceAllHavingRight);
        }

        public Map<ObjectTypes, Set<Integer>> getChildIds(Folder parent, ObjectTypes... childTypesFilter) {
            return getRightIdsForLeft(parent, childTypesFilter);
        }

        public Map<ObjectTypes, Collection<AutoIntIdObject>> getChildObjects(Folder parent, ObjectTypes... childTypesFilter) {
            return getRightObjectsForLeft(parent, childTypesFilter);
        }
    }

    /**
     * Records user accounts as admins of org units, with the user on the left and the org unit on
     * the right.
     */
    public class CompanyAdminRelationGetter extends SpecificRelationFacadeBase {

        public CompanyAdminRelationGetter(DirectoryData dataContext) {
            super(dataContext.RelationTypes.Default.IsCompanyCustomerAdmin());
        }

        public void setAdminOf(UserAccount admin, OrgUnit company) {
            VNC.AssertNotNull(admin, "admin");
            VNC.AssertNotNull(company, "company");
            // ReplaceAllHavingLeftAndRight deletes only an existing link between this admin and
            // this company. Repeated calls leave one link, and the admin's links to other
            // companies are kept.
            add(admin, company, ReplationReplaceMode.ReplaceAllHavingLeftAndRight);
        }

        public void removeAdminOf(UserAccount admin, OrgUnit company) {
            VNC.AssertNotNull(admin, "admin");
            VNC.AssertNotNull(company, "company");
            // Deletes the matching relations of this type without adding any. When nothing
            // matches, nothing is deleted.
            newQuery().addLeftSide(admin).addRightSide(company).executeDelete();
        }

        public boolean isAdminOf(UserAccount admin, OrgUnit company) {
            return !newQuery().addLeftSide(admin).addRightSide(company).selectToList().isEmpty();
        }

        /**
         * Builds the right side from the id and the fixed OrgUnit type. It matches the same
         * relations as the overload above without needing the OrgUnit instance.
         */
        public boolean isAdminOf(UserAccount admin, int orgUnitId) {
            return !newQuery().addLeftSide(admin).addRightId(orgUnitId).addRightType(ObjectTypes.OrgUnit).selectToList().isEmpty();
        }

        /**
         * The UserAccount filter means the map holds at most that one key. When the company has no
         * admins the key is absent, and a new empty set is returned instead of null.
         */
        public Set<Integer> getAdminIdsFor(OrgUnit company) {
            Set<Integer> result = getLeftIdsForRight(company, ObjectTypes.UserAccount).get(ObjectTypes.UserAccount);
            if (result == null) {
                return new HashSet<Integer>();
            }
            else {
                return result;
            }
        }

    }

}
