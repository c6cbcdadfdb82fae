/*
 * Auto-configuration result with separate success and updated flags for incoming and outgoing
 * servers, all false by default, and a view of each found configuration.
 */
package biz.evvimex.middleware.model;

public class ExternalMailAccountAutoConfigResponse extends GenericResponse
{
    public boolean IncomingConfigSuccess = false;
    public boolean OutgoingConfigSuccess = false;
    public boolean MailDomainExists = false;
    public boolean OutgoingConfigUpdated = false;
    public boolean IncomingConfigUpdated = false;
    public MailServerConfigView IncomingConfig;
    public MailServerConfigView OutgoingConfig;
}
