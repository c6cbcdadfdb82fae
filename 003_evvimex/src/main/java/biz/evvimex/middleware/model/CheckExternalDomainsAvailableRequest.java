/*
 * Sessioned request listing domain names to check; the list is final and starts empty.
 */
package biz.evvimex.middleware.model;

import java.util.ArrayList;
import java.util.List;

public class CheckExternalDomainsAvailableRequest extends SessionedRequest
{
    public final List<String> DomainNamesToCheck = new ArrayList<String>();
}
