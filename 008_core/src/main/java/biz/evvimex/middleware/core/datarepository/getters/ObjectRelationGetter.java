/*
 * Lists and bulk-removes ObjectRelation records. Each relation carries a type and id pair for a
 * left, right, defining and scope object. Removing an object's relations builds one private query
 * per pair through the inherited BaseQueryBuilder and runs each one as a delete.
 */
package biz.evvimex.middleware.core.datarepository.getters;

import biz.evvimex.middleware.core.datarepository.DirectoryData;
import biz.evvimex.middleware.core.datarepository.TypedRepository;
import biz.evvimex.middleware.core.model.ObjectRelation;
import biz.evvimex.middleware.core.model.ObjectTypes;

import java.util.List;

/**
 * provides access to object relations i.e. multi-object relationships defining datastructures 
 */
public class ObjectRelationGetter extends TypedRepository<ObjectRelation>{
	

	/**
	 * Creates a new instance of the class
	 */
	public ObjectRelationGetter(DirectoryData context) {
		super(ObjectRelation.class, context);
	}
	
	@Override
	public List<ObjectRelation> getAll() {
		return super.getAll();
	}
	
	/**
	 * Runs four independent delete queries, each matching objectType and objectId in one of the
	 * four positions, and returns the sum of their deleted counts. A relation is therefore removed
	 * if the object appears in any of the positions.
	 */
	public long removeAllRelationsForObject(ObjectTypes objectType, int objectId) {
		long result = 0;
		
		// objects on left and right
		result += newQuery().addLeftType(objectType)
										.addLeftId(objectId)
										.executeDelete();
											
		// Each chain uses a fresh builder, so its conditions and its p0/p1 parameter names never
		// mix with those of another query.
		result += newQuery().addRightType(objectType)
										.addRightId(objectId)
										.executeDelete();
										
		// object in definition and/or scope
		result += newQuery().addDefiningObjectType(objectType)
											.addDefiningObjectId(objectId)
											.executeDelete();
										
		result +=  newQuery().addScopeObjectType(objectType)
										.addScopeObjectId(objectId)
										.executeDelete();
											
		return result;										
	}
	
	public enum ReplationReplaceMode{
		ReplaceNone,
		ReplaceAllHavingLeft,
		ReplaceAllHavingRight,
		ReplaceAllHavingLeftAndRight
	}
	
	/**
	 * This is the only way to obtain a QueryBuilder, since the builder class and its constructor
	 * are private.
	 */
	private QueryBuilder newQuery() {
		return new QueryBuilder();
	}
	
	private class QueryBuilder extends TypedRepository<ObjectRelation>.BaseQueryBuilder{
		private QueryBuilder(){
			
		}
		
		/**
		 * Conditions become parameters named p0, p1 in call order. For example,
		 * addLeftType(t).addLeftId(5) yields (leftType == p0) && (leftId == p1), with p1 declared
		 * as java.lang.Integer because the int is boxed before its class name is taken.
		 */
		public QueryBuilder addLeftType(ObjectTypes leftType){
			super.addEquals("leftType", leftType);
			return this;
		}
		
		public QueryBuilder addRightType(ObjectTypes rightType){
			super.addEquals("rightType", rightType);
			return this;
		}
		
		public QueryBuilder addDefiningObjectType(ObjectTypes definitionType) {
			super.addEquals("definingObjectType", definitionType);
			return this;
		}
		
		public QueryBuilder addScopeObjectType(ObjectTypes scopeType) {
			super.addEquals("scopeObjectType", scopeType);
			return this;
		}
		
		public QueryBuilder addLeftId(int leftId){
			super.addEquals("leftId", leftId);
			return this;
		}
		
		public QueryBuilder addRightId(int rightId){
			super.addEquals("rightId", rightId);
			return this;
		}
		
		public QueryBuilder addDefiningObjectId(int definingObjectId){
			super.addEquals("definingObjectId", definingObjectId);
			return this;
		}
		
		public QueryBuilder addScopeObjectId(int scopeObjectId){
			super.addEquals("scopeObjectId", scopeObjectId);
			return this;
		}
	}
}
