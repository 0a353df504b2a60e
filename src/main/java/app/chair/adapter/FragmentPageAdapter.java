package app.chair.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.List;

import s1.a_2;

public class FragmentPageAdapter extends a_2 {

    public List<Fragment> fragments;

    public FragmentPageAdapter(FragmentActivity fragmentActivity, List<Fragment> fragments) {
        super(fragmentActivity);
        this.fragments = fragments;
    }

    /**
     * A null list means zero pages. J still needs a non-null list and a position in range.
     */
    @Override
    public int g() {
        return fragments != null ? fragments.size() : 0;
    }

    @Override
    public Fragment J(int position) {
        return fragments.get(position);
    }
}
