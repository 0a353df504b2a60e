package w9;

/**
 * BaseApplication's login slot: told when the app goes to the background or the screen turns off.
 */
public interface PagAnimationKt {
    void onLogin();
}
