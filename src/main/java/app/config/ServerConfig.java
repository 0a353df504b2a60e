/*
 * Chooses server base URLs by integer type code and sorts codes into fixed groups. resolveBaseUrl
 * picks the base, and the path and request helpers put it before a path or pass it to HttpUtils.
 * Each fixed host goes through host, so the app.server setting, when present, redirects them all.
 */
package app.config;

import com.bridarex.baselib.filter.HttpUtils;

public class ServerConfig {
    /**
     * The setting app.server (a system property, such as http://127.0.0.1:8080/) points every host
     * of the app at one server on this machine: the start command and the tests set it to the
     * vendor API stand-in.
     */
    private static final String SERVER = System.getProperty("app.server");

    /**
     * Initialised in textual order after SERVER, which is declared first so host already sees it;
     * messageUrl and faceUrl copy this value once, so reassigning it later does not move them.
     */
    public static String baseUrl = host("https://app.example/");

    public static final String messageUrl = baseUrl + "messageproxy/";
    public static final String faceUrl = baseUrl + "faceservice/";

    /**
     * Holds exactly the ten codes for which isGroupOne returns true.
     */
    public static final int[] deviceTypes = {3, 5, 32, 9, 30, 34, 38, 31, 33, 37};

    public static String getServerUrl(String path, int type) {
        return resolveBaseUrl(type) + path;
    }

    public static String getBodyFromServer(String baseUrl, String service, int type) {
        return HttpUtils.INSTANCE.getBody(resolveBaseUrl(type), baseUrl, service);
    }

    public static String getServerPath(String baseUrl, int type) {
        return resolveBaseUrl(type) + baseUrl;
    }

    /**
     * Example: type 259 with app.server unset gives baseUrl plus messageproxy/; any code not
     * listed, such as 7, falls back to baseUrl.
     */
    public static String resolveBaseUrl(int type) {
        if (type == 3) return host("http://203.0.113.10:8080/");
        if (type == 2) return host("http://203.0.113.20:8080/");
        if (type == 1365) return host("http://service.example:9093/");
        if (type == 259) return messageUrl;
        if (type == 260) return faceUrl;
        return baseUrl;
    }

    /** The given fixed host, or the server of the setting app.server when that is set. */
    public static String host(String fixed) {
        return SERVER != null ? SERVER : fixed;
    }

    /**
     * Accepts 3, 5 and 9 plus every group-five code; 9 is also in group three.
     */
    public static boolean isGroupOne(int type) {
        return 3 == type
                || 5 == type
                || 9 == type
                || isGroupFive(type);
    }

    public static boolean isGroupTwo(int type) {
        return type == 1
                || type == 2
                || type == 11
                || type == 14
                || type == 4
                || type == 8
                || type == 20
                || type == 26;
    }

    public static boolean isGroupThree(int type) {
        return type == 9
                || type == 30
                || type == 34
                || type == 38
                || type == 31
                || type == 33
                || type == 37;
    }

    public static boolean isGroupFour(int type) {
        return 7 == type
                || 201 == type
                || 6 == type
                || 24 == type
                || 23 == type;
    }

    public static boolean isGroupFive(int type) {
        return 32 == type
                || 30 == type
                || 34 == type
                || 38 == type
                || 31 == type
                || 33 == type
                || 37 == type;
    }

    /**
     * Hands path and type straight to HttpUtils, with no base URL resolved here.
     */
    public static String postToServer(String path, int type) {
        return HttpUtils.INSTANCE.postBody(path, type);
    }

}
