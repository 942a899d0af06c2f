package eu.melbevia.classtime;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

/**
 * Shows the fragment of an action-bar tab: adds it on the first selection, shows it again on
 * later ones and hides it when another tab is selected. Hiding keeps its view, so the timetable's
 * day pages stay with their pager.
 */
public class TabListener<T extends Fragment> implements ActionBar.TabListener {
    private final AppCompatActivity activity;
    private final String tag;
    private final Class<T> fragmentClass;
    private Fragment fragment;

    public TabListener(AppCompatActivity activity, String tag, Class<T> fragmentClass) {
        this.activity = activity;
        this.tag = tag;
        this.fragmentClass = fragmentClass;
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        if (fragment == null) {
            fragment = Fragment.instantiate(activity, fragmentClass.getName());
            ft.add(android.R.id.content, fragment, tag);
        } else {
            ft.show(fragment);
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        if (fragment != null) {
            ft.hide(fragment);
        }
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }
}
