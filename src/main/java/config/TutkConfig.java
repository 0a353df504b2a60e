package config;

/**
 * The account that the app logs in with when it starts an AV client on a camera (the camera checks
 * it against its own).
 */
public class TutkConfig {
    public static String account = "admin";
}
