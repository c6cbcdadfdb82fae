/*
 * Generic response listing domains; each entry carries an id, a name and three ownership flags,
 * and the list is final and starts empty.
 */
package biz.evvimex.middleware.model;

import java.util.ArrayList;
import java.util.List;

public class GetAvailableDomainsResponse extends GenericResponse
{
    public static class Domain
    {
        public Domain(int id, String name, boolean isSharedPublic, boolean isUserOwned, boolean isCompanyOwned)
        {
            Id = id;
            Name = name;
            IsSharedPublic = isSharedPublic;
            IsUserOwned = isUserOwned;
            IsCompanyOwned = isCompanyOwned;
        }

        public int Id;
        public String Name;
        public boolean IsSharedPublic;
        public boolean IsUserOwned;
        public boolean IsCompanyOwned;

        /**
         * Prints only id and name, so Id 7 with Name mail gives Domain:7 mail; the flags are left
         * out.
         */
        public String toString()
        {
            return "Domain:" + Id + " " + Name;
        }
    }

    public final List<Domain> Domains = new ArrayList<Domain>();
}
