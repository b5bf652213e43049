/*
 * Supplies the pages and tab titles for CompetitionFragment's ViewPager. getCount reports one
 * page, so only page 0, a CompetitionListFragment titled EVENTS, is ever created.
 */
package za.co.solrovel.ofm.Competitions;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

public class CompetitionPagerAdapter extends FragmentStatePagerAdapter {

    String titles[] = new String[] {
            "EVENTS",
            "GALLERY"
    };

    public CompetitionPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int pageNo) {

        switch (pageNo) {
            case 0:
                return CompetitionListFragment.newInstance();

            case 1:
            default:
                return CompetitionListFragment.newInstance();
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Indexes titles directly, and titles holds two entries, so only positions 0 and 1 are
        // valid.
        return titles[position];
    }

    @Override
    public int getCount() {
            return 1;
    }


}
