package biz.evvimex.middleware.core.axf;

import java.util.Iterator;
import java.util.ListIterator;

/**
 * Iterates a list backwards, starting with the element before the position of the given {@link ListIterator}.
 *
 * @param <T>
 */
public class ListIteratorReverse<T> implements Iterator<T>
{
	private final ListIterator<T> start;
	
	public ListIteratorReverse(ListIterator<T> start)
	{
		this.start = start;
	}
	
	@Override
	public boolean hasNext()
	{
		return start.hasPrevious();
	}
	
	@Override
	public T next()
	{
		return start.previous();
	}
}
