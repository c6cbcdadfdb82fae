/*
 * Pairs a character rule name with the minimum count of characters it requires.
 */
package biz.evvimex.middleware.povisioning.utilities;

class MinimumRequrement {
	public String rule;
	public int minimum;
	
	public MinimumRequrement(String rule, int minimum)
	{
		this.rule = rule;
		this.minimum = minimum;
	}
}
