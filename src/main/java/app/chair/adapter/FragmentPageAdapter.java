package app.chair.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.List;

import androidx.viewpager2.adapter.FragmentStateAdapter;

public class FragmentPageAdapter extends FragmentStateAdapter {

    public List<Fragment> fragments;

    public FragmentPageAdapter(FragmentActivity fragmentActivity, List<Fragment> fragments) {
        super(fragmentActivity);
        this.fragments = fragments;
    }

    /**
     * A null list means zero pages. createFragment still needs a non-null list and a position in range.
     */
    @Override
    public int getItemCount() {
        return fragments != null ? fragments.size() : 0;
    }

    @Override
    public Fragment createFragment(int position) {
        return fragments.get(position);
    }
}
