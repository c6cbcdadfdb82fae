package biz.evvimex.middleware.core.model;

/**
 * Qualifies the class of an object relationship.
 */
public enum ObjectRelationClass
{
	
	//|=========================================================================
	//|	Enumerated states
	//|--------------------------%<-----------------------------------------

	/** Object relationship is undefined */
	UNDEFINED,
	/** Object relationship is a built-in relationship */
	BuiltIn,
	/** Object relationship is a user-defined relationship */
	UserDefined;
}
