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

import org.greenrobot.eventbus.EventBus;

/**
 * Fragment bound to a BaseActivity2 host. It adds lazy loading on first visibility and a
 * first-resume hook for each view it builds.
 */
public abstract class BaseFragment<A extends BaseActivity2> extends Fragment implements RootViewProvider, View.OnClickListener {

    public A activity;
    /** The host activity, under the names the fragments read it by. */
    public A mActivity;
    public A hostActivity;
    public View rootView;

    public boolean dataLoaded;
    public boolean fragmentVisible;
    public boolean viewCreated;
    public boolean landscape;
    public boolean firstResumeDone = false;

    public abstract int getLayoutId();

    @Override
    public View getView() {
        return rootView;
    }

    public FragmentManager getFragmentManagerSafe() {
        try {
            return getParentFragmentManager();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                          Bundle savedInstanceState) {
        // Reset here and in onDestroyView, so onFirstResume fires again every time a new view is built.
        firstResumeDone = false;
        // onDestroyView clears the session listeners, so each new view registers them again.
        if (needSessionCallbacks()) {
            BaseApplication.getInstance().setLoginListener(this::onSessionReady);
            BaseApplication.getInstance().setLogoutListener(this::onSessionLost);
        }
        if (getLayoutId() <= 0) {
            return null;
        }
        // The layout is inflated with a null parent, so the layout root's own layout_ attributes
        // are not applied.
        rootView = inflater.inflate(getLayoutId(), null);
        viewCreated = true;
        // Screens that find their views in initView have them before initData fills them.
        initView();
        initData();
        initViews();
        // Data and views are set up before the first visibility dispatch, so onLazyLoad can use
        // them.
        dispatchVisibility();
        if (needEventBus() && !EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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

    public void initView() {}
    public void initData() {}
    public void initViews() {}

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    @Override
    public Context getContext() {
        try {
            // Fallback order is activity, then getActivity(), then Utils.getApp(). Any exception returns the
            // application instead.
            return activity != null ? activity
                    : getActivity() != null ? getActivity()
                    : Utils.getApp();
        } catch (Exception e) {
            return BaseApplication.getInstance();
        }
    }

    /** The host activity, under the names the fragments read it by. */
    public A getMActivity() {
        return activity;
    }

    public A getHostActivity() {
        return activity;
    }

    public A getAttachActivity() {
        return activity;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        //noinspection unchecked
        this.activity = (A) getActivity();
        mActivity = activity;
        hostActivity = activity;
    }

    @Override
    public void setArguments(Bundle bundle) {
        try {
            // Exceptions from super.setArguments are swallowed, so this override never throws.
            super.setArguments(bundle);
        } catch (Exception exception) {
            new StringBuilder().append("setArguments出现异常[").append(exception.getMessage()).append("]");
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (getUserVisibleHint()) {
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
        onFragmentHidden();
    }

    public void attachRequests() {
        RequestManager.INSTANCE.getInstance().attach(activity);
    }

    public void dispatchVisibility() {
        fragmentVisible = true;
        // While dataLoaded is false, a dispatch with viewCreated and getUserVisibleHint() true runs onLazyLoad
        // only. Later dispatches run onVisible only, so show, hide, show gives onLazyLoad and then
        // onVisible.
        if (dataLoaded) {
            onVisible();
        }
        if (!dataLoaded && viewCreated && getUserVisibleHint()) {
            // dataLoaded is set before onLazyLoad, so a dispatch from inside onLazyLoad cannot
            // load twice.
            dataLoaded = true;
            onLazyLoad();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!firstResumeDone) {
            firstResumeDone = true;
            onFirstResume();
        }
    }

    @Override
    public void onDestroyView() {
        if (needSessionCallbacks()) {
            BaseApplication.getInstance().setLoginListener(null);
            BaseApplication.getInstance().setLogoutListener(null);
        }
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        firstResumeDone = false;
        // From here on, findViewById returns null until a new view is built.
        rootView = null;
        super.onDestroyView();
    }

    public void onVisible() {
        onFragmentShown();
    }

    public void onLazyLoad() {}

    /** onVisible and onInvisible under the names some tabs give them. */
    public void onFragmentShown() {}
    public void onFragmentHidden() {}

    /** Whether the tab pulls to refresh and loads its data when first shown (the tabs that say so override these). */
    public boolean isRefreshEnabled() {
        return false;
    }

    public boolean isLazyLoad() {
        return false;
    }

    public void onSessionReady() {}
    public void onSessionLost() {}

    public <V extends View> V findViewById(int id) {
        if (rootView != null) {
            return rootView.findViewById(id);
        }
        return null;
    }

    public A getBaseActivity() {
        return activity;
    }

    /** Fragments that set themselves as their views' click listener handle the clicks here. */
    @Override
    public void onClick(View v) {}

    /** As BaseActivity2's: makes this fragment the click listener of each view. */
    public void setClickListeners(int... viewIds) {
        for (int viewId : viewIds) {
            findViewById(viewId).setOnClickListener(this);
        }
    }
}
