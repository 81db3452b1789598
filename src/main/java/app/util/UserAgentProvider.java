/*
 * Builds the User-Agent from the http.agent system property plus the app token; when the property
 * is unset, trim leaves just cEasyApp.
 */
package app.util;

/**
 * The User-Agent sent by the web view and by the app's own requests: the system's agent with the
 * app's token appended, so the server can tell app requests apart.
 */
public final class UserAgentProvider {
    private UserAgentProvider() {}

    public static String getUserAgent() {
        return (System.getProperty("http.agent", "") + " cEasyApp").trim();
    }
}
