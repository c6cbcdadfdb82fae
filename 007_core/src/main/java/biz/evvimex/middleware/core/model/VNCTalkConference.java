/*
 * Presents an Event of type "vnctalk_conference" as a conference, passing name, description,
 * times, duration and owner straight through to that event. The conference URL is stored as a
 * property value through the DirectoryData context, not on the event. The same context converts
 * attendee user names to UserAccount objects and back. Reminder mails are built from fixed
 * templates and sent to the required and optional attendees through the context's service
 * operations.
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

public class VNCTalkConference {
 /**
  * Creates a new event of the conference type owned by owner; dataContext must not be null.
  */
 public VNCTalkConference(UserAccount owner, String name, Date startTime, Date endTime, String description, DirectoryData dataContext)
 {
  m_baseEvent = new Event(owner, "vnctalk_conference", name, startTime, endTime);
  m_baseEvent.setDescription(description);
  VNC.AssertNotNull(dataContext, "dataContext");
  m_dataContext = dataContext;
 }
 /**
  * Wraps an existing event, which must be of the conference type; any other type raises
  * InvalidArgumentException.
  */
 public VNCTalkConference(Event baseEvent, DirectoryData dataContext)
 {
  VNC.AssertNotNull(baseEvent, "baseEvent");
  VNC.AssertNotNull(dataContext, "dataContext");
  if (!"vnctalk_conference".equals(baseEvent.getType()))
   throw new InvalidArgumentException("baseEvent must be of type Event.Types.VNCTALK_CONFERENCE");
  m_baseEvent = baseEvent;
  m_dataContext = dataContext;
 }
 public Event getBaseEvent()
 {
  return m_baseEvent;
 }
 public int getId()
 {
  return m_baseEvent.Id;
 }
 public String getName()
 {
  return m_baseEvent.getName();
 }
 public void setName(String name)
 {
  m_baseEvent.setName(name);
 }
 public String getDescription()
 {
  return m_baseEvent.getDescription();
 }
 public void setDescription(String description)
 {
  m_baseEvent.setDescription(description);
 }
 public UserAccount getOwnerAccount()
 {
  return m_baseEvent.getOwnerAccount();
 }
 public int getDurationMinutes()
 {
  return m_baseEvent.getDurationMinutes();
 }
 public void setDurationMinutes(int durationMinutes)
 {
  m_baseEvent.setDurationMinutes(durationMinutes);
 }
 /**
  * Read from the context's property values, keyed by this event and "vnctalk_conf_url".
  */
 public String getConferenceUrl()
 {
  return m_dataContext.PropertyValues().getString(m_baseEvent, "vnctalk_conf_url");
 }
 public void setConferenceUrl(String conferenceUrl)
 {
  m_dataContext.PropertyValues().setString(m_baseEvent, "vnctalk_conf_url", conferenceUrl);
 }
 public Date getStartTime()
 {
  return m_baseEvent.getStartTime();
 }
 public void setStartTime(Date startTime)
 {
  m_baseEvent.setStartTime(startTime);
 }
 public Date getEndTime()
 {
  return m_baseEvent.getEndTime();
 }
 public void setEndTime(Date endTime)
 {
  m_baseEvent.setEndTime(endTime);
 }
 public String getOwnerUserName()
 {
  return m_baseEvent.getOwnerAccount().getUserName();
 }
 /**@return the domain part of the owner's user name, or an empty string if it has none*/
 public String getOwnerDomainName() {
  String[] splits= getOwnerUserName().split("@");
  if(splits.length >1) {
	  return splits[1];
  }else {
 return"";
  }
 }
 /**
  * Throws RuntimeException when no account has that user name, leaving the owner unchanged.
  */
 public void setOwnerUserName(String userName)
 {
  UserAccount account = m_dataContext.UserAccounts().getByUserName(userName);
  if (account == null)
   throw new RuntimeException("Account '" + userName + "' not found");
  m_baseEvent.setOwnerAccount(account);
 }
 /**
  * Resolves all names to accounts in one call, then has the context's Events add them under the
  * given participation type.
  */
 private void addAttendees(ParticipationType type, Collection<String> attendeeUserNames)
 {
  Collection<UserAccount> attendees = m_dataContext.UserAccounts().getByUserNames(attendeeUserNames);
  m_dataContext.Events.addAttendees(m_baseEvent, type, attendees);
 }
 public void addAttendees(Collection<String> userNames)
 {
  addAttendees(ParticipationType.REQUIRED, userNames);
 }
 public void addOptionalAttendees(Collection<String> userNames)
 {
  addAttendees(ParticipationType.OPTIONAL, userNames);
 }
 /**
  * Builds a new set of user names, so callers can change the result without affecting the event.
  */
 private Set<String> getAttendeesInternal(ParticipationType participationType)
 {
  Set<UserAccount> invitees = m_baseEvent.getAttendeesFlatByInvitationType(participationType);
  Set<String> result = new HashSet<String>();
  for (UserAccount account : invitees)
   result.add(account.getUserName());
  return result;
 }
 public Set<String> getAttendees()
 {
  return getAttendeesInternal(ParticipationType.REQUIRED);
 }
 public Set<String> getOptionalAttendees()
 {
  return getAttendeesInternal(ParticipationType.OPTIONAL);
 }
 public void sendReminderEMail()
 {
  sendReminderEMail((String)null);
 }
 /**
  * Merges required and optional attendees into one set, so a user listed in both gets a single
  * mail. A null or empty subject falls back to the template subject.
  */
 public void sendReminderEMail(String subject)
 {
  Set<String> attendeeEmails = getAttendees();
  attendeeEmails.addAll(getOptionalAttendees());
  if (!StringUtils.isEmpty(subject))
   sendReminderEMail(attendeeEmails, subject);
  else
   sendReminderEMail(attendeeEmails);
 }
 /**
  * For example, a conference named "Weekly" gets the subject "VNCtalk Conference Weekly".
  */
 public void sendReminderEMail(Collection<String> attendeeMailAddresses)
 {
  String subject = ReminderEMailSettings.SubjectTemplate.replace("%CONFERENCE_NAME%", m_baseEvent.getName());
  sendReminderEMail(attendeeMailAddresses, subject);
 }
 /**
  * The subject must be non-empty. The given names are resolved to accounts, and each account's
  * user name serves as the recipient address. The body fills in that attendee's display name and
  * the conference URL.
  */
 public void sendReminderEMail(Collection<String> attendeeMailAddresses, String subject)
 {
  VNC.AssertNotNullOrEmpty(subject, "subject");
  Collection<UserAccount> attendees = m_dataContext.UserAccounts().getByUserNames(attendeeMailAddresses);
  String conferenceURL = getConferenceUrl();
  for (UserAccount attendee : attendees)
  {
   String body = ReminderEMailSettings.BodyTemplate.replace("%ATTENDEE_NAME%", attendee.getDisplayName()).replace("%CONFERENCE_URL%", conferenceURL);
   m_dataContext.serviceOps.sendTextEMail(ReminderEMailSettings.SenderName, SiteConfig.Notification.EMail.FromAddress(), attendee.getUserName(), subject, body);
  }
 }
 private final DirectoryData m_dataContext;
 private final Event m_baseEvent;
 /**
  * The placeholders are replaced literally with String.replace, not as regular expressions.
  */
 private final static class ReminderEMailSettings
 {
  private final static String SenderName = "VNCtalk";
  private final static String SubjectTemplate = "VNCtalk Conference %CONFERENCE_NAME%";
  private final static String BodyTemplate = "Hello %ATTENDEE_NAME%," +
   "here is an invitation to: %CONFERENCE_URL%";
 }
}
