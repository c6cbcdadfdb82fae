/*
 * Repository of property definitions keyed by target object type and property name. getOrCreate
 * finds a definition or creates and saves a new one. The StandardProperties holder exposes fixed
 * type/name pairs through it, so each accessor returns an existing definition or makes one on
 * first use. create and both save overloads are synchronized on this getter.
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
	 * A non-static inner class, so its accessors call the enclosing getter's getOrCreate.
	 */
	public class StandardProperties
	{
		private DirectoryData m_data;
		
		public StandardProperties(DirectoryData data)
		{
			// Fails with NullPointerException on a null facade, so the holder is never built
			// without one.
			if(data == null)
				throw new NullPointerException("data is null");
			m_data = data;
		}

		/**
		 * Defined on the OrgUnit type, while the contact accessors below use AllTypes with
		 * slash-separated names.
		 */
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

		/**
		 * Also scoped to OrgUnit, so an AllTypes definition with the same name is a separate
		 * record.
		 */
		public PropertyDefinition OrgUnit_defaultEMailNaming()
		{
			return getOrCreate(ObjectTypes.OrgUnit, "defaultEMailNaming");
		}
	}

	/**
	 * Created in the constructor right after super, so it is ready as soon as the getter exists.
	 */
	public final StandardProperties StandardProperties;
	
	public PropertyDefinitionGetter(DirectoryData parentFacade) 
	{
		super(PropertyDefinition.class, parentFacade);
		StandardProperties = new StandardProperties(parentFacade);
	}

	public Collection<PropertyDefinition> get(ObjectTypes type) 
	{
		// Uses the overload that takes a single parameter declaration string instead of an array.
		return super.getWhere("targetType == p1",
				"ObjectTypes p1", type);
	}

	public PropertyDefinition get(ObjectTypes type, String propertyName) 
	{
		VNC.AssertNotNullOrEmpty(propertyName, "propertyName");
		// Returns the first match or null; only the name is asserted, not the type.
		return VNC.getFirstOrNull(super.getWhere(
				"(targetType == p1) && (name == p2)", new String[] {
						"ObjectTypes p1", "String p2" }, type, propertyName));
	}


	public PropertyDefinition getOrCreate(ObjectTypes type, String name) 
	{
		PropertyDefinition result = get(type, name);
		// When no definition exists, create builds and saves one, and the object returned is the
		// one that save gives back.
		if (result == null)
			result = create(type, name);
		return result;
	}

	/**
	 * Synchronized on this getter, the same lock that both save overloads hold.
	 */
	public synchronized PropertyDefinition create(ObjectTypes targetType, String name)
	{
		PropertyDefinition p = new PropertyDefinition(targetType, name);
		return save(p);
	}
	
	@Override
	public synchronized PropertyDefinition save(PropertyDefinition def)
	{
		PropertyDefinition result = super.save(def);
		return result;
	}

	@Override
	public synchronized Collection<PropertyDefinition> save(Collection<PropertyDefinition> definitions)
	{
		Collection<PropertyDefinition> result = super.save(definitions);
		return result;
	}
}
