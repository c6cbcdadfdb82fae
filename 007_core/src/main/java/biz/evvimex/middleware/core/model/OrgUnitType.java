package biz.evvimex.middleware.core.model;

/**
 * Defines the types of organisational units.
 * 
 * @see OrgUnit
 */
public enum OrgUnitType
{
	UNDEFINED
	,RootCompany
	,Company
}
