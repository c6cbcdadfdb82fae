/*
 * Persists property definitions identified by a target object type and a property name, and
 * creates them on demand. getOrCreate looks a definition up through get and calls create when none
 * exists. create and both save overloads are synchronized on this getter. The StandardProperties
 * member exposes fixed type and name pairs, each resolved through getOrCreate, so calling one of
 * its methods may insert a definition.
 */
package biz.evvimex.middleware.core.datarepository.getters;

import biz.evvimex.common.VNC;
import biz.evvimex.middleware.core.datarepository.DirectoryData;
import biz.evvimex.middleware.core.datarepository.TypedKeyedRepository;
import biz.evvimex.middleware.core.model.ObjectTypes;
import biz.evvimex.middleware.core.model.PropertyDefinition;

import java.util.Collection;

public class PropertyDefinitionGetter extends TypedKeyedRepository<PropertyDefinition, Integer>
{

/**
 * Each method maps to one fixed type and name; AllTypes_Contact_mobile, for example, resolves the
 * name "contact/sms" under ObjectTypes.AllTypes.
 */
public class StandardProperties
{
	private DirectoryData m_data;

	public StandardProperties(DirectoryData data)
	{
		if(data == null)
		{
			throw new NullPointerException("data is null");
		}

		m_data = data;
	}
	
	public PropertyDefinition Company_deleted()
	{
		return getOrCreate(ObjectTypes.OrgUnit, "deleteDate");
	}

	public PropertyDefinition AllTypes_Contact_email()
	{
		return getOrCreate(ObjectTypes.AllTypes, "contact/email");
	}
	
	public PropertyDefinition AllTypes_Created_by()
	{
		return getOrCreate(ObjectTypes.AllTypes, "created_by");
	}
	
	public PropertyDefinition AllTypes_Contact_mobile()
	{
		return getOrCreate(ObjectTypes.AllTypes, "contact/sms");
	}
	
	public PropertyDefinition AllTypes_Contact_landline()
	{
		return getOrCreate(ObjectTypes.AllTypes, "contact/landline");
	}
	
	public PropertyDefinition AllTypes_Contact_postal()
	{
		return getOrCreate(ObjectTypes.AllTypes, "contact/postal");
	}
	
	public PropertyDefinition AllTypes_Contact_officePhone()
	{
		return getOrCreate(ObjectTypes.AllTypes, "contact/office-phone");
	}
	
	public PropertyDefinition OrgUnit_defaultEMailNaming()
	{
		return getOrCreate(ObjectTypes.OrgUnit, "defaultEMailNaming");
	}
}

public final StandardProperties StandardProperties;

public PropertyDefinitionGetter(DirectoryData dataContext)
{
	super(PropertyDefinition.class, dataContext);
	StandardProperties = new StandardProperties(dataContext);
}

public Collection<PropertyDefinition> get(ObjectTypes targetType)
{
	// getWhere receives the filter, the parameter declaration and the value, with p1 bound to
	// targetType.
	return super.getWhere("targetType == p1", "ObjectTypes p1", targetType);
}

public PropertyDefinition get(ObjectTypes targetType, String propertyName)
{
	VNC.AssertNotNullOrEmpty(propertyName, "propertyName");
	// Several matches for one type and name are not reported; the first is returned, or null when
	// none exists.
	return VNC.getFirstOrNull(super.getWhere("(targetType == p1) && (name == p2)", new String[] { "ObjectTypes p1", "String p2" }, new Object[] { targetType, propertyName }));
}

public PropertyDefinition getOrCreate(ObjectTypes targetType, String propertyName)
{
	PropertyDefinition def = this.get(targetType, propertyName);
	// A new definition is made only when the lookup finds none.
	if (def == null)
		def = this.create(targetType, propertyName);
	
	return def;
}

public synchronized PropertyDefinition create(ObjectTypes targetType, String propertyName)
{
	PropertyDefinition def = new PropertyDefinition(targetType, propertyName);
	// The result of save is returned rather than def itself.
	return this.save(def);
}

@Override
public synchronized PropertyDefinition save(PropertyDefinition propertyDefinition)
{
	return super.save(propertyDefinition);
}

@Override
public synchronized Collection<PropertyDefinition> save(Collection<PropertyDefinition> propertyDefinition)
{
	return super.save(propertyDefinition);
}

}
