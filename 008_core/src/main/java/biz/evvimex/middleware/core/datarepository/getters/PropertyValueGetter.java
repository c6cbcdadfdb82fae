/*
 * Reads and writes property values, which are texts attached to a target object, identified by its
 * Id and object type, under a PropertyDefinition. Name-based calls resolve the name through
 * ParentFacade.PropertyDefinitions().getOrCreate, so even a read by name can create a definition.
 * setString replaces a value by deleting all existing values for the target and definition before
 * saving the new one. The bulk readers getStrings and getSingleStrings run one combined query
 * through QueryBuilder and group the rows per definition and target id.
 */
package biz.evvimex.middleware.core.datarepository.getters;

import biz.evvimex.common.NestedMap;
import biz.evvimex.common.VNC;
import biz.evvimex.middleware.core.datarepository.DirectoryData;
import biz.evvimex.middleware.core.datarepository.TypedRepository;
import biz.evvimex.middleware.core.model.AutoIntIdObject;
import biz.evvimex.middleware.core.model.ObjectTypes;
import biz.evvimex.middleware.core.model.PropertyDefinition;
import biz.evvimex.middleware.core.model.PropertyValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PropertyValueGetter extends TypedRepository<PropertyValue>
{

/**
 * Each add method appends one condition and returns the builder for chaining; the plural forms
 * pass all given values into a single condition.
 */
public class QueryBuilder extends BaseQueryBuilder
{
	public QueryBuilder() { }
	
	public QueryBuilder addTargetIds(Collection<Integer> targetIds)
	{
		// The collection is converted to an array here, so a null collection throws at this point.
		this.addMatchValues("targetObjectId", "==", targetIds.toArray());
		return this;
	}

	public QueryBuilder addPropertyDefinition(PropertyDefinition propDef)
	{
		this.addMatchValue("propertyDefinition", "==", propDef);
		return this;
	}
	
	public QueryBuilder addPropertyDefinitions(Collection<PropertyDefinition> propDefs)
	{
		this.addMatchValues("propertyDefinition", "==", propDefs.toArray());
		return this;
	}
	
	public QueryBuilder addTargetType(ObjectTypes targetType)
	{
		this.addMatchValue("targetType", "==", targetType);
		return this;
	}
}

public PropertyValueGetter(DirectoryData dataContext)
{
	super(PropertyValue.class, dataContext);
}

public String getString(AutoIntIdObject targetObject, String propertyName)
{
	VNC.AssertNotNull(targetObject, "targetObject");
	PropertyDefinition propertyDefinition = mapPropertyName(targetObject.getObjectType(), propertyName);
	return getString(targetObject, propertyDefinition);
}

public String getString(AutoIntIdObject targetObject, PropertyDefinition propertyDefinition)
{
	List<PropertyValue> values = this.get(targetObject, propertyDefinition);
	
	// No stored value yields null, the same result as a property that was never set.
	if (values.size() < 1)
		return null;
	
	// With several values only a warning is emitted, and the first row of the query result wins.
	if (values.size() > 1)
		warn("multiple values for " + propertyDefinition + " on " + targetObject);
	
	return values.get(0).getValueText();
}

public void setString(AutoIntIdObject targetObject, String propertyName, String value)
{
	VNC.AssertNotNull(targetObject, "targetObject");
	PropertyDefinition propertyDefinition = mapPropertyName(targetObject.getObjectType(), propertyName);
	setString(targetObject, propertyDefinition, value);
}

public void setString(AutoIntIdObject targetObject, PropertyDefinition propertyDefinition, String value)
{
	VNC.AssertNotNull(targetObject, "targetObject");
	VNC.AssertNotNull(propertyDefinition, "propertyDefinition");
	
	// All existing values for this target and definition are deleted first, so repeated calls
	// replace the value rather than accumulate rows.
	this.remove(targetObject, propertyDefinition);
	
	// A null value therefore acts as a delete: the old values are removed and nothing new is
	// saved.
	if (value != null)
		this.save(new PropertyValue(propertyDefinition, targetObject, value));
}

public long remove(AutoIntIdObject targetObject, PropertyDefinition propertyDefinition)
{
	// This match uses the target Id and the definition but not the target type, unlike
	// get(targetObject, propertyDefinition).
	return super.deleteWhere("(targetObjectId == p1) && (propertyDefinition == p2)", new String[] { "int p1", "PropertyDefinition p2" }, new Object[] { targetObject.Id, propertyDefinition });
}

public long remove(AutoIntIdObject targetObject)
{
	// Removes every value of the object across all definitions, matching on both the Id and the
	// object type.
	return remove(targetObject.getObjectType(), targetObject.Id);
}

public long remove(ObjectTypes targetType, int targetObjectId)
{
	return super.deleteWhere("(targetObjectId == p1) && (targetType == p2)", new String[] { "int p1", "ObjectTypes p2" }, new Object[] { targetObjectId, targetType });
}

public long remove(PropertyDefinition propertyDefinition)
{
	// Removes the values of this definition from every target object.
	return super.deleteWhere("propertyDefinition == p1", new String[] { "PropertyDefinition p1" }, new Object[] { propertyDefinition });
}

public List<PropertyValue> get(AutoIntIdObject targetObject, PropertyDefinition propertyDefinition)
{
	VNC.AssertNotNull(targetObject, "targetObject");
	VNC.AssertNotNull(propertyDefinition, "definition");
	return super.getWhere("(targetObjectId == p1) && (propertyDefinition == p2) && (targetType == p3)", new String[] { "int p1", "PropertyDefinition p2", "ObjectTypes p3" }, new Object[] { targetObject.Id, propertyDefinition, targetObject.getObjectType() });
}

@Override
public List<PropertyValue> getAll()
{
	return super.getAll();
}

public List<PropertyValue> get(AutoIntIdObject targetObject)
{
	return super.getWhere("(targetObjectId == p1) && (targetType == p2)", new String[] { "int p1", "ObjectTypes p2" }, new Object[] { targetObject.Id, targetObject.getObjectType() });
}

public List<PropertyValue> get(PropertyDefinition propertyDefinition)
{
	return super.getWhere("propertyDefinition == p1", new String[] { "PropertyDefinition p1" }, new Object[] { propertyDefinition });
}

public NestedMap<PropertyDefinition, Integer, List<String>> getStrings(Collection<PropertyDefinition> propertyDefinitions, ObjectTypes targetType, Collection<Integer> targetIds)
{
	PropertyValueGetter.QueryBuilder qb = new PropertyValueGetter.QueryBuilder();
	List<PropertyValue> propertyValues = qb	.addTargetType(targetType)
											.addPropertyDefinitions(propertyDefinitions)
											.addTargetIds(targetIds).selectToList();
	
	NestedMap<PropertyDefinition, Integer, List<String>> values = new NestedMap<>();
	for (PropertyValue pv : propertyValues)
	{
		PropertyDefinition pd = pv.getPropertyDefinition();
		Integer targetId = pv.getTargetObjectId();
		// Rows are grouped by definition and target id. For example, two rows for definition D on
		// target 7 with texts "a" and "b" give values.get(D, 7) = ["a", "b"], in query order.
		List<String> list = values.get(pd, targetId);
		if (list == null)
		{
			list = new ArrayList<>();
			values.put(pd, targetId, list);
		}
		
		list.add(pv.getValueText());
	}
	
	return values;
}

public NestedMap<PropertyDefinition, Integer, String> getSingleStrings(Collection<PropertyDefinition> propertyDefinitions, ObjectTypes targetType, Collection<Integer> targetIds)
{
	PropertyValueGetter.QueryBuilder qb = new PropertyValueGetter.QueryBuilder();
	List<PropertyValue> propertyValues = qb	.addTargetType(targetType)
											.addPropertyDefinitions(propertyDefinitions)
											.addTargetIds(targetIds).selectToList();
	
	NestedMap<PropertyDefinition, Integer, String> values = new NestedMap<>();
	// No list is kept here. For a pair with several rows, each put is made in query order, and the
	// map holds whatever NestedMap.put retains for that pair.
	for (PropertyValue pv : propertyValues)
		values.put(pv.getPropertyDefinition(), pv.getTargetObjectId(), pv.getValueText());	

	return values;
}

private PropertyDefinition mapPropertyName(ObjectTypes targetType, String propertyName)
{
	VNC.AssertNotNullOrEmpty(propertyName, "propertyName");
	// The definition is fetched or created, so a new name yields a stored definition for this
	// target type.
	return ParentFacade.PropertyDefinitions().getOrCreate(targetType, propertyName);
}

}
