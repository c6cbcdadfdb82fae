/*
 * Holds mail server settings, one per protocol when added through addServerConfig, though
 * setServerConfig can replace the whole collection with any contents.
 */
package biz.evvimex.middleware.model;

import java.util.ArrayList;
import java.util.Collection;

public class ISPDBConfig extends BaseModel
{
    private Collection<MailServerConfigView> serverConfigs = new ArrayList<>();

    /**
     * Returns the stored collection itself, so changes by the caller alter this object.
     */
    public Collection<MailServerConfigView> getAllServerConfigs ( )
    {
        return this.serverConfigs;
    }

    /**
     * Returns true and appends the config only if no stored one has the same protocol; otherwise
     * returns false and leaves the collection unchanged.
     */
    public boolean addServerConfig(MailServerConfigView pMailServerConfigModel)
    {
        boolean isExistedConfigAt = true;
        for (MailServerConfigView serverConfig : serverConfigs)
        {
            if (serverConfig.getProtocol( ) == pMailServerConfigModel.getProtocol( ))
            {
                isExistedConfigAt = false;
                break;
            }
        }

        // only add when no config with the same protocol is present yet
        if (isExistedConfigAt)
        {
            this.serverConfigs.add(pMailServerConfigModel);
        }

        return isExistedConfigAt;
    }

    public void setServerConfig(final Collection<MailServerConfigView> pServerConfigs)
    {
        this.serverConfigs = pServerConfigs;
    }
}
