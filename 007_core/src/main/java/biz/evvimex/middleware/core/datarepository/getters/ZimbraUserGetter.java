/*
 * Looks up, lists, saves and deletes ZimbraUser records through the generic typed repository it
 * extends, bound to the DirectoryData facade given at construction. Single lookups by id, mail,
 * zimbraId or name run a one-parameter filter through getWhere. They return null when nothing
 * matches, and when several match they print a warning to standard error but still return the
 * first hit. Batch lookups build an inner QueryBuilder with an equality match over the given
 * values, run it with selectToList, and key the results by the matched field.
 */
package biz.evvimex.middleware.core.datarepository.getters;

import biz.evvimex.common.VNC;
import biz.evvimex.middleware.core.datarepository.DirectoryData;
import biz.evvimex.middleware.core.datarepository.TypedKeyedRepository;
import biz.evvimex.middleware.core.datarepository.TypedRepository;
import biz.evvimex.middleware.core.model.ZimbraUser;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class ZimbraUserGetter extends TypedKeyedRepository<ZimbraUser, Integer>
	{
		/**
		 * Non-static inner builder, so each instance is bound to the getter that created it; each
		 * add method registers an equality match on one field for every value in the collection
		 * and returns this so calls can be chained.
		 */
		public class QueryBuilder extends TypedRepository<ZimbraUser>.BaseQueryBuilder
			{
				public QueryBuilder addZimbraIds(Collection<String> zimbraIds)
					{
						VNC.AssertNotNull(zimbraIds, "zimbraIds");
						
						addMatchValues("zimbraId", "==", zimbraIds.toArray());
						
						return this;
					}
				
				public QueryBuilder addNames(Collection<String> names)
					{
						VNC.AssertNotNull(names, "names");
						
						addMatchValues("name", "==", names.toArray());
						
						return this;
					}
			}
		
		public ZimbraUserGetter(DirectoryData parentFacade)
			{
				super(ZimbraUser.class, parentFacade);
			}
		
		@Override
		public ZimbraUser getById(Integer id)
			{
				// The filter declares one Integer parameter named p1, and the third array binds id
				// to it by position.
				List<ZimbraUser> candidates = super.getWhere("Id == p1", new String[] { "Integer p1" }, new Object[] { id });
				
				if (candidates.size() < 1)
					return null;
				
				// Duplicates are not treated as an error: the warning goes to standard error and
				// the first candidate in list order is still returned.
				if (candidates.size() > 1)
					System.err.println("WARNING: multiple UserAccounts with id='" + id + "' exist");
				
				return candidates.get(0);
			}
		
		public ZimbraUser getByMail(final String mailId)
			{
				VNC.AssertNotNullOrEmpty(mailId, "mail");
				
				List<ZimbraUser> candidates = super.getWhere("mail == p1", new String[] { "String p1" }, new Object[] { mailId });
				
				if (candidates.size() < 1)
					return null;
				
				if (candidates.size() > 1)
					System.err.println("WARNING: multiple UserAccounts with mail='" + mailId + "' exist");
				
				return candidates.get(0);
			}
		
		public ZimbraUser getByzimbraId(final String zimbraId)
			{
				VNC.AssertNotNullOrEmpty(zimbraId, "zimbraId");
				
				List<ZimbraUser> candidates = super.getWhere("zimbraId == p1", new String[] { "String p1" }, new Object[] { zimbraId });
				
				if (candidates.size() < 1)
					return null;
				
				if (candidates.size() > 1)
					System.err.println("WARNING: multiple UserAccounts with zimbraId='" + zimbraId + "' exist");
				
				return candidates.get(0);
			}
		
		public Collection<ZimbraUser> getByZimbraIds(Collection<String> zimbraIds)
			{
				VNC.AssertNotNull(zimbraIds, "zimbraIds");
				
				// The callback keys each result by its zimbraId, and only the map's values are
				// handed back, so the caller receives users without their keys.
				Map<String, ZimbraUser> localOnes = VNC.toMap(new QueryBuilder().addZimbraIds(zimbraIds).selectToList(), new VNC.Func1<String, ZimbraUser>() {
					@Override
					public String method(ZimbraUser arg1)
						{
							return arg1.getZimbraId();
						}
				});
				
				return localOnes.values();
			}
		
		public ZimbraUser getByName(final String name)
			{
				VNC.AssertNotNullOrEmpty(name, "name");
				
				List<ZimbraUser> candidates = super.getWhere("name == p1", new String[] { "String p1" }, new Object[] { name });
				
				if (candidates.size() < 1)
					return null;
				
				if (candidates.size() > 1)
					System.err.println("WARNING: multiple UserAccounts with name='" + name + "' exist");
				
				return candidates.get(0);
			}
		
		public Collection<ZimbraUser> getByNames(Collection<String> names)
			{
				VNC.AssertNotNull(names, "names");
				
				Map<String, ZimbraUser> localOnes = VNC.toMap(new QueryBuilder().addNames(names).selectToList(), new VNC.Func1<String, ZimbraUser>() {
					@Override
					public String method(ZimbraUser arg1)
						{
							return arg1.getName();
						}
				});
				
				return localOnes.values();
			}
		
		/**
		 * getAll, both save overloads and delete pass straight through to the base class without
		 * adding any checks.
		 */
		@Override
		public List<ZimbraUser> getAll()
			{
				return super.getAll();
			}
		
		@Override
		public Collection<ZimbraUser> save(final Collection<ZimbraUser> accounts)
			{
				return super.save(accounts);
			}
		
		@Override
		public ZimbraUser save(ZimbraUser account)
			{
				return super.save(account);
			}
		
		@Override
		public void delete(ZimbraUser account)
			{
				super.delete(account);
			}
	}
