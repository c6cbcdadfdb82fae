package biz.evvimex.middleware.core.axf;

import biz.evvimex.common.VNC;

import java.util.Iterator;

public class AXFPathPointer extends ListPointer<String> {
	
	public final AXFPath Path;
	
	/**
	 * Shares the given path list rather than copying it.
	 */
	private AXFPathPointer(AXFPath path, int position){
		super(path, position);
		Path = path;
	}
	public AXFPathPointer(AXFPath path){
		super(path);
		VNC.AssertNotNull(path, "path");
		Path = path;
	}
	
	public AXFPath getPathAbove(boolean includeCurrentElement){
		AXFPath result = new AXFPath();
		Iterator<String> i = iterateBackwards(includeCurrentElement);
		while(i.hasNext()){
			// Inserting at index 0 turns the backward iteration into a root-first result.
			result.add(0, i.next());
		}
		return result;
	}
	public AXFPath getPathBelow(boolean includeCurrentElement){
		AXFPath result = new AXFPath();
		Iterator<String> i = iterateForward(includeCurrentElement);
		while(i.hasNext()){
			result.add(i.next());
		}
		return result;
	}
	
	/**
	 * Returns a pointer one position above.
	 * If the path has no elements, this pointer is returned;
	 * if the pointer cannot be moved higher, the method
	 * will return null
	 * @return the pointer above, this pointer or null
	 */
	public AXFPathPointer getPositionAbove(){
		// An empty path returns the same instance, not a copy; moving it moves this pointer too.
		if(hasNoElements()){
			return this;
		}else if(canMoveBackwards()){
			AXFPathPointer result = clone();
			result.movePrevious();
			return result;
		}
		return null;
	}
	/**
	 * Same rules as getPositionAbove: this pointer when empty, a moved copy if possible, otherwise
	 * null.
	 */
	public AXFPathPointer getPositionBelow(){
		if(hasNoElements()){
			return this;
		}else if(canMoveForward()){
			AXFPathPointer result = clone();
			result.moveNext();
			return result;
		}
		return null;
	}
	
	@Override
	public AXFPathPointer clone(){
		// With no elements this instance itself is returned, so clones of an empty pointer share
		// state.
		if(hasNoElements()){
			return this;
		}else{
			return new AXFPathPointer(Path, getPosition());
		}
	}
}
