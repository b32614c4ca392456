/*
 * Process-wide holder for the user details taken from the SMS check reply: name, surname, and the
 * last successful and unsuccessful access times, kept as the strings the server sent.
 */
package tr.com.prisabex;

public class SessionInfo {
    private static SessionInfo instance = null;
    String name;
    String lastUnsuccessfulAccess;
    String lastLoginTime;
    String surname;

    /**
     * Creates the instance on the first call; later calls return the same object, so values set
     * after the SMS check are seen by every later caller.
     */
    public static SessionInfo getInstance() {
        if (instance == null) {
            instance = new SessionInfo();
        }
        return instance;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLastUnsuccessfulAccess() {
        return lastUnsuccessfulAccess;
    }

    public void setLastUnsuccessfulAccess(String lastUnsuccessfulAccess) {
        this.lastUnsuccessfulAccess = lastUnsuccessfulAccess;
    }

    public String getLastLoginTime() {
        return lastLoginTime;
    }

    public void setLastLoginTime(String lastLoginTime) {
        this.lastLoginTime = lastLoginTime;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }
}
