/*
 * Keeps one whiteboard content string per creator id and meeting id. get runs a QueryBuilder with
 * both ids lowercased. put updates the row that get finds or creates a new one, and delete removes
 * that row when it exists.
 */
package biz.evvimex.middleware.core.datarepository.getters;

import biz.evvimex.common.VNC;
import biz.evvimex.middleware.core.datarepository.DirectoryData;
import biz.evvimex.middleware.core.datarepository.TypedKeyedRepository;
import biz.evvimex.middleware.core.logging.Log;
import biz.evvimex.middleware.core.model.WhiteBoardData;

import java.util.List;

public class WhiteBoardDataGetter extends TypedKeyedRepository<WhiteBoardData, Integer>
{

private class QueryBuilder extends BaseQueryBuilder
{
	
	public QueryBuilder addCreatorId(String creatorId)
	{
		VNC.AssertNotNull(creatorId, "creatorId");
		// Only the lookup value is lowercased, so stored ids must be lowercase to be found.
		this.addMatchValue("creatorId", "==", creatorId.toLowerCase());
		return this;
	}
	
	public QueryBuilder addMeetingId(String meetingId)
	{
		VNC.AssertNotNull(meetingId, "meetingId");
		this.addMatchValue("meetingId", "==", meetingId.toLowerCase());
		return this;
	}
	

}

public WhiteBoardDataGetter(DirectoryData dataContext)
{
	super(WhiteBoardData.class, dataContext);
}

public WhiteBoardData get(String creatorId, String meetingId)
{
	VNC.AssertNotNull(creatorId, "creatorId");
	VNC.AssertNotNull(meetingId, "meetingId");
	
	QueryBuilder queryBuilder = new QueryBuilder().addCreatorId(creatorId).addMeetingId(meetingId);
	
	List<WhiteBoardData> data = queryBuilder.selectToList();
	// Duplicates are only logged, and the first match is used.
	if (data.size() > 1)
		Log.warning("WhiteBoardDataGetter", "multiple matches for creator='" + creatorId + "', meeting='" + meetingId + "'");
	
	return VNC.getFirstOrNull(data);
}

public void put(String creatorId, String meetingId, String value)
{

	WhiteBoardData pref = this.get(creatorId, meetingId);
	
	// No match means a new row is built from the ids as passed; a match has only its content
	// replaced before the single save below.
	if (pref == null)
	{
		pref = new WhiteBoardData(creatorId, meetingId, value);
		Log.debug("WhiteBoardDataGetter", "creating " + pref);
	}
	else
	{
		pref.setContent(value);
		Log.debug("WhiteBoardDataGetter", "modifying " + pref);
	}
	// The full content is written to the debug2 log on every put.
	Log.debug2("WhiteBoardDataGetter", pref.getContent());
	this.save(pref);
}

public void delete(String creatorId, String meetingId)
{

	WhiteBoardData whiteboard = this.get(creatorId, meetingId);
	if (whiteboard != null)
		super.delete(whiteboard);
}

}
