package eu.melbevia.classtime;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

public class TimetablePagerAdapter extends FragmentStatePagerAdapter {

    int count;
    Context mContext;

    /**
     * setContext must be called before use; until then the page count is 0 and titles cannot be
     * read.
     */
    public TimetablePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public void setContext (Context context) {
        mContext = context;
        //Set number of pages, depending on preferences that say whether to show Saturday/Sunday as main pages
        SharedPreferences preferences = mContext.getSharedPreferences(mContext.getString(R.string.PreferencesFileKey), Context.MODE_PRIVATE);
        boolean showWeekend = preferences.getBoolean(mContext.getString(R.string.PreferenceShowSaturdayAndSunday), false);

        // Page count is 7 with Saturday and Sunday shown, otherwise 5.
        if (showWeekend) {
            count = 7;      //Weekdays + Saturday + Sunday
        } else {
            count = 5;      //Weekdays
        }
    }

    @Override
    public Fragment getItem(int position) {
        TimetableDayFragment fragment = new TimetableDayFragment();
        //Pass data about which day number this fragment represents
        Bundle data = new Bundle();
        // Positions start at 0, days at 1: position 0 is day 1.
        data.putInt("day", position+1);
        fragment.setArguments(data);
        //Specify that a fragment has its own menu
        fragment.setHasOptionsMenu(true);
        return fragment;
    }

    @Override
    public int getCount() {
        return count;
    }

    //Customises view pager titles, used to display weekday names from a string array
    @Override
    public CharSequence getPageTitle(int position) {
        String[] titlesArray = mContext.getResources().getStringArray(R.array.weekday_array);
        // Uses the same weekday_array order as the fragment titles.
        return(titlesArray[position]);
    }
}
