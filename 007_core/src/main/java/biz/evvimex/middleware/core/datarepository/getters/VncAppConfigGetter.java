/*
 * Looks up Config records by their type string, returning at most one, and delegates listing,
 * saving and deleting to the base repository.
 */
package biz.evvimex.middleware.core.datarepository.getters;

import biz.evvimex.common.VNC;
import biz.evvimex.middleware.core.datarepository.DirectoryData;
import biz.evvimex.middleware.core.datarepository.TypedKeyedRepository;
import biz.evvimex.middleware.core.model.Config;

import java.util.List;

/**
 * The getter for the stored access data of the target systems ("Config" objects, one per type).
 */
public class VncAppConfigGetter extends TypedKeyedRepository<Config, Integer> {

    public VncAppConfigGetter(DirectoryData parentFacade) {
        super(Config.class, parentFacade);
    }

    public Config getByType(String type) {
        VNC.AssertNotNullOrEmpty(type, "type");
        // The type must be non-empty; the query binds it as the String parameter p1.
        List<Config> candidates = super.getWhere("type == p1", new String[] {"String p1" }, new Object[] { type });
        // Absent gives null; duplicate types print a warning, and the first candidate from
        // getWhere is used.
        if (candidates.size() < 1) return null;
        if (candidates.size() > 1) {
            System.err.println("WARNING: multiple Configs with type='" + type + "' exist");
        }
        return candidates.get(0);
    }

    @Override
    public List<Config> getAll() {
        return super.getAll();
    }

    @Override
    public Config save(Config config) {
        return super.save(config);
    }

    @Override
    public void delete(Config config) {
        super.delete(config);
    }

}
