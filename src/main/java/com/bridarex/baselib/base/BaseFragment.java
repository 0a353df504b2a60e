package com.bridarex.baselib.base;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.blankj.utilcode.util.Utils;

import o9.RootViewProvider;

import app.dialog2.RequestManager;

import yf.EventBus;

/**
 * Fragment bound to a BaseActivity2 host. It adds lazy loading on first visibility and a
 * first-resume hook for each view it builds.
 */
public abstract class BaseFragment<A extends BaseActivity2> extends Fragment implements RootViewProvider {

    public A activity;
    public View rootView;

    public boolean dataLoaded;
    public boolean fragmentVisible;
    public boolean viewCreated;
    public boolean landscape;
    public boolean firstResumeDone = false;

    public abstract int getLayoutId();

    @Override
    public View C0() {
        return rootView;
    }

    public FragmentManager getFragmentManagerSafe() {
        try {
            return U();
        } catch (Exception e) {
            return null;
        }
    }

    // ── First-resume anchor ───────────────────────────────────────────────────

    /** Called once, on the first resume of the fragment. */
    public void onFirstResume() {
        onFirstResumeInit();
    }

    public void onFirstResumeInit() {}

    /**
     * Override to return {@code true} if this fragment needs the login
     * and logout callbacks.
     */
    public boolean needSessionCallbacks() {
        return false;
    }

    /** Override to return {@code true} if this fragment should self-register with EventBus. */
    public boolean needEventBus() {
        return false;
    }

    // ── View creation ─────────────────────────────────────────────────────────

    @Override
    public View c1(LayoutInflater inflater, ViewGroup container,
                          Bundle savedInstanceState) {
        // Reset here and in f1, so onFirstResume fires again every time a new view is built.
        firstResumeDone = false;
        if (getLayoutId() <= 0) {
            return null;
        }
        // The layout is inflated with a null parent, so the layout root's own layout_ attributes
        // are not applied.
        rootView = inflater.inflate(getLayoutId(), null);
        viewCreated = true;
        initData();
        initViews();
        // Data and views are set up before the first visibility dispatch, so onLazyLoad can use
        // them.
        dispatchVisibility();
        if (needEventBus() && !EventBus.c().j(this)) {
            EventBus.c().q(this);
        }
        return rootView;
    }

    @Override
    public void S0(Bundle savedInstanceState) {
        super.S0(savedInstanceState);
        RequestManager.INSTANCE.getInstance()
                .newRequest("")
                .setTag("");
        // This is opt-in because registering replaces the host activity's listeners in
        // BaseApplication's single slots.
        if (needSessionCallbacks()) {
            BaseApplication.getInstance().setLoginListener(this::onSessionReady);
            BaseApplication.getInstance().setLogoutListener(this::onSessionLost);
        }
    }

    public void initData() {}
    public void initViews() {}

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    @Override
    public Context V() {
        try {
            // Fallback order is activity, then K(), then Utils.a(). Any exception returns the
            // application instead.
            return activity != null ? activity
                    : K() != null ? K()
                    : Utils.a();
        } catch (Exception e) {
            return BaseApplication.getInstance();
        }
    }

    @Override
    public void V0(Context context) {
        super.V0(context);
        //noinspection unchecked
        this.activity = (A) K();
    }

    @Override
    public void g2(Bundle bundle) {
        try {
            // Exceptions from super.g2 are swallowed, so this override never throws.
            super.g2(bundle);
        } catch (Exception exception) {
            new StringBuilder().append("setArguments出现异常[").append(exception.getMessage()).append("]");
        }
    }

    @Override
    public void o2(boolean isVisibleToUser) {
        super.o2(isVisibleToUser);
        if (B0()) {
            dispatchVisibility();
        } else {
            onInvisible();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        landscape = newConfig.orientation != Configuration.ORIENTATION_PORTRAIT;
    }

    // ── Visibility ────────────────────────────────────────────────────────────

    public void cancelRequests() {
        RequestManager.INSTANCE.getInstance().cancelAll();
    }

    public void onInvisible() {
        fragmentVisible = false;
    }

    public void attachRequests() {
        RequestManager.INSTANCE.getInstance().attach(activity);
    }

    public void dispatchVisibility() {
        fragmentVisible = true;
        // While dataLoaded is false, a dispatch with viewCreated and B0() true runs onLazyLoad
        // only. Later dispatches run onVisible only, so show, hide, show gives onLazyLoad and then
        // onVisible.
        if (dataLoaded) {
            onVisible();
        }
        if (!dataLoaded && viewCreated && B0()) {
            // dataLoaded is set before onLazyLoad, so a dispatch from inside onLazyLoad cannot
            // load twice.
            dataLoaded = true;
            onLazyLoad();
        }
    }

    @Override
    public void t1() {
        super.t1();
        if (!firstResumeDone) {
            firstResumeDone = true;
            onFirstResume();
        }
    }

    @Override
    public void f1() {
        if (needSessionCallbacks()) {
            BaseApplication.getInstance().setLoginListener(null);
            BaseApplication.getInstance().setLogoutListener(null);
        }
        if (EventBus.c().j(this)) {
            EventBus.c().u(this);
        }
        firstResumeDone = false;
        // From here on, findViewById returns null until a new view is built.
        rootView = null;
        super.f1();
    }

    public void onVisible() {}
    public void onLazyLoad() {}

    public void onSessionReady() {}
    public void onSessionLost() {}

    @Override
    public <V extends View> V findViewById(int id) {
        if (rootView != null) {
            return rootView.findViewById(id);
        }
        return null;
    }

    public A getBaseActivity() {
        return activity;
    }
}
