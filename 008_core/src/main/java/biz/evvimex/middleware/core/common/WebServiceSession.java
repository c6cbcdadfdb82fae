/*
 * Holds the state of one web-service session: its fixed UUID, a SessionType, an optional linked
 * session carrying an auth token, the user account it acts for, and its creation and last-use
 * times. The account is kept per thread. setAccount stores it in a ThreadLocal and in a shared
 * fallback reference. getAccount, on a thread with no value, reloads the account by Id from
 * DirectoryData.SingletonInstance and caches it for that thread. setType, setAccount and touch all
 * refresh the last-use time.
 */
package biz.evvimex.middleware.core.common;

import biz.evvimex.common.VNC;
import biz.evvimex.middleware.core.datarepository.DirectoryData;
import biz.evvimex.middleware.core.logging.Log;
import biz.evvimex.middleware.core.model.UserAccount;
import biz.evvimex.middleware.core.model.ZimbraSession;

import java.util.Date;
import java.util.UUID;

public class WebServiceSession {
    public final UUID Id;

    public enum SessionType {
        UNDEFINED,
        Full,
        OnBoardingNewCompanyAndAdmin,
        OnBoardingInvitedUser,
        AccountRecovery
    }

    public ZimbraSession ZimbraSession;
    public String getZmAuthToken() {
        if (ZimbraSession != null)
            return ZimbraSession.getAuthToken();
        else
            return null;
    }

    public SessionType getType() { return m_type; }
    public void setType(SessionType value) {
        // The type is logged only when it changes, but touch runs on every call, so setting the
        // same type still counts as use.
        if (getType() != value) {
            try {
                Log.debug(this + "", "switching to type '" + value + "'");
            } catch (Exception e) { }
            m_type = value;
        }
        touch();
    }
    private SessionType m_type;

    private final ThreadLocal<UserAccount> m_account = new ThreadLocal<>();
    private UserAccount m_oldAccountRef;

    public WebServiceSession(UserAccount account, UUID sessionId, SessionType type) {
        VNC.AssertNotNull(account, "account");
        VNC.AssertNotNull(sessionId, "id");
        // Onboarding types are rejected, so this constructor lets through only UNDEFINED, Full,
        // AccountRecovery or a null type.
        if (type == SessionType.OnBoardingNewCompanyAndAdmin || type == SessionType.OnBoardingInvitedUser)
            throw new IllegalArgumentException("Onboarding sessions must be created via an ActivationCode and other association objects");
        setAccount(account);
        Id = sessionId;
        m_type = type;
        // Both times start as the same Date object. touch later replaces m_lastUsed with a new
        // instance rather than changing it, so m_created is unaffected.
        m_created = m_lastUsed = new Date();
    }

    public void touch() {
        m_lastUsed = new Date();
    }

    private final Date m_created;
    private Date m_lastUsed;

    public synchronized void setAccount(UserAccount value) {
        VNC.AssertNotNull(value, "account");
        m_account.set(value);
        m_oldAccountRef = value;
        touch();
    }

    public UserAccount getAccount() {
        UserAccount acc = m_account.get();
        // An account set on another thread is not visible through the ThreadLocal. The shared
        // reference then supplies the Id, and the account is fetched fresh from the repository. If
        // that lookup yields null, null is returned and both caches keep their old values.
        if (acc == null && m_oldAccountRef != null) {
            // reload the account for this thread from the repository
            acc = DirectoryData.SingletonInstance.UserAccounts().getById(m_oldAccountRef.Id);
        }
        if (acc != null) {
            m_account.set(acc);
            m_oldAccountRef = acc;
        }
        return acc;
    }
    public synchronized Date getCreated() { return m_created; }
    public synchronized Date getLastUsed() { return m_lastUsed; }

    @Override
    public String toString() {
        // Only the first ten characters of the Id and of the auth token are shown.
        return String.format(
                "%s %s zAuth=%s",
                Id.toString().substring(0, 10),
                m_type,
                ZimbraSession != null ? ZimbraSession.getAuthToken().substring(0, 10) : "-");
    }
}
