/*
 * Fragment that relays its start, stop, pause and destroy callbacks, after the framework's own
 * handling, to one LifecycleListener given through setListener.
 */
package fragment;

import androidx.fragment.app.Fragment;

import com.blankj.utilcode.util.LogUtils;

public class LifecycleFragment extends Fragment{

    public LifecycleListener listener;

    public void setListener(LifecycleListener listener) {
        this.listener = listener;
    }

    @Override
    public void onStart() {
        super.onStart();
        LogUtils.d("onStart: ");
        // The listener must be set before the fragment starts, since every override calls it
        // without a null check.
        listener.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        listener.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.d("onDestroy: ");
        listener.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        listener.onPause();
    }
}
