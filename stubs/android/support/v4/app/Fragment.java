// Stand-in for the support library's Fragment, which arouter-api 1.5.2 tests a routed fragment
// against: the app's fragments are AndroidX ones.
package android.support.v4.app;

public class Fragment extends androidx.fragment.app.Fragment {
}
