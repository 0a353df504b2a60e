// Stand-in for the support library's AppCompatActivity, the superclass of ucrop 2.2.0's UCropActivity,
// which UCrop.getIntent names before the app sets its own crop page: the app's pages are AndroidX ones.
package android.support.v7.app;

public class AppCompatActivity extends androidx.appcompat.app.AppCompatActivity {
}
