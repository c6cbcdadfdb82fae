/*
 * Manages directed relations between objects, each stored as a row with left and right type and
 * id, a relation type, and optional defining and scope objects. QueryBuilder collects equality
 * filters and either lists the matching rows or bulk-deletes them. SpecificRelationFacadeBase pins
 * one relation type, reloaded by its persistence id for each query, and offers id and object
 * lookups in both directions plus an add that can first delete older relations. Three public
 * accessors built on it cover org unit membership, folder nesting and company admin links, while
 * removeAllRelationsForObject clears every relation that mentions an object in any role.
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

	public ObjectRelationGetter( DirectoryData parent) {
		super(ObjectRelation.class, parent);
	}
	
	@Override
	public List<ObjectRelation> getAll() {
		return super.getAll();
	}
	
	/**
	 * Four deletes run in turn, one per role, and their counts are summed; a row naming the object
	 * in two roles is counted once, since an earlier delete has already removed it.
	 */
	public long removeAllRelationsForObject(ObjectTypes type, int id) {
		return 
			newQuery()
					.addLeftType(type).addLeftId(id).executeDelete()
			+
			newQuery()
					.addRightType(type).addRightId(id).executeDelete()
			+
			newQuery()
					.addDefiningObjectType(type).addDefiningObjectId(id).executeDelete()
			+
			newQuery()
					.addScopeObjectType(type).addScopeObjectId(id).executeDelete()
		;
	}

	/**
	 * These fields are set after the superclass constructor, and each accessor resolves its
	 * relation type through ParentFacade while being built, so constructing this getter fails if
	 * one of those relation types is null.
	 */
	public final FolderTreeGetter FolderTree = new FolderTreeGetter(ParentFacade);
	
	public final CompanyAdminRelationGetter CompanyAdmin = new CompanyAdminRelationGetter(ParentFacade);
	public final OrgUnitStructureGetter OrgUnitStructure = new OrgUnitStructureGetter(ParentFacade);
	
	public enum ReplationReplaceMode {
		/**Deletes no existing relations before adding the new relation.*/
		ReplaceNone,
		
		/**Deletes all relations of the specified type whose left-side is <code>left</code> before 
		 * adding the new relation.*/
		ReplaceAllHavingLeft,
		/**Deletes all relations of the specified type whose right-side is <code>right</code> before 
		 * adding the new relation.*/
		ReplaceAllHavingRight,
		/**Simply replaces the relation of the specified type that exists between the two objects 
		 * with the new relation iff a relation exists (and deletes the old one).
		 * If no relation exists yet, simply add the new relation.*/
		ReplaceAllHavingLeftAndRight
	}
	
	/**
	 * Filters accumulate on the builder until selectToList or executeDelete runs it.
	 */
	private class QueryBuilder extends BaseQueryBuilder {
		public QueryBuilder addLeftType(ObjectTypes leftType) {
			addEquals("leftType", leftType);
			return this;
		}
		public QueryBuilder addRightType(ObjectTypes rightType) {
			addEquals("rightType", rightType);
			return this;
		}
		public QueryBuilder addDefiningObjectType(ObjectTypes definingObjectType) {
			addEquals("definingObjectType", definingObjectType);
			return this;
		}
		public QueryBuilder addScopeObjectType(ObjectTypes scopeObjectType) {
			addEquals("scopeObjectType", scopeObjectType);
			return this;
		}
		public QueryBuilder addLeftTypes(ObjectTypes... leftTypes) {
			// The cast makes explicit that the array itself is passed as the varargs array.
			addMatchValues("leftType", "==", (Object[])leftTypes);
			return this;
		}
		public QueryBuilder addRightTypes(ObjectTypes... rightTypes) {
			addMatchValues("rightType", "==", (Object[])rightTypes);
			return this;
		}

		public QueryBuilder addLeftId(int leftId) {
			addEquals("leftId",leftId);
			return this;
		}
		public QueryBuilder addRightId(int rightId) {
			addEquals("rightId",rightId);
			return this;
		}
		public QueryBuilder addDefiningObjectId(int definingObjectId) {
			addEquals("definingObjectId",definingObjectId);
			return this;
		}
		public QueryBuilder addScopeObjectId(int scopeObjectId) {
			addEquals("scopeObjectId",scopeObjectId);
			return this;
		}
		
		
		
		/**
		 * Relations store an object as a type plus an id, so both filters are needed to pin one
		 * object.
		 */
		public QueryBuilder addLeftSide(AutoIntIdObject typedObject) {
			VNC.AssertNotNull(typedObject, "leftSide");
			addLeftId( typedObject.Id );
			addLeftType( typedObject.getObjectType() );
			return this;
		}
		public QueryBuilder addRightSide(AutoIntIdObject typedObject) {
			VNC.AssertNotNull(typedObject, "rightSide");
			addRightId( typedObject.Id );
			addRightType( typedObject.getObjectType() );
			return this;
		}
		public QueryBuilder addRelationType(ObjectRelationType relationType) {
			addEquals("relationType",relationType);
			return this;
		}
	}
	private QueryBuilder newQuery() {
		return new QueryBuilder();
	}
	
	/**
	 * Base class for all relation-accessor types.
	 */
	private class SpecificRelationFacadeBase {
		/**
		 * Only the persistence id is kept, so each getRelationType call reloads the type through
		 * the current persistence manager.
		 */
		private final Object relationTypeKey;
		protected ObjectRelationType getRelationType() {
			return (ObjectRelationType) m_pm().getObjectById( relationTypeKey );
		}
		/**relationType may not be null.*/
		protected SpecificRelationFacadeBase(ObjectRelationType relationType) {
			VNC.AssertNotNull(relationType,"relationType");
			// The key is assigned inside the assert; a relation type with no persistence id makes
			// construction fail here.
			VNC.AssertNotNull(relationTypeKey = JDOHelper.getObjectId(relationType), "relation type key");
		}

		/**
		 * Shadows the outer newQuery so every query issued from a subclass is limited to this
		 * relation type.
		 */
		protected QueryBuilder newQuery() {
			return ObjectRelationGetter.this.newQuery().addRelationType( getRelationType() );
		}
		
		/**
		 * Groups right-side ids by type, with every type when rightTypes is empty; the HashSet
		 * drops repeated ids, e.g. rows to UserAccount 5, UserAccount 5 and OrgUnit 2 give
		 * {UserAccount=[5], OrgUnit=[2]}.
		 */
		protected Map<ObjectTypes,Set<Integer>> getRightIdsForLeft(AutoIntIdObject leftSide, ObjectTypes... rightTypes) {
			VNC.AssertNotNull(leftSide, "left");
			QueryBuilder query = newQuery().addLeftSide(leftSide);
			if(!ArrayUtils.isEmpty(rightTypes)) query.addRightTypes(rightTypes);
			List<ObjectRelation> queryRet = query.selectToList();
			Map<ObjectTypes,Set<Integer>> ret = new HashMap<ObjectTypes, Set<Integer>>();
			for(ObjectRelation relationI: queryRet) {
				ObjectTypes key = relationI.getRightType();
				Set<Integer> value = ret.get(key);
				if(value == null) ret.put(key, value = new HashSet<Integer>());
				value.add( relationI.getRightId() );
			}
			return ret;
		}
		protected Map<ObjectTypes,Collection<AutoIntIdObject>> getRightObjectsForLeft(AutoIntIdObject left, ObjectTypes... rightTypes) {
			VNC.AssertNotNull(left, "left");
			Map<ObjectTypes,Set<Integer>> idMap = getRightIdsForLeft(left, rightTypes);
			// Only types that occur among the relations get a key, so callers must expect a
			// missing key rather than an empty collection.
			Map<ObjectTypes,Collection<AutoIntIdObject>> ret = new HashMap<ObjectTypes, Collection<AutoIntIdObject>>();
			for(Map.Entry<ObjectTypes,Set<Integer>> entryI: idMap.entrySet()) {
				// Each id set is loaded in one call, using the implementation class that
				// enumToImplTypeMap lists for that type.
				Collection<AutoIntIdObject> itemsI = getByIds(entryI.getValue(), ObjectTypes.enumToImplTypeMap.get(entryI.getKey()));
				ret.put(entryI.getKey(), itemsI);
			}
			return ret;
		}
		
		/**
		 * Mirror of getRightIdsForLeft that groups left-side ids by left type.
		 */
		protected Map<ObjectTypes,Set<Integer>> getLeftIdsForRight(AutoIntIdObject rightSide, ObjectTypes... leftTypes) {
			VNC.AssertNotNull(rightSide, "right");
			QueryBuilder query = newQuery().addRightSide(rightSide);
			if(!ArrayUtils.isEmpty(leftTypes)) query.addLeftTypes(leftTypes);
			List<ObjectRelation> queryRet = query.selectToList();
			Map<ObjectTypes,Set<Integer>> ret = new HashMap<ObjectTypes, Set<Integer>>();
			for(ObjectRelation relationI: queryRet) {
				ObjectTypes key = relationI.getLeftType();
				Set<Integer> value = ret.get(key);
				if(value == null) ret.put(key, value = new HashSet<Integer>());
				value.add( relationI.getLeftId() );
			}
			return ret;
		}
		
		protected Map<ObjectTypes,Collection<AutoIntIdObject>> getLeftObjectsForRight(AutoIntIdObject rightSide, ObjectTypes... leftTypes) {
			VNC.AssertNotNull(rightSide, "right");
			Map<ObjectTypes,Set<Integer>> idMap = getLeftIdsForRight(rightSide, leftTypes);
			Map<ObjectTypes,Collection<AutoIntIdObject>> ret = new HashMap<ObjectTypes, Collection<AutoIntIdObject>>();
			for(Map.Entry<ObjectTypes,Set<Integer>> entryI: idMap.entrySet()) {
				Collection<AutoIntIdObject> itemsI = getByIds(entryI.getValue(), ObjectTypes.enumToImplTypeMap.get(entryI.getKey()));
				ret.put(entryI.getKey(), itemsI);
			}
			return ret;
		}
		
		/**
		 * Creates a relation of this type between two objects.
		 * @param replationReplaceMode specifies whether old relations of this type for either of the two objects
		 * should be removed before adding the new one.
		 */
		protected void add(AutoIntIdObject leftSide, AutoIntIdObject rightSide, ReplationReplaceMode replationReplaceMode) {
			VNC.AssertNotNull( leftSide, "left" );
			VNC.AssertNotNull( rightSide, "right" );
			// The new row is saved only after the replace step, so an identical existing relation
			// is deleted and then written again.
			ObjectRelation newItem = new ObjectRelation( leftSide, getRelationType(), rightSide );
			if( replationReplaceMode != ReplationReplaceMode.ReplaceNone) {
				long replacedCount;
				{
					QueryBuilder query = newQuery();
					// The query already carries this relation type, so only relations of the same
					// type are replaced; ReplaceNone never reaches this switch.
					switch( replationReplaceMode) {
					case ReplaceAllHavingLeft:
						query.addLeftSide( leftSide );
						break;
					case ReplaceAllHavingRight:
						query.addRightSide( rightSide );
						break;
					case ReplaceAllHavingLeftAndRight: 
						query.addLeftSide( leftSide ).addRightSide( rightSide );
						break;
					default: throw new IllegalArgumentException("Invalid value for " 
						+ " ObjectRelationGetter.ReplationReplaceMode: '" + replationReplaceMode + "'");
					}
					// Removes matching rows directly in the store and returns how many were
					// deleted, which is only logged.
					replacedCount = query.executeDelete();
				}
				Log.debug( SpecificRelationFacadeBase.this + "", "replacing " + replacedCount + " existing relations with : " + newItem );
			}
			save(newItem);
		}
	};


	public class OrgUnitStructureGetter extends SpecificRelationFacadeBase {
		private OrgUnitStructureGetter( DirectoryData parent) {
			super(parent.RelationTypes.Default.IsParentOrgUnitOf());
		}

		/**
		 * ReplaceAllHavingRight first removes any parent link of this type the child already has,
		 * so after a move the child has only this parent through this relation type.
		 */
		public void moveInto(OrgUnit parent, AutoIntIdObject child) {
			VNC.AssertNotNull(parent, "parent");
			VNC.AssertNotNull(child, "child");
			add( parent, child, ReplationReplaceMode.ReplaceAllHavingRight );
		}
		
		
		/**The returned map has a key for every type that is represented among the children.
		 * The value to each key is the set of ids of the children of that type.*/
		public Map<ObjectTypes,Set<Integer>> getChildIds(OrgUnit parent, ObjectTypes... childTypes) {
			return getRightIdsForLeft(parent, childTypes);
		}

		public Map<ObjectTypes,Collection<AutoIntIdObject>> getChildObjects(OrgUnit parent, ObjectTypes... childTypes) {
			return getRightObjectsForLeft(parent, childTypes);
		}
		
		/**If more than one parent is found, the first one found is returned.
		 * @return parent OrgUnitId or null if none is found*/
		public Integer getOrgUnitId(AutoIntIdObject object) {
			// Uses the left id of whichever relation the query returns first; several parents are
			// only logged, and no parent returns null.
			List<ObjectRelation> parentRels = newQuery().addRightSide(object).selectToList();
			if(parentRels.size() < 1) return null;
			if(parentRels.size() > 1) Log.warning("ObjectRelations", "multiple parent OrgUnits for " + object);
			return parentRels.get( 0 ).getLeftId();
		}

		/**If more than one parent is found, the first one found is returned.
		 * @return parent OrgUnit*/
		public OrgUnit getOrgUnit(AutoIntIdObject object) {
			return ParentFacade.OrgUnits().getById( getOrgUnitId(object) );
		}
		
	}
	
	/**
	 * 'IsParentFolderOf'-Relationmanager
	 */
	public class FolderTreeGetter extends SpecificRelationFacadeBase {
		
		private FolderTreeGetter( DirectoryData parent) {
			super(parent.RelationTypes.Default.IsParentFolderOf());
		}

		public void putInto(Folder parent, AutoIntIdObject child) {
			VNC.AssertNotNull(parent, "parent");
			VNC.AssertNotNull(child, "child");
			// Same replace rule as moveInto: the child leaves any previous parent folder.
			add( parent, child, ReplationReplaceMode.ReplaceAllHavingRight );
		}
		
		
		/**The returned map has a key for every type that is represented among the children.
		 * The value to each key is the set of ids of the children of that type.*/
		public Map<ObjectTypes,Set<Integer>> getChildIds(Folder parent, ObjectTypes... childTypes) {
			return getRightIdsForLeft(parent, childTypes);
		}

		public Map<ObjectTypes,Collection<AutoIntIdObject>> getChildObjects(Folder parent, ObjectTypes... childTypes) {
			return getRightObjectsForLeft(parent, childTypes);
		}
		
	}
	
	/**
	 * 'IsCompanyAdmin'-Relationmanager
	 */
	public class CompanyAdminRelationGetter extends SpecificRelationFacadeBase {
		
		public CompanyAdminRelationGetter(DirectoryData parent) {
			super(parent.RelationTypes.Default.IsCompanyCustomerAdmin());
		}

		/**replaces any existing admin relation between the two objects.*/
		public void setAdminOf(UserAccount admin, OrgUnit company) {
			VNC.AssertNotNull(admin, "admin");
			VNC.AssertNotNull(company, "company");
			// Only an existing link between this admin and this company is replaced; the admin
			// keeps links to other companies and the company keeps its other admins.
			add( admin, company, ReplationReplaceMode.ReplaceAllHavingLeftAndRight );
		}

		public void removeAdminOf(UserAccount admin, OrgUnit company) {
			VNC.AssertNotNull(admin, "admin");
			VNC.AssertNotNull(company, "company");
			// Deletes every admin relation between the pair, duplicates included.
			newQuery().addLeftSide( admin ).addRightSide( company ).executeDelete();
		}
		
		public boolean isAdminOf(UserAccount admin, OrgUnit company) {
			return ! newQuery().addLeftSide( admin ).addRightSide( company ).selectToList().isEmpty();
		}
		
		/**
		 * For when only the company id is known; the OrgUnit type filter stands in for what
		 * addRightSide would add.
		 */
		public boolean isAdminOf(UserAccount admin, int companyId) {
			return ! newQuery()
				.addLeftSide( admin )
				.addRightId( companyId )
				.addRightType( ObjectTypes.OrgUnit )
				.selectToList().isEmpty();
		}
		
		public Set<Integer> getAdminIdsFor(OrgUnit company) {
			// Only UserAccount left sides are requested, so the map has at most that one key, and
			// a missing key becomes an empty set.
			Set<Integer> ret = getLeftIdsForRight( company, ObjectTypes.UserAccount ).get(ObjectTypes.UserAccount);			
			if(ret == null) ret = new HashSet<Integer>();
			return ret;
		}
		
	}
	
}
