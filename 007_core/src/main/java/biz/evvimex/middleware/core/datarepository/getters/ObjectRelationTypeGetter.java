/*
 * Finds, creates and exposes relation types, each identified by a name together with a left and a
 * right object type. StandardRelations, reached through the Default field, returns the built-in
 * types used by the relation facades. It reuses a stored type with the same name and types and
 * saves a new one only when none is found.
 */
package biz.evvimex.middleware.core.datarepository.getters;

import biz.evvimex.middleware.core.datarepository.DirectoryData;
import biz.evvimex.middleware.core.datarepository.TypedKeyedRepository;
import biz.evvimex.middleware.core.datarepository.TypedRepository;
import biz.evvimex.middleware.core.model.ObjectRelationClass;
import biz.evvimex.middleware.core.model.ObjectRelationType;
import biz.evvimex.middleware.core.model.ObjectTypes;

import java.util.List;

public class ObjectRelationTypeGetter extends TypedKeyedRepository<ObjectRelationType, Integer> {

    public ObjectRelationTypeGetter(DirectoryData parentFacade) {
        super(ObjectRelationType.class, parentFacade);
    }

    public QueryBuilder newQuery() {
        return new QueryBuilder();
    }

    public class QueryBuilder extends TypedRepository<ObjectRelationType>.BaseQueryBuilder {

        public QueryBuilder() {
            super();
        }

        public QueryBuilder addName(String name) {
            addEquals("name", name);
            return this;
        }

        public QueryBuilder addLeftType(ObjectTypes leftType) {
            addEquals("leftType", leftType);
            return this;
        }

        public QueryBuilder addRightType(ObjectTypes rightType) {
            addEquals("rightType", rightType);
            return this;
        }

        public QueryBuilder addRelationClass(ObjectTypes relationClass) {
            addEquals("relationClass", relationClass);
            return this;
        }
    }

    /**
     * Each method returns the stored built-in type and creates it on first use. The two parent
     * relations use AllTypes as their right type, while the admin relation links UserAccount to
     * OrgUnit.
     */
    public class StandardRelations {

        public ObjectRelationType IsParentOrgUnitOf() {
            return getOrCreate(ObjectRelationClass.BuiltIn, "IsParentOrgUnitOf", ObjectTypes.OrgUnit, ObjectTypes.AllTypes);
        }

        public ObjectRelationType IsCompanyCustomerAdmin() {
            return getOrCreate(ObjectRelationClass.BuiltIn, "IsCompanyCustomerAdmin", ObjectTypes.UserAccount, ObjectTypes.OrgUnit);
        }

        public ObjectRelationType IsParentFolderOf() {
            return getOrCreate(ObjectRelationClass.BuiltIn, "IsParentFolderOf", ObjectTypes.Folder, ObjectTypes.AllTypes);
        }

    }

    /**
     * Returns null when nothing matches all three of name, left type and right type. When several
     * match, it writes a warning to standard error and returns the first.
     */
    private ObjectRelationType get(String name, ObjectTypes leftType, ObjectTypes rightType) {
        List<ObjectRelationType> candidates = newQuery().addLeftType(leftType).addRightType(rightType).addName(name).selectToList();
        if (candidates.size() < 1) return null;
        if (candidates.size() > 1) {
            System.err.print("WARNING: multiple candidates for ObjectRelationType '" + candidates.get(0) + "'");
        }
        return candidates.get(0);
    }

    /**
     * A stored type that matches on name and types is reused even if its relation class differs,
     * because the class is only used when creating.
     */
    private ObjectRelationType getOrCreate(ObjectRelationClass relationClass, String name, ObjectTypes leftType, ObjectTypes rightType) {
        ObjectRelationType result = get(name, leftType, rightType);
        if (result == null) {
            result = create(relationClass, name, leftType, rightType);
        }
        return result;
    }

    public final StandardRelations Default = new StandardRelations();

    /**
     * Saves without checking for an existing type with the same name and types. Only getOrCreate
     * performs that lookup.
     */
    public synchronized ObjectRelationType create(ObjectRelationClass relationClass, String name, ObjectTypes leftType, ObjectTypes rightType) {
        ObjectRelationType relationType = new ObjectRelationType(relationClass, name, leftType, rightType);
        return save(relationType);
    }

}
