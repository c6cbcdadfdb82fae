/*
 * A successful generic response holding a list of preference views, which starts empty and is
 * filled later.
 */
package biz.evvimex.middleware.model;

import java.util.ArrayList;
import java.util.List;

public class GetPreferencesResponse extends GenericResponse {
	public final List<PreferenceView> Preferences;

	public GetPreferencesResponse() {
		this.Preferences = new ArrayList<PreferenceView>();
	}
}
