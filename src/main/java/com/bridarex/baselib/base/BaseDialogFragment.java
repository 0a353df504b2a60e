/*
 * Base for content fragments. It records the host activity when attached, builds its view from
 * getContentView, and wraps the shared LoadingManager so that loading-dialog calls never throw
 * into callers. After the view exists it runs initData. When a subclass opts in through
 * needRegisterEvents, it also gives two of its callbacks to BaseApplication as session listeners
 * and stores itself in BaseActivity.sessionListenerOwner. In onDestroyView it clears those
 * listeners only while it is still the recorded owner, so tearing down an earlier fragment leaves
 * a later fragment's listeners in place.
 */
package com.bridarex.baselib.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.blankj.utilcode.util.Utils;

import app.dialog.LoadingManager;

public abstract class BaseDialogFragment extends Fragment {
    /**
     * Set in onAttach together with mActivity and hostActivity, and all three point at the same
     * host; null until the fragment is attached.
     */
    public FragmentActivity activity;
    /** The host activity, under the names the fragments read it by. */
    public FragmentActivity mActivity;
    public FragmentActivity hostActivity;
    /**
     * Called from onCreateView each time the view is created; its return value becomes the
     * fragment's root view.
     */
    public abstract View getContentView();

    /**
     * Empty by default; it runs from onActivityCreated, so an override can rely on the view
     * already existing.
     */
    public void initData() {

    }

    /**
     * Returns false by default. A subclass that returns true has onAppForeground and
     * onAppBackground registered with BaseApplication in onActivityCreated and removed in
     * onDestroyView. The answer is read in both places, so it must stay the same between them or
     * the listeners are not removed.
     */
    public boolean needRegisterEvents() {
        return false;
    }

    /**
     * 应用切换到前台时回调，由 BaseApplication 统一管理
     */
    public void onAppForeground() {
    }

    /**
     * 应用切换到后台时回调，由 BaseApplication 统一管理
     */
    public void onAppBackground() {
    }

    @Override
    public void onAttach(Activity
                    activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host is not a FragmentActivity, so this
        // fragment can only be attached to one.
        this.activity = (FragmentActivity) activity;
        mActivity = this.activity;
        hostActivity = this.activity;
    }

    /**
     * 获取FragmentManager，出现异常时返回null
     */
    public FragmentManager getFragmentManagerSafe() {
        // Any exception from getParentFragmentManager() turns into null, so callers must null-check the result.
        try {
            return getParentFragmentManager();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 显示加载弹窗
     */
    public void showDialog(String
                                      message) {
        try {
            // Uses the activity field, so it passes null to the loading manager if called before
            // onAttach; any exception is caught and not rethrown.
            LoadingManager.INSTANCE.builder().message(message).show(activity);
        } catch (Exception e) {
            new StringBuilder().append("加载弹窗出现异常[").append(e.getMessage()).append("]");
        }
    }

    public void dismissDialog(String s) {
        try {
            LoadingManager.INSTANCE.builder().hide(s);
        } catch (Exception e) {
            new StringBuilder().append("加载弹窗出现异常[").append(e.getMessage()).append("]");
        }
    }

    /**
     * Returns false both when no dialog is showing and when querying the loading manager throws,
     * so callers cannot tell these two cases apart.
     */
    public boolean isDialogShowing() {
        try {
            return LoadingManager.INSTANCE.builder().isShowing();
        } catch (Exception e) {
            new StringBuilder().append("加载弹窗出现异常[").append(e.getMessage()).append("]");
        }
        return false;
    }
    /**
     * Like the other dialog helpers, it swallows every exception from the loading manager.
     */
    public void cancelDialog() {
        try {
            LoadingManager.INSTANCE.builder().cancel();
        } catch (Exception e) {
            new StringBuilder().append("加载弹窗出现异常[").append(e.getMessage()).append("]");
        }
    }

    public void showDefaultDialog() {
        try {
            LoadingManager.INSTANCE.builder().show(activity);

        } catch (Exception e) {
            new StringBuilder().append("加载弹窗出现异常[").append(e.getMessage()).append("]");
        }
    }

    @Override
    public Context getContext() {
        try {
            // Lookup order: attached activity, then getActivity(), then Utils.getApp(). Any exception falls back
            // to the application instance.
            if(activity == null) {
                if(getActivity()!=null) {
                    return getActivity();
                } else {
                    return Utils.getApp();
                }
            } else {
                return activity;
            }
        } catch (Exception e) {
            return BaseApplication.getInstance();
        }
    }

    @Override
    public void onActivityCreated(Bundle
                            savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initData runs after super.onActivityCreated, once the view exists, and before the
        // listeners are registered.
        initData();
        if (needRegisterEvents()) {
            // The method references bind this instance, so the application keeps a reference to
            // the fragment until onDestroyView sets the listeners back to null.
            BaseApplication.getInstance().setLogoutListener(this::onAppForeground);
            BaseApplication.getInstance().setLoginListener(this::onAppBackground);
            // Records this fragment as the current owner. A fragment that registers later
            // overwrites it, and only the recorded owner clears the listeners.
            BaseActivity.sessionListenerOwner = this;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
                            savedInstanceState) {
        // Resets the shared loading builder with an empty message and calls hide with an empty tag
        // before the content view is returned.
        LoadingManager.INSTANCE.builder().message("").hide("");
        return getContentView();
    }

    @Override
    public void onDestroyView() {
        // Listeners are cleared before super.onDestroyView() runs.
        if (needRegisterEvents() && BaseActivity.sessionListenerOwner == this) {
            BaseApplication.getInstance().setLogoutListener(null);
            BaseApplication.getInstance().setLoginListener(null);
            BaseActivity.sessionListenerOwner = null;
        }
        super.onDestroyView();
    }

    @Override
    public void setArguments(Bundle args) {
        // Fragment.setArguments throws IllegalStateException once the fragment is added and its
        // state is saved. Such exceptions are caught here, and the earlier arguments stay in
        // place.
        try {
            super.setArguments(args);
        } catch (Exception e) {
            new StringBuilder().append("setArguments出现异常[").append(e.getMessage()).append("]");
        }
    }
}
