/*
 * Holds a network share's address, user name and password and exposes them through read-only
 * getters.
 */
package nils.com.slideshowtoolkit5000;

public class NetworkShareInfo
{
    protected String m_ipAddress;
    protected String m_Username;
    protected String m_Password;
    public String GetIPaddress() { return m_ipAddress; }
    public String GetUserName() {return m_Username; }
    public String GetPassword() {return m_Password; }
}
