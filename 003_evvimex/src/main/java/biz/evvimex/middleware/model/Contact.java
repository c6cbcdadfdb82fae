/*
 * Contact record whose only fixed value is its id, set once in the constructor; every list starts
 * empty and the other fields start null, so callers fill them in field by field.
 */
package biz.evvimex.middleware.model;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class Contact
{
    public enum ContactType
    {
        ZIMBRA
    }

    public ContactType type;
    public final String id;
    public String folderPath;
    public List<String> folderParts = new ArrayList<>();

    public String displayName;
    public String imageFileName;
    public String firstName;
    public String middleName;
    public String lastName;
    public String fullName;
    public String maidenName;
    public String namePrefix;
    public String nameSuffix;
    public String nickname;
    public String jobTitle;
    public String company;
    public String department;

    public List<Address> addresses = new ArrayList<>();
    public List<Day> birthdays = new ArrayList<>();
    public List<Day> anniversaries = new ArrayList<>();
    public List<String> emailAddresses = new ArrayList<>();
    public List<PhoneNumber> phoneNumbers = new ArrayList<>();
    public List<String> imAddresses = new ArrayList<String>();      // Messanger Adressen
    public List<ContactURL> urls = new ArrayList<>();

    public String notes;
    /**
     * An identity map: keys match only when they are the very same String object, so a lookup with
     * an equal but separate string finds nothing.
     */
    public Map<String, String> miscData = new IdentityHashMap<String, String>();

    public Contact(String id)
    {
        this.id = id;
    }
}
