package config;

/**
 * The account that the app logs in with when it starts an AV client on a camera (the camera checks
 * it against its own).
 */
public class TutkConfig {
    public static String account = "admin";
    /** The SDK's init key, handed to Camera.TK_initIOTCWithLicenseKey with the licence key (a placeholder: no key is made). */
    public static final String INIT_KEY = "YOUR_TUTK_INIT_KEY";
}
