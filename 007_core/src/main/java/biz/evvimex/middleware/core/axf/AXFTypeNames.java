/*
 * Lists the general node kind names root, site, objectDomain, accessContext and container.
 */
package biz.evvimex.middleware.core.axf;

public enum AXFTypeNames
{
	// general
	root, site, objectDomain, accessContext, container
}
