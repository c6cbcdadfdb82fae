/*
 * Keeps an index into a list that can step back and forth within bounds and start forward or
 * backward iterators at the current element. The position is -1 when the list is empty and a valid
 * index otherwise. Moves that would leave the list are refused and return false. The position is
 * not adjusted if the list changes size later.
 */
package biz.evvimex.middleware.core.axf;

import biz.evvimex.common.VNC;

import java.util.AbstractList;
import java.util.Collections;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * Keeps track of a current position in a {@link AbstractList}, and allows for iterating through that list starting from the current element.
 *
 * @param <TElement>
 */
public class ListPointer<TElement>
{
	public final AbstractList<TElement> List;
	
	private int position;
	
	public ListPointer(AbstractList<TElement> list)
	{
		VNC.AssertNotNull(list, "list");
		this.List = list;
		// A non-empty list starts at its first element; an empty list gets the marker -1.
		this.position = hasNoElements() ? -1 : 0;
	}
	
	public ListPointer(AbstractList<TElement> list, int position)
	{
		VNC.AssertNotNull(list, "list");
		this.List = list;
		// An empty list accepts only -1, and a non-empty list accepts only a valid index. For
		// example, a list of size 3 accepts 0, 1 or 2.
		if ((hasNoElements() ? position != -1 : !isValidIndex(position)))
			throw new NoSuchElementException("'Unable to construct ListPointer with position " + position + " on list of size " + list.size());
		this.position = position;
	}
	
	public int getPosition()
	{
		return position;
	}
	
	protected boolean isValidIndex(int index)
	{
		if (index < 0 || index >= List.size())
			return false;
		return true;
	}
	
	public boolean canMoveBackwards()
	{
		// At position 0 this checks index -1 and returns false.
		return isValidIndex(position -1);
	}
	
	public boolean canMoveForward()
	{
		return isValidIndex(position + 1);
	}
	
	public boolean movePrevious()
	{
		if (canMoveBackwards())
		{
			position--;
			return true;
		}
		else
			return false;
	}
	
	public boolean moveNext()
	{
		if (canMoveForward())
		{
			position++;
			return true;
		}
		else
			return false;
	}
	
	public boolean hasNoElements()
	{
		if (List.size() < 1)
			return true;
		else
			return false;
	}
	
	public TElement currentElement()
	{
		if (hasNoElements())
		{
			// Only emptiness is checked; the position itself is assumed valid.
			throw new NoSuchElementException("List is empty");
		}
		else
			return List.get(position);
	}
	
	public Iterator<TElement> iterateForward(boolean includeCurrentElement)
	{
		if (hasNoElements())
		{
			return Collections.emptyIterator();
		}
		else
		{
			// Skipping the current element starts one past it. At the last element, for example
			// position 2 of 3, listIterator(3) yields nothing.
			return includeCurrentElement ? List.listIterator(position) : List.listIterator(position + 1);
		}
	}
	
	public Iterator<TElement> iterateBackwards(boolean includeCurrentElement)
	{
		if (hasNoElements())
		{
			return Collections.emptyIterator();
		}
		else
		{
			// The start is placed just after the current element when it is included, because
			// walking back from that point returns the current element first.
			ListIterator<TElement> startingPoint = includeCurrentElement ? List.listIterator(position + 1) : List.listIterator(position);
			return new ListIteratorReverse<TElement>(startingPoint);
		}
	}
}
