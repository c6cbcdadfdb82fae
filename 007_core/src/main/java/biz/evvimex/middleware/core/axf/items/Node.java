package biz.evvimex.middleware.core.axf.items;

/**
 * Base type of Items representing nodes in the logical tree structure.
 *
 * The interface serves as generic root of the type structure representing the
 * directory tree used in the Access Framework. It does not specify any REST-like
 * semantics.
 */
public interface Node {

}
