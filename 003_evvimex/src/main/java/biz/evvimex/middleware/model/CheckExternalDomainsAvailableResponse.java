/*
 * Generic response whose final, initially empty list holds the domain names found available.
 */
package biz.evvimex.middleware.model;

import java.util.ArrayList;
import java.util.List;

public class CheckExternalDomainsAvailableResponse extends GenericResponse
{
    public final List<String> AvailableDomainNames = new ArrayList<String>();
}
