// Stand-in for the support library's ActivityCompat, which arouter-api 1.5.2 calls (startActivity,
// startActivityForResult): the app uses AndroidX, whose ActivityCompat does that work.
package android.support.v4.app;

public class ActivityCompat extends androidx.core.app.ActivityCompat {
    protected ActivityCompat() {
    }
}
