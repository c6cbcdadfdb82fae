/*
 * Presents a stored Event of type "vnctalk_conference" as a conference. Name, description, times,
 * duration and owner are read and written directly on that Event, while the conference URL is kept
 * as a string property value of the Event, reached through the DirectoryData context. Attendees
 * are given by user name, resolved to accounts through the context and stored on the Event as
 * required or optional. Reminder mails resolve names to accounts again and send each account a
 * text mail built from fixed templates and the current URL.
 */
package biz.evvimex.middleware.core.model;

import biz.evvimex.common.VNC;
import biz.evvimex.common.exceptions.InvalidArgumentException;
import biz.evvimex.middleware.core.common.SiteConfig;
import biz.evvimex.middleware.core.datarepository.DirectoryData;
import biz.evvimex.middleware.model.ParticipationType;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class VNCTalkConference
{
    /**
     * Used for account lookups, property values, attendee storage and mail sending; every
     * operation that goes beyond the Event's own fields passes through it.
     */
    private final DirectoryData m_dataContext;
    private final Event m_baseEvent;
    
    /**
     * Builds a new conference-type Event owned by ownerAccount with the given name, times and
     * description.
     */
    public VNCTalkConference(
            final UserAccount ownerAccount,
            final String conferenceName,
            final Date startTime,
            final Date endTime,
            final String description,
            final DirectoryData dataContext)
    {
        m_baseEvent = new Event(ownerAccount, "vnctalk_conference", conferenceName, startTime, endTime);
        m_baseEvent.setDescription(description);
        VNC.AssertNotNull(dataContext, "dataContext");
        m_dataContext = dataContext;
    }

    public VNCTalkConference(Event baseEvent, DirectoryData dataContext)
    {
        VNC.AssertNotNull(baseEvent, "baseEvent");
        VNC.AssertNotNull(dataContext, "dataContext");
        
        // Calling equals on the literal makes an event with a null type fail the check as well, so
        // any event that is not a conference raises InvalidArgumentException.
        if (!"vnctalk_conference".equals(baseEvent.getType()))
            throw new InvalidArgumentException("baseEvent must be of type Event.Types.VNCTALK_CONFERENCE");

        m_baseEvent = baseEvent;
        m_dataContext = dataContext;
    }
    
    public Event getBaseEvent()
    {
        return m_baseEvent;
    }
    
    public int getId() { return m_baseEvent.Id; }
    
    public String getName() { return m_baseEvent.getName(); }
    public void setName(final String name) { m_baseEvent.setName(name); }

    public String getDescription() { return m_baseEvent.getDescription(); }
    public void setDescription(final String description) { m_baseEvent.setDescription(description); }

    public UserAccount getOwnerAccount() { return m_baseEvent.getOwnerAccount(); }

    public int getDurationMinutes() { return m_baseEvent.getDurationMinutes(); }
    public void setDurationMinutes(final int duration) { m_baseEvent.setDurationMinutes(duration); }
    
    /**
     * Kept as a string property of the Event under "vnctalk_conf_url" rather than as an Event
     * field, which is why it needs the data context.
     */
    public String getConferenceUrl() { return m_dataContext.PropertyValues().getString(m_baseEvent, "vnctalk_conf_url"); }
    public void setConferenceUrl(final String conferenceUrl) { m_dataContext.PropertyValues().setString(m_baseEvent, "vnctalk_conf_url", conferenceUrl); }
    
    public Date getStartTime() { return m_baseEvent.getStartTime(); }
    public void setStartTime(Date startTime) { m_baseEvent.setStartTime(startTime); }

    public Date getEndTime() { return m_baseEvent.getEndTime(); }
    public void setEndTime(Date endTime) { m_baseEvent.setEndTime(endTime); }

    public String getOwnerUserName() { return m_baseEvent.getOwnerAccount().getUserName(); }
    public String getOwnerDomainName()
    {
    	// Returns the part after the first "@": "a@b" and "a@b@c" both give "b", while "a" and
    	// "a@" give "" because split drops trailing empty parts.
    	String[] tmp = getOwnerUserName().split("@");
    	if (tmp.length > 1)
    		return tmp[1];
    	return "";
    }
    public void setOwnerUserName(final String accountName)
    {
        // The owner changes only if the name resolves to an account; otherwise a RuntimeException
        // is thrown and the Event keeps its previous owner.
        final UserAccount newOwner = m_dataContext.UserAccounts().getByUserName(accountName);
        if (newOwner == null)
            throw new RuntimeException("Account '" + accountName + "' not found");
        m_baseEvent.setOwnerAccount(newOwner);
    }
    
    private void addAttendees(final ParticipationType invitationType, final Collection<String> attendees)
    {
        // Names are first turned into accounts, and the Event's attendees are then updated through
        // the context's Events store with the given participation type.
        final Collection<UserAccount> foundAccounts = m_dataContext.UserAccounts().getByUserNames(attendees);
        m_dataContext.Events.addAttendees(m_baseEvent, invitationType, foundAccounts);
    }
    
    public void addAttendees(final Collection<String> attendees)
    {
        this.addAttendees(ParticipationType.REQUIRED, attendees);
    }
    
    public void addOptionalAttendees(final Collection<String> optionalAttendees)
    {
        this.addAttendees(ParticipationType.OPTIONAL, optionalAttendees);
    }
    
    private Set<String> getAttendeesInternal(final ParticipationType participation)
    {
        // Builds a new set of user names on every call, so callers may add to it; an account that
        // appears twice yields a single entry.
        final Set<UserAccount> accounts = m_baseEvent.getAttendeesFlatByInvitationType(participation);
        final Set<String> userNames = new HashSet<String>();
        
        for (final UserAccount account : accounts)
            userNames.add(account.getUserName());
        
        return userNames;
    }
    
    public Set<String> getAttendees() { return this.getAttendeesInternal(ParticipationType.REQUIRED); }
    public Set<String> getOptionalAttendees() { return this.getAttendeesInternal(ParticipationType.OPTIONAL); }
    
    public void sendReminderEMail()
    {
        sendReminderEMail((String) null);
    }
    
    public void sendReminderEMail(final String customSubject)
    {
        // Because getAttendees returns a new set, adding the optional names does not alter the
        // Event, and a user who is both required and optional receives one mail.
        final Set<String> allAttendees = this.getAttendees();
        allAttendees.addAll(this.getOptionalAttendees());
        
        // StringUtils.isEmpty treats null and "" alike, so both fall back to the template subject;
        // a subject of only spaces still counts as custom.
        if (!StringUtils.isEmpty(customSubject))
            sendReminderEMail(allAttendees, customSubject);
        else
            sendReminderEMail(allAttendees);
    }
    
    public void sendReminderEMail(final Collection<String> recipients)
    {
        // Fills in the subject template; for example, a conference named Weekly gives "VNCtalk
        // Conference Weekly".
        final String subject = ReminderEMailSettings.SubjectTemplate.replace("%CONFERENCE_NAME%", m_baseEvent.getName());
        sendReminderEMail(recipients, subject);
    }

    public void sendReminderEMail(final Collection<String> recipients, final String subject)
    {
        VNC.AssertNotNullOrEmpty(subject, "subject");
        
        final Collection<UserAccount> accounts = m_dataContext.UserAccounts().getByUserNames(recipients);
        // Read once before the loop, so every recipient gets the same URL.
        final String conferenceUrl = getConferenceUrl();
        
        for (final UserAccount account : accounts)
        {
            // The body is built separately for each account, with its display name and the URL
            // replacing their placeholders.
            final String body = ReminderEMailSettings.BodyTemplate
                .replace("%ATTENDEE_NAME%", account.getDisplayName())
                .replace("%CONFERENCE_URL%", conferenceUrl);
            
        	// The account's user name serves as the recipient address, and the sender is the
        	// site-configured notification address under the name VNCtalk.
        	m_dataContext.serviceOps.sendTextEMail(
        			ReminderEMailSettings.SenderName,
        			SiteConfig.Notification.EMail.FromAddress(),
                    account.getUserName(),
                    subject,
                    body);
        }
    }

    /**
     * Placeholders of the form %NAME% are substituted literally by String.replace, which replaces
     * every occurrence.
     */
    private static final class ReminderEMailSettings
    {
        private static final String SenderName = "VNCtalk";
        private static final String SubjectTemplate = "VNCtalk Conference %CONFERENCE_NAME%";
        private static final String BodyTemplate = "Hello %ATTENDEE_NAME%," +
                "here is an invitation to: %CONFERENCE_URL%";
    }
}
