/*
 * Response listing domains, each with an id, a name and flags for shared-public, user and company
 * ownership. The list reference is final but starts empty for callers to fill.
 */
package biz.evvimex.middleware.model;

import java.util.ArrayList;
import java.util.List;

public class GetAvailableDomainsResponse extends GenericResponse {



	public static class Domain {

		public Domain(int id, String fullName, boolean sharedPublic, boolean userOwned, boolean companyOwned) {
			Id = id;
			Name = fullName;
			IsSharedPublic = sharedPublic;
			IsUserOwned = userOwned;
			IsCompanyOwned = companyOwned;
		}

		public int Id;

		public String Name;

		public boolean IsSharedPublic;

		public boolean IsUserOwned;

		public boolean IsCompanyOwned;

		/**
		 * Prints e.g. Domain:7 mydomain, leaving out the ownership flags.
		 */
		@Override
		public String toString() {
			return new StringBuilder("Domain:").append(Id).append(" ").append(Name).toString();
		}
	}

	public final List<Domain> Domains = new ArrayList<Domain>();
}
