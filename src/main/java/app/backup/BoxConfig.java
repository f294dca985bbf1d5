package app.backup;

/**
 * Box client settings and hosts. The hosts are fields so that a test can point them elsewhere.
 */
public final class BoxConfig {
    public static String clientId, clientSecret, clientKey;
    static boolean debug;

    public static String apiUrl = "https://api.box.com";
    public static String uploadUrl = "https://upload.box.com/api/2.0";
    public static String authUrl = "https://account.box.com/api/oauth2/authorize";
}
