/*
 * Collects search hits for one result page while skipping the hits of the pages before it. The
 * constructor turns page size and number into a skip count and a return count, where -1 means no
 * paging. add consumes the skip count, then fills the page, and satisfied reports when the page is
 * full. skipped lets a caller deduct items it passed over on its own.
 */
package biz.evvimex.middleware.core.axf;

import biz.evvimex.middleware.core.axf.items.Item;

import java.util.ArrayList;
import java.util.List;

public class SearchResult
{
	public final List<PathItem> ResultItems = new ArrayList<PathItem>();
	
	/**
	 * The number of hits still to be passed over before items are collected.
	 */
	private int toSkip;
	
	// -1 means no pagination
	private int toReturn;
	
	public SearchResult(Integer pageSize, Integer pageNumber)
	{
		// A missing or non-positive page size, or a missing or negative page number, turns paging
		// off.
		if (pageSize == null || pageSize <= 0 || pageNumber == null || pageNumber < 0)
		{
			toSkip = 0;
			toReturn = -1;
		}
		else
		{
			// For example, page size 10 and page number 2 skip 20 hits and then return 10.
			toSkip = pageSize * pageNumber;
			toReturn = pageSize;
		}
	}
	
	public boolean add(AXFPath position, Item item)
	{
		// Once the page is full, no PathItem is built at all.
		if (satisfied())
			return false;
		return this.add(new PathItem(position, item));
	}
	
	public boolean add(PathItem item)
	{
		if (toReturn == -1)
		{
			ResultItems.add(item);
			return true;
		}
		else if (toSkip > 0)
		{
			// A skipped hit still reports true, because the search should keep going.
			toSkip--;
			return true;
		}
		else if (toReturn > 0)
		{
			toReturn--;
			ResultItems.add(item);
			return true;
		}
		// Returning false tells the caller the page is already full.
		return false;
	}
	
	public boolean satisfied()
	{
		if (toReturn == 0)
			return true;
		else
			return false;
	}
	
	public int itemsToSkip()
	{
		return toSkip;
	}
	
	public void skipped(int n)
	{
		// Only allowed while paging. Deducting more than the pending skip count throws, so toSkip
		// never goes negative.
		if (toReturn > -1)
		{
			if (n > toSkip)
				throw new AXFException(SearchResult.class.getName() + ".skipped(" + n + ") called while only " + toSkip + " items are to be skipped");
			toSkip -= n;
		}
		else
			throw new AXFException(SearchResult.class.getName() + ".skipped() called in non-paginating search operation");
	}
}
