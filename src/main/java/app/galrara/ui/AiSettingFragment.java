/*
 * Shows the four mode cards of the settings page, each of which opens its own settings activity,
 * and marks the mode the device reports. baseActivity comes from the constructor or, after a
 * restore, from onAttach, and it is the launch context for every card. Each onResume rereads the
 * stored basis info and redraws the marks, so returning from a mode page shows the current mode.
 */
package app.galrara.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bridarex.babypro2.R;
import com.bridarex.babypro2.activity.BabyPro2SettingAloneActivity;
import com.bridarex.babypro2.activity.BabyPro2SettingLearningActivity;
import com.bridarex.babypro2.activity.BabyPro2SettingParlorActivity;
import com.bridarex.babypro2.activity.BabyPro2SettingSleepActivity;
import com.bridarex.babypro2.base.BabyPro2Application;
import com.bridarex.babypro2.bean.Baby2BasisInfoBean;
import com.bridarex.baselib.base.BaseActivity;
import com.bridarex.baselib.util.ActivityNavigator;

/**
 * The settings page's second tab: the four AI modes (0 sleep, 1 parlor, 2 learning, 3 alone) with
 * the one the device last reported marked in use; a card opens that mode's settings page.
 */
public class AiSettingFragment extends Fragment {
    /**
     * Set by the constructor, or by onAttach when the no-argument constructor was used.
     */
    public BaseActivity baseActivity;
    private View rootView;

    public AiSettingFragment(BaseActivity activity) {
        this.baseActivity = activity;
    }

    /** The constructor the system uses to restore the fragment; onAttach takes the host. */
    public AiSettingFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a BaseActivity, or this cast throws ClassCastException.
        if (baseActivity == null) baseActivity = (BaseActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        rootView = inflater.inflate(R.layout.baby2_fragment_smart_setting, container, false);
        rootView.findViewById(R.id.sleepLayout).setOnClickListener(v -> open(BabyPro2SettingSleepActivity.class));
        rootView.findViewById(R.id.parlorLayout).setOnClickListener(v -> open(BabyPro2SettingParlorActivity.class));
        rootView.findViewById(R.id.learningLayout).setOnClickListener(v -> open(BabyPro2SettingLearningActivity.class));
        rootView.findViewById(R.id.aloneLayout).setOnClickListener(v -> open(BabyPro2SettingAloneActivity.class));
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redrawn on every resume, not just once in onCreateView, so a mode changed on a mode page
        // shows on return.
        showMode();
    }

    /**
     * Starts the page with null extras.
     */
    private void open(Class<?> page) {
        ActivityNavigator.startActivity(baseActivity, page, null);
    }

    private void showMode() {
        Baby2BasisInfoBean info = BabyPro2Application.getBasisInfo();
        // If the info or the mode is missing, mode is null; TextUtils.equals against a constant
        // then returns false, so every card shows unused. Modes are compared as strings. For
        // example, "1" checks the parlor box and shows the parlor "using" image, while the other
        // three cards show their "unused" images.
        String mode = info == null ? null : info.getCurAIMode();
        ((CheckBox) rootView.findViewById(R.id.sleepCheckedState)).setChecked(TextUtils.equals("0", mode));
        ((CheckBox) rootView.findViewById(R.id.parlorCheckedState)).setChecked(TextUtils.equals("1", mode));
        ((CheckBox) rootView.findViewById(R.id.aloneCheckedState)).setChecked(TextUtils.equals("3", mode));
        ((ImageView) rootView.findViewById(R.id.sleepModeState)).setBackgroundResource(
                TextUtils.equals("0", mode) ? R.drawable.baby2_sleep_mode_using : R.drawable.baby2_sleep_mode_unused);
        ((ImageView) rootView.findViewById(R.id.parlorModeState)).setBackgroundResource(
                TextUtils.equals("1", mode) ? R.drawable.baby2_parlor_mode_using : R.drawable.baby2_parlor_mode_unused);
        ((ImageView) rootView.findViewById(R.id.learningModeState)).setBackgroundResource(
                TextUtils.equals("2", mode) ? R.drawable.baby2_learning_mode_using : R.drawable.baby2_learning_mode_unused);
        ((ImageView) rootView.findViewById(R.id.aloneModeState)).setBackgroundResource(
                TextUtils.equals("3", mode) ? R.drawable.baby2_alone_mode_using : R.drawable.baby2_alone_mode_unused);
    }
}
