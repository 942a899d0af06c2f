/*
 * Hosts the weekday pager: it builds a TimetablePagerAdapter with a tab strip, picks the page
 * transition from preferences, and remembers the selected tab. onCreateView builds the pager
 * through setupViewPager and then registers with MainActivity, so that onTimetableChanged rebuilds
 * it when the timetable changes. setupViewPager must run before onResume, because onResume reads
 * the preferences object and the two flags that setupViewPager caches. If either preference has
 * changed since then, onResume restarts the activity. Each tab selection is written to preferences
 * and forwarded to the wear communication object.
 */
package eu.melbevia.classtime;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.ToxicBakery.viewpager.transforms.RotateUpTransformer;
import com.ToxicBakery.viewpager.transforms.ZoomOutSlideTransformer;
import com.astuetz.PagerSlidingTabStrip;

//Fragment that is used in MainActivity to contain TimetablePagerAdapter
public class TimetableFragment extends Fragment implements MainActivity.OnTimetableChangedListener {
    View view;
    ViewPager viewPager;
    TimetablePagerAdapter timetablePagerAdapter;
    SharedPreferences sharedPreferences;
    boolean showSaturdaySunday;
    boolean cubeTransition;

    @Override
    public void onTimetableChanged(String name) {
        // The listener can fire while the fragment has no activity, and setupViewPager
        // dereferences getActivity throughout, so the rebuild is skipped in that case.
        if (getActivity() != null) {
            Log.v("MELBEVIA_LOG", "Fragment reporting timetable change to " + name);
            setupViewPager();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = getActivity().getLayoutInflater().inflate(R.layout.fragment_timetable, container, false);

        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are never invoked for
        // this fragment.
        setHasOptionsMenu(true);



        setupViewPager();

        //Select the tab of today's weekday (Monday is the first tab)
        Time today = new Time(Time.getCurrentTimezone());
        today.setToNow();
        // This runs after setupViewPager has restored the saved tab, so today's weekday overrides
        // it each time the view is created. Time.weekDay counts Sunday as 0, so Sunday maps to
        // page 6 and Monday stays page 0.
        switch (today.weekDay) {
            case Time.SUNDAY:
                viewPager.setCurrentItem(6);
                break;
            case Time.MONDAY:
                viewPager.setCurrentItem(0);
                break;
            case Time.TUESDAY:
                viewPager.setCurrentItem(1);
                break;
            case Time.WEDNESDAY:
                viewPager.setCurrentItem(2);
                break;
            case Time.THURSDAY:
                viewPager.setCurrentItem(3);
                break;
            case Time.FRIDAY:
                viewPager.setCurrentItem(4);
                break;
            case Time.SATURDAY:
                viewPager.setCurrentItem(5);
                break;
        }

        ((MainActivity) getActivity()).addListenerTimetableFragment(this);

        return view;
    }

    void setupViewPager() {
        // The preferences object and both flags are kept in fields, because onResume compares
        // fresh values against them to detect changed settings.
        sharedPreferences = getActivity().getSharedPreferences(getActivity().getString(R.string.PreferencesFileKey), Context.MODE_PRIVATE);
        showSaturdaySunday = sharedPreferences.getBoolean(getActivity().getString(R.string.PreferenceShowSaturdayAndSunday), false);
        cubeTransition = sharedPreferences.getBoolean(getActivity().getString(R.string.DaysCubeTransformPreference), false);

        // Every call creates a new adapter, so a timetable change shows the new data instead of
        // reusing old pages.
        timetablePagerAdapter = new TimetablePagerAdapter(getActivity().getSupportFragmentManager());
        timetablePagerAdapter.setContext(getActivity());

        viewPager = view.findViewById(R.id.viewPager);
        viewPager.setAdapter(timetablePagerAdapter);

        // When the cube preference is true, RotateUpTransformer is used, otherwise
        // ZoomOutSlideTransformer; the first argument asks the pager to draw pages in reverse
        // order.
        if (cubeTransition) {
            viewPager.setPageTransformer(true, new RotateUpTransformer());
        } else {
            viewPager.setPageTransformer(true, new ZoomOutSlideTransformer());
        }

        PagerSlidingTabStrip strip = view.findViewById(R.id.pager_title_strip);
        strip.setIndicatorColor(getResources().getColor(R.color.daysTabsIndicatorColor));
        strip.setShouldExpand(true);
        strip.setIndicatorHeight(getResources().getDimensionPixelSize(R.dimen.daysTabsIndicatorHeight));
        strip.setViewPager(viewPager);

        strip.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
            @Override
            public void onPageSelected(int position) {
                //save to sharedPreferences the currently selected tab
                SharedPreferences sharedPreferences = getActivity().getSharedPreferences(getString(R.string.PreferencesFileKey), Context.MODE_PRIVATE);
                // apply writes asynchronously; updateCurrentItem reads this same key to restore
                // the tab on the next rebuild.
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt(getActivity().getString(R.string.CurrentViewedTimetableDay), position);
                editor.apply();

                //Send timetable day change message to wear
                ((ClassTimeApplication) getActivity().getApplication()).getWearCommunication().sendChangedDayTab(position);
            }
        });

        // This restores the last viewed tab, so a rebuild triggered by onTimetableChanged keeps
        // the user on the same day.
        updateCurrentItem();
    }

    void updateCurrentItem() {
        // When nothing is stored yet, this falls back to 0, the Monday tab.
        int day = getActivity().getSharedPreferences(getString(R.string.PreferencesFileKey), Context.MODE_PRIVATE).getInt(getActivity().getString(R.string.CurrentViewedTimetableDay), 0);
        viewPager.setCurrentItem(day);
    }

    @Override
    public void onResume() {
        super.onResume();
        boolean newShowSaturdaySunday = sharedPreferences.getBoolean(getActivity().getString(R.string.PreferenceShowSaturdayAndSunday), false);
        boolean newCubeTransiton = sharedPreferences.getBoolean(getActivity().getString(R.string.DaysCubeTransformPreference), false);
        // For example, if the weekend option went from false to true in settings, the pager needs
        // a different page set, so MainActivity is finished and started again rather than patched
        // in place.
        if ((showSaturdaySunday != newShowSaturdaySunday) || cubeTransition != newCubeTransiton) {
            getActivity().finish();
            startActivity(new Intent(getActivity(), MainActivity.class));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        inflater.inflate(R.menu.timetable, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_change_timetable) {
            ((MainActivity) getActivity()).changeTimetableAction();
        }

        // The menu is invalidated after any item, not only after a timetable change.
        getActivity().invalidateOptionsMenu();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
