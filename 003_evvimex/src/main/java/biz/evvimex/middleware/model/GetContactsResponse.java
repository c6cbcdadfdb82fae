/*
 * Contacts response; the no-argument constructor starts an empty list, while the other stores the
 * given list as is, null included.
 */
package biz.evvimex.middleware.model;

import java.util.ArrayList;
import java.util.List;

public class GetContactsResponse extends GenericResponse
{
    public List<Contact> contacts;

    public GetContactsResponse()
    {
        contacts = new ArrayList<>();
    }

    public GetContactsResponse(List<Contact> contacts)
    {
        this.contacts = contacts;
    }
}
