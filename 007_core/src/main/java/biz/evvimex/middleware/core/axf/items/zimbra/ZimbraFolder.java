package biz.evvimex.middleware.core.axf.items.zimbra;

/**
 * marker interface for all folder items that are backed by a Zimbra folder
 */
public interface ZimbraFolder {

}
