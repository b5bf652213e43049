/*
 * Holds pager fragments together with one background string per fragment, in two parallel lists
 * indexed by page position. addFragment appends to both lists and clear empties both, so an index
 * that is valid for a page is also valid for its background.
 */
package za.co.solrovel.ofm.listenlive;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class PagerAdapterNowPlaying extends FragmentStatePagerAdapter {
    private final List<Fragment> fragments;
    private final List<String> backgrounds;

    /**
     * Only stored here for callers; the pager does not update it.
     */
    private int position = 0;

    public PagerAdapterNowPlaying(FragmentManager fm) {
        super(fm);
        fragments = new ArrayList<>();
        backgrounds = new ArrayList<>();
    }

    public void addFragment(Fragment fragment, String bg) {
        fragments.add(fragment);
        backgrounds.add(bg);
    }

    /**
     * Empties both lists but does not notify the pager.
     */
    public void clear() {
        fragments.clear();
        backgrounds.clear();
    }

    public int getCurrentPosition() {
        return position;
    }

    public void setCurrentPosition(int pos) {
        position = pos;
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the added pages.
     */
    public String getBackground(int position) {
        return backgrounds.get(position);
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
