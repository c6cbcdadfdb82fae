/*
 * Holds an auth token and the time it was last marked valid; isValid is true only while under
 * 540000 ms have passed since construction or the last validated() call.
 */
package biz.evvimex.middleware.core.model;

import biz.evvimex.common.VNC;

import java.util.Date;

public class ZimbraSession  
{
    private String m_authToken;
    private long m_lastValidationTime;
    
    private final static long SessionRefreshPeriod = 540000L; // 9 minutes
    
    public ZimbraSession(String authToken)
    {
        VNC.AssertNotNullOrEmpty(authToken, "authToken");
        m_authToken = authToken;
        m_lastValidationTime = new Date().getTime();
    }
    
    public long getLastValidationTime() { return m_lastValidationTime; }
    
    public void validated()
    {
        m_lastValidationTime = new Date().getTime(); 
    }
    
    public boolean isValid()
    {
        // Strict comparison: if the session was validated at time t, a check at t+539999 ms
        // returns true and a check at t+540000 ms returns false.
        return ((new Date().getTime() - m_lastValidationTime) < SessionRefreshPeriod);
    }
    
    public String getAuthToken() { return m_authToken; }
}
