/*
 * Holds search criteria and tests one item against them. The constructor drops empty search
 * strings and lowercases the rest. matches then checks type, last-modified range and text in that
 * order, skipping any criterion left null. Paging, sort order and depth are carried here but not
 * read by matches.
 */
package biz.evvimex.middleware.core.axf;

import biz.evvimex.middleware.core.axf.items.Item;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class SearchParameters
{
	public Set<AXFTypeInfo> ReturnTypes;
	public Date SearchDateFrom;
	public Date SearchDateTo;
	public Map<String, List<String>> SearchFields;
	public Integer ReturnPageSize;
	public Integer ReturnPageNumber;
	public List<ObjectFieldSpec> SortOrder;
	public final List<String> SearchStrings;
	
	public Integer MaxDepth;
	
	public SearchParameters()
	{
		this(null);
	}
	/**
	 * A null list keeps SearchStrings null, which turns off text search. A list holding only empty
	 * strings yields an empty list, which turns it off as well.
	 */
	public SearchParameters(List<String> searchStrings)
	{
		if (searchStrings != null)
		{
			SearchStrings = new ArrayList<>();
			for (String value : searchStrings)
			{
				if (StringUtils.isNotEmpty(value))
				{
					SearchStrings.add(value.toLowerCase());
				}
			}
		}
		else
			SearchStrings = null;
	}
	
	public boolean matches(Item item)
	{
		if (ReturnTypes != null && !ReturnTypes.contains(item.getType()))
			return false;
		
		Date itemDate = item.getLastModified();
		if (itemDate != null)
		{
			// Both bounds are inclusive, so an item dated exactly at either bound passes. An item
			// with no date skips the date check.
			if (SearchDateFrom != null && SearchDateFrom.after(itemDate))
				return false;
			if (SearchDateTo != null && SearchDateTo.before(itemDate))
				return false;
		}
		// When text search applies, an item is rejected if its type has no field list or if no
		// listed field contains any search string. For example, "abc" matches a field holding
		// "xABCy" after lowercasing.
		if (SearchFields != null && SearchStrings != null && SearchStrings.size() > 0)
		{
			List<String> searchFieldNames = SearchFields.get(item.getType().TypeName);
			if (searchFieldNames != null)
			{
				for (String fieldName : searchFieldNames)
				{
					String fieldValue = item.getFieldValue(fieldName);
					if (StringUtils.isNotEmpty(fieldValue))
					{
						fieldValue = fieldValue.toLowerCase();
						for (String searchValue : SearchStrings)
						{
							if (fieldValue.contains(searchValue))
								return true;
						}
					}
				}
				return false;
			}
			else
			{
				return false;
			}
		}
		
		return true;
	}
}
