/*
 * Executes one AXFRequest against an AXFTree. It resolves the request URI to an item under the
 * root container, then dispatches on the operation to read, search, modify, create or delete. The
 * outcome is wrapped in an AXFResponse. Handling that finishes without an exception, including a
 * not-found result, ends with a commit of the shared DirectoryData. Any exception rolls it back,
 * is logged and becomes an error status instead of propagating.
 */
package biz.evvimex.middleware.core.axf;

import biz.evvimex.common.VNC;
import biz.evvimex.middleware.core.axf.items.Container;
import biz.evvimex.middleware.core.axf.items.Item;
import biz.evvimex.middleware.core.datarepository.DirectoryData;
import biz.evvimex.middleware.core.logging.Log;
import biz.evvimex.middleware.model.exceptions.SessionException;
import biz.evvimex.middleware.model.exceptions.WebServiceException;

public class AXFRequestHandler {

	public final AXFTree Tree;

	public AXFRequestHandler(AXFTree tree) {
		VNC.AssertNotNull(tree, "tree");
		Tree = tree;
	}
	
	public AXFResponse request(AXFRequest request){
		VNC.AssertNotNull(request, "request");
		AXFResponse result;
		// The full path is kept for building result paths, while a pointer over it is handed to
		// the tree lookup.
		AXFPath path = new AXFPath(request.Resource);
		AXFPathPointer pp = new AXFPathPointer(path);
		try {
			Item targetItem = Tree.RootContainer.getItemByPath(pp);
			if(targetItem == null){
				result = AXFResponse.notFound();
			}else{
				switch(request.RequestOperation){
				case READ:
					if(request.isRecursive()){
						// A recursive read on a container searches its children up to MaxDepth,
						// paged by the request's page size and page number; a recursive read on a
						// plain item returns only OK with no entity.
						if(targetItem instanceof Container){
							SearchResult searchResult = new SearchResult(
									request.Parameters.ReturnPageSize,
									request.Parameters.ReturnPageNumber);
							((Container)targetItem).searchChilds(path, request, searchResult, request.Parameters.MaxDepth);
							result = AXFResponse.entities(searchResult.ResultItems);
						}else{
							result = AXFResponse.status(ResponseStatus.OK);
						}
					}else{
						result = AXFResponse.entitiy(new PathItem(path, targetItem));
					}
					break;
				case MODIFY:
					// modify reports whether anything changed, which maps to OK or NOT_MODIFIED.
					if(targetItem.modify(request)){
						result = AXFResponse.status(ResponseStatus.OK);
					}else{
						result = AXFResponse.status(ResponseStatus.NOT_MODIFIED);
					}
					break;
				case POST:
					if(targetItem instanceof Container){
						Item newItem = ((Container)targetItem).createDirectChild(request);
						if(newItem == null){
							throw new AXFException("Unable to create child in " + targetItem);
						}else{
							// The new item's path is the target path plus its node name, for
							// example /mail/inbox with node "7" gives /mail/inbox/7; cloning keeps
							// the request path unchanged.
							AXFPath resultPath = path.clone();
							resultPath.add(newItem.getNodeName());
							result = AXFResponse.entitiy(new PathItem(resultPath, newItem), ResponseStatus.CREATED);
						}
					}else{
						throw new AXFException("Target item " + targetItem + " is no container. Unable to create child.");
					}
					break;
				case DELETE:
					targetItem.delete();
					result = AXFResponse.status(ResponseStatus.OK);
					break;
				default:
					result = AXFResponse.status(ResponseStatus.NOT_IMPLEMENTED);
				}
			}
			// Reached only when the lookup and the whole switch finished without throwing.
			DirectoryData.SingletonInstance.commit();
		}catch(SessionException se){
			DirectoryData.SingletonInstance.rollBack();
			String message = VNC.toVerboseString(se);
			error(message);
			result = AXFResponse.status(ResponseStatus.UNAUTHORIZED, message);
		}catch(WebServiceException wse){
			DirectoryData.SingletonInstance.rollBack();
			String message = VNC.toVerboseString(wse);
			error(message);
			result = AXFResponse.status(ResponseStatus.BAD_REQUEST, message);
		}catch(AXFException ae){
			DirectoryData.SingletonInstance.rollBack();
			String message = VNC.toVerboseString(ae);
			error(message);
			result = AXFResponse.status(ResponseStatus.BAD_REQUEST, message);
		}catch(Exception e){
			DirectoryData.SingletonInstance.rollBack();
			String message = "Unknown exception in request() : " + VNC.toVerboseString(e);
			error(message);
			result = AXFResponse.status(ResponseStatus.INTERNAL_SERVER_ERROR);
		}
		return result;
	}

	private static void error(String message) {
		Log.error(AXFRequestHandler.class.getSimpleName(), message);
	}
}
