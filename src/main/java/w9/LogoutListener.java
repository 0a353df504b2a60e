package w9;

/**
 * BaseApplication's logout slot: told when the app comes back to the foreground or the screen
 * turns on.
 */
public interface LogoutListener {
    void onLogout();
}
