/*
 * Empty root class that AutoIntIdObject extends; it adds no members.
 */
package biz.evvimex.middleware.core.model;

public class BaseObject {
}
