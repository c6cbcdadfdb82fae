/*
 * Looks up and lazily creates ObjectRelationType definitions, each identified here by a name
 * together with a left and right ObjectTypes. StandardRelations, exposed through Default, names
 * the built-in definitions. Each of its methods runs getOrCreate, which queries by name and both
 * types through QueryBuilder. When none matches, getOrCreate saves a new BuiltIn definition
 * through create.
 */
package biz.evvimex.middleware.core.datarepository.getters;

import biz.evvimex.middleware.core.datarepository.DirectoryData;
import biz.evvimex.middleware.core.datarepository.TypedKeyedRepository;
import biz.evvimex.middleware.core.datarepository.TypedRepository;
import biz.evvimex.middleware.core.model.ObjectRelationClass;
import biz.evvimex.middleware.core.model.ObjectRelationType;
import biz.evvimex.middleware.core.model.ObjectTypes;

import java.util.List;

/**
 * allows access and creation of relation types for ObjectRelationships i.e. 
 * metadata, definitions of ObjectRelationships
 */
public class ObjectRelationTypeGetter extends TypedKeyedRepository<ObjectRelationType, Integer> {
	/**
	 * Shared entry point to the built-in relation types; as an inner instance it uses this
	 * getter's queries and persistence.
	 */
	public final StandardRelations Default = new StandardRelations();
	

	public ObjectRelationTypeGetter(DirectoryData context) {
		super(ObjectRelationType.class, context);
	}
	
	public class QueryBuilder extends TypedRepository<ObjectRelationType>.BaseQueryBuilder{
		
		public QueryBuilder addName(String name){
			super.addEquals("name", name);
			return this;
		}
		
		public QueryBuilder addLeftType(ObjectTypes leftType){
			super.addEquals("leftType", leftType);
			return this;
		}
		
		public QueryBuilder addRightType(ObjectTypes rightType){
			super.addEquals("rightType", rightType);
			return this;
		}
		
		public QueryBuilder addRelationClass(ObjectTypes relationClass){
			super.addEquals("relationClass", relationClass);
			return this;
		}
	}
	
	public QueryBuilder newQuery(){
		return new QueryBuilder();
	}
	
	/**
	 * Matches on leftType, rightType and name, bound as p0, p1 and p2. Finding none gives null.
	 * Finding several prints a warning to standard error and returns the first, and no ordering is
	 * set on the query.
	 */
	private ObjectRelationType get(String name, ObjectTypes leftType, ObjectTypes rightType){
		List<ObjectRelationType> queryResult = newQuery().addLeftType(leftType)
				 .addRightType(rightType)
				 .addName(name).selectToList();
		if(queryResult.size() < 1)
			return null;
		if(queryResult.size() > 1)
			System.err.print("WARNING: multiple candidates for ObjectRelationType '" +queryResult.get(0) +"'");
		return queryResult.get(0);
	}
	
	/**
	 * Reuses a matching definition when get finds one and only otherwise calls create, which is
	 * what keeps later calls with the same arguments from adding duplicates.
	 */
	private ObjectRelationType getOrCreate(ObjectRelationClass relClass, String name, ObjectTypes leftType, ObjectTypes rightType){
		ObjectRelationType match = get(name, leftType, rightType);
		if(match == null)
			match = create(relClass, name, leftType, rightType);
		return match;
	}
	
	public class StandardRelations {
		/**
		 * Stored with OrgUnit as left type and AllTypes as right type. These exact values are part
		 * of the lookup, so changing them would create a new definition instead of finding the
		 * existing one.
		 */
		public ObjectRelationType IsParentOrgUnitOf(){
			return getOrCreate(ObjectRelationClass.BuiltIn, "IsParentOrgUnitOf", ObjectTypes.OrgUnit, ObjectTypes.AllTypes);
		}
		
		public ObjectRelationType IsCompanyCustomerAdmin(){
			return getOrCreate(ObjectRelationClass.BuiltIn, "IsCompanyCustomerAdmin", ObjectTypes.UserAccount, ObjectTypes.OrgUnit);
		}
		
		public ObjectRelationType IsParentFolderOf() {
			return getOrCreate(ObjectRelationClass.BuiltIn, "IsParentFolderOf"
					, ObjectTypes.Folder, ObjectTypes.AllTypes);
		}
	}
	
	/**
	 * Synchronized on this getter, so concurrent create calls run one at a time. The new
	 * definition is persisted through save, and whatever save returns is handed back.
	 */
	public synchronized ObjectRelationType create(ObjectRelationClass relClass, String name, ObjectTypes leftType, ObjectTypes rightType){
		ObjectRelationType newVal = new ObjectRelationType(
				relClass
				, name
				, leftType
				, rightType);
		
		return save(newVal);
	}
}
