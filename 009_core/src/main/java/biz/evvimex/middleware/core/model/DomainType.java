package biz.evvimex.middleware.core.model;

/**
 * Only a System_Internal domain labelled "." may lack a parent.
 */
public enum DomainType
{
	UNDEFINED,
	System_Internal, // the ROOT Domain
	System_PublicShared, // System Domain
	Private_Company, // Private Domain
}
