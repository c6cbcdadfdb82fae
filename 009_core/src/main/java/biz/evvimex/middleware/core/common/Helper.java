/*
 * Declares an empty class with no fields or methods.
 */
package biz.evvimex.middleware.core.common;

public class Helper {

}
