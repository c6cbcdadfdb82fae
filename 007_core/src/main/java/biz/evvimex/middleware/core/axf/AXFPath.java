/*
 * Holds a resource path as a stack of decoded segments, with the first segment at the bottom. It
 * is built from a string, a URI or a collection whose elements must each be non-null and
 * non-empty.
 */
package biz.evvimex.middleware.core.axf;

import biz.evvimex.common.VNC;

import java.net.URI;
import java.util.Collection;
import java.util.Stack;

import org.apache.commons.lang3.StringUtils;

public class AXFPath extends Stack<String> {
	
	private static final long serialVersionUID = 1L;

	public AXFPath(){}
	public AXFPath(Collection<String> pathElements){
		VNC.AssertNotNull(pathElements, "pathElements");
		for(String element : pathElements){
			VNC.AssertNotNullOrEmpty(element, "path element");
			add(element);
		}
	}
	public AXFPath(String path){
		this(VNC.getDecodedPathComponents(path));
	}
	public AXFPath(URI uri){
		this(VNC.getDecodedPathComponents(uri));
	}

	@Override
	public AXFPath clone(){
		// Copies the segments through the collection constructor, so the clone can grow without
		// changing this path.
		return new AXFPath(this);
	}
	
	@Override
	public synchronized String toString() {
		// Joins the segments after a leading slash: ["mail","inbox"] gives "/mail/inbox", and an
		// empty path gives "/".
		return new StringBuilder("/").append(StringUtils.join(this, '/')).toString();
	}
}
