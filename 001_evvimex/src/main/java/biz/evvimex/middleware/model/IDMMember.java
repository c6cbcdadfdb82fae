/*
 * Holds a single reference string in its _ref field.
 */
package biz.evvimex.middleware.model;

public class IDMMember
{
	public String _ref;
}
