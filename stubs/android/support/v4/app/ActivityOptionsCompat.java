// Stand-in for the support library's ActivityOptionsCompat, which arouter-api 1.5.2 names
// (Postcard.withOptionsCompat, toBundle): the app uses AndroidX, whose ActivityOptionsCompat does that work.
package android.support.v4.app;

public class ActivityOptionsCompat extends androidx.core.app.ActivityOptionsCompat {
    protected ActivityOptionsCompat() {
    }
}
