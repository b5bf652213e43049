/*
 * Supplies the three media tabs, creating a new fragment for each position and labelling it from
 * titles by that same position.
 */
package za.co.solrovel.ofm.Media;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import za.co.solrovel.ofm.Media.News.MoreAgriFragment;
import za.co.solrovel.ofm.Media.News.MoreLocalFragment;
import za.co.solrovel.ofm.Media.News.MoreNewsFragment;

public class MediaPagerAdapter extends FragmentStatePagerAdapter {
    String[] titles = {"TOP NEWS", "CENTRALSA", "AGRICULTURE"};

    public MediaPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int pos) {
        switch (pos) {
            case 0:
                return MoreNewsFragment.newInstance();
            case 1:
                return MoreLocalFragment.newInstance();
            case 2:
                return MoreAgriFragment.newInstance();
            default:
                return MoreNewsFragment.newInstance();
        }
    }

    @Override
    public CharSequence getPageTitle(int pos) {
        return titles[pos];
    }

    /**
     * Must stay equal to the length of titles and the number of cases in getItem.
     */
    @Override
    public int getCount() {
        return 3;
    }
}
