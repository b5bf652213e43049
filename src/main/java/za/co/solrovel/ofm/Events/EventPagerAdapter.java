/*
 * Supplies the fragments and tab titles for the events pager; every position yields a new
 * EventsListFragment.
 */
package za.co.solrovel.ofm.Events;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

public class EventPagerAdapter extends FragmentStatePagerAdapter {

    String titles[] = {"EVENTS","GALLERY"};

    public EventPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {

        switch (position) {

            case 0:
                return EventsListFragment.newInstance();

            default:
                return EventsListFragment.newInstance();

        }

    }


    @Override
    public int getCount() {

        // Only one page is reported, so the pager asks for position 0 alone and only the first
        // title is read.
        return 1;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}
