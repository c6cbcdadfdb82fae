/*
 * Describes a named AXF object type and the set of field names its items carry, with a flag for
 * virtual types. The static constants are the built-in types: generic containers, mail, contacts,
 * calendars, type descriptors and object domains. Equality and hashing use only the type name, so
 * two descriptors with the same name count as the same type in sets and maps.
 */
package biz.evvimex.middleware.core.axf;

import biz.evvimex.common.VNC;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class AXFTypeInfo
{
	public static final AXFTypeInfo GenericContainer = new AXFTypeInfo("Container");
	
	public static final AXFTypeInfo MailFolder = new AXFTypeInfo("MailFolder", "name");
	public static final AXFTypeInfo MailMessage = new AXFTypeInfo("MailMessage", "draft_id", "subject", "from", "reply_to", "to", "cc", "bcc", "plain_text_body", "html_body");
	
	public static final AXFTypeInfo ContactFolder = new AXFTypeInfo("ContactFolder", "name");
	/**
	 * "imAddress" appears twice here; the field set keeps it once.
	 */
	public static final AXFTypeInfo Contact = new AXFTypeInfo("Contact", "birthday", "lastName", "notes", "jobTitle", "fullName", "homeState", "homePostalCode", "firstName", "homeURL", "homeStreet", "mobilePhone", "homeCity", "imAddress", "company", "imAddress", "homeCountry", "email" );

	public static final AXFTypeInfo Calendar = new AXFTypeInfo("Calendar", "name");
	public static final AXFTypeInfo Appointment = new AXFTypeInfo("Appointment", "title", "description", "organiser", "autoHtmlNote", "startTime", "endTime", "freeBusyState", "isAllDay", "isDraft", "inviteStatus");

	public static final AXFTypeInfo TypeInfoType = new AXFTypeInfo("AXFType", "isVirtual"); 
	public static final AXFTypeInfo ObjectDomain = new AXFTypeInfo("ObjectDomain");
	
	
	public final String TypeName;
	
	public final Set<String> FieldNames;
	
	public final boolean IsVirtual;
	
	/**
	 * Types built through this constructor are never virtual.
	 */
	public AXFTypeInfo(String name, String... fieldNames)
	{
		this(name, false, fieldNames);
	}
	public AXFTypeInfo(String name, boolean isVirtual, String... fieldNames)
	{
		VNC.AssertNotNull(fieldNames, "fieldNames");
		this.TypeName = name;
		this.IsVirtual = isVirtual;
		// The varargs are copied into a read-only HashSet, so duplicate names collapse and their
		// order is not kept.
		this.FieldNames = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(fieldNames)));
	}
	
	@Override
	public boolean equals(Object obj)
	{
		// Field names and IsVirtual are ignored. A type equals any other type with the same
		// TypeName.
		if (!(obj instanceof AXFTypeInfo))
			return false;
		AXFTypeInfo ti = (AXFTypeInfo)obj;
		String otherTypeName = ti.TypeName;
		return TypeName.equals(otherTypeName);
	}
	
	@Override
	public int hashCode()
	{
		// Matches equals by hashing only the name.
		return TypeName.hashCode();
	}
	
	@Override
	public String toString()
	{
		// For example, the Contact constant prints as "axf type 'Contact'".
		return new StringBuilder("axf type '").append(TypeName).append("'").toString();
	}
}
