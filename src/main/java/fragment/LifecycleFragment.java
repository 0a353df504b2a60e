package fragment;

import androidx.fragment.app.Fragment;

import u4.LogUtils;

public class LifecycleFragment extends Fragment{

    /**
     * Must be set before the first callback, because every override calls it without a null check.
     */
    public LifecycleListener listener;

    public void setListener(LifecycleListener listener) {
        this.listener = listener;
    }

    /**
     * Each override runs the superclass method first, then forwards to the listener.
     */
    @Override
    public void v1() {
        super.v1();
        LogUtils.d("onStart: ");
        listener.onStart();
    }

    @Override
    public void w1() {
        super.w1();
        listener.onStop();
    }

    @Override
    public void d1() {
        super.d1();
        LogUtils.d("onDestroy: ");
        listener.onDestroy();
    }

    @Override
    public void f1() {
        super.f1();
        listener.onPause();
    }
}
