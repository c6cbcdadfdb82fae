/*
 * Lists registration kinds; DnsDomain reports Internal when none is set.
 */
package biz.evvimex.middleware.core.model;

public enum DomainRegistrationType
{
	UNDEFINED,
	Internal,
	External_managed,
	External_unmanaged
}
