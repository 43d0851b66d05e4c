/*
 * Builds the side navigation list, in which each row has a title, an icon, an accessibility
 * description and the fragment type it opens, and hands each tap to the hosting
 * BriratecMainActivity. MenuAdapter.refresh rebuilds the rows in a fixed order, with some rows
 * present only when a feature flag or debug mode is on. Because those rows shift positions, taps
 * and selection find the row's type through the adapter's items, never through fixed indexes.
 * setSelected checks the row that matches a fragment type, and it files DEVICE_SETTINGS under the
 * pairing row, as the click handler does. The host activity must be a BriratecMainActivity,
 * because it is cast to one for each navigation.
 */
package com.briratec.app.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.android.BriratecApplication;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.BriratecMainActivity.FragmentType;
import com.briratec.app.model.User;
import com.briratec.app.util.EnabledFeaturesUtil;

public class BriratecNavigationFragment extends ListFragment
{
    public static final String FRAGMENT_TAG = "Briratec_Navigation_Fragment";

    public BriratecNavigationFragment()
    {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.nav_list, container, false);
        return v;
    }

    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The adapter is built here, once the activity exists, because each MenuItem resolves its
        // strings through the fragment's resources, which needs an attached fragment.
        MenuAdapter adapter = new MenuAdapter(getActivity());
        adapter.refresh();
        setListAdapter(adapter);
        // Row 0 is always the home (TILES) row, because refresh adds it first with no condition.
        getListView().setItemChecked(0, true);
    }

    public void onListItemClick(ListView lv, View v, int position, long id)
    {
        if(getActivity() != null)
        {
            // The position is mapped through the adapter item, because optional rows move later
            // rows: with find friends off and app gallery on, position 2 is app gallery rather
            // than find friends.
            FragmentType fragmentType = getFragmentTypeFromIndex(position);

            Bundle args = new Bundle();
            // Every navigation from this menu passes bundle_clear_stack set to true.
            args.putBoolean("bundle_clear_stack", true);

            switch(fragmentType) {
                case PAIRING:
                    // The single pairing row has two targets: pairing when the current user has no
                    // pebble id, and device settings when one is set.
                    User user = ((BriratecMainActivity)getActivity()).getCurrentUser();
                    if(!user.hasPebbleId()) {
                        ((BriratecMainActivity) getActivity()).switchToFragment(FragmentType.PAIRING, args);
                    } else {
                        ((BriratecMainActivity)getActivity()).switchToFragment(FragmentType.DEVICE_SETTINGS, args);
                    }
                    break;
                default:
                    ((BriratecMainActivity)getActivity()).switchToFragment(getFragmentTypeFromIndex(position), args);
            }
        }
        else
        {
            Log.e("FRAGMENT", "Shit, No activity to call back to");
        }
    }

    private BriratecMainActivity.FragmentType getFragmentTypeFromIndex(int index)
    {
        // The index must lie within the adapter's count; the item is cast to MenuItem, which is
        // the only type refresh adds.
        return ((MenuItem)getListView().getAdapter().getItem(index)).getFragmentType();
    }

    /**
     * ArrayAdapter's clear and add notify the list by default, so the rebuilt rows show without
     * any further call.
     */
    public void refreshMenu()
    {
        ((MenuAdapter)getListAdapter()).refresh();
    }

    public void setSelected(BriratecMainActivity.FragmentType fragment)
    {
        // Types are compared by ordinal; DEVICE_SETTINGS has no row of its own, so it is mapped to
        // the pairing row, matching where onListItemClick sends that row.
        int fragInt = fragment.ordinal();
        if(fragment == BriratecMainActivity.FragmentType.DEVICE_SETTINGS) {
            fragInt = BriratecMainActivity.FragmentType.PAIRING.ordinal();
        }
        if(getListView() != null && getListView().getAdapter() != null)
        {
            // Every row is set on each pass, so rows that no longer match are unchecked, and a
            // type with no row leaves all of them unchecked.
            for (int i = 0; i < getListView().getAdapter().getCount(); i++)
            {
                if (((MenuItem) getListView().getAdapter().getItem(i)).getFragmentType().ordinal() == fragInt)
                {
                    getListView().setItemChecked(i, true);

                }
                else
                {
                    getListView().setItemChecked(i, false);
                }
            }
        }
    }

    /**
     * The resource id passed to super is 0 because getView inflates nav_list_item itself.
     */
    public class MenuAdapter extends ArrayAdapter<MenuItem>
    {
        public MenuAdapter(Context context)
        {
            super(context, 0);
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A recycled row view is reused, and only a missing one is inflated.
            if (convertView == null)
            {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.nav_list_item, parent, false);
            }
            ImageView icon = (ImageView) convertView.findViewById(R.id.row_icon);
            icon.setImageResource((getItem(position)).iconRes);
            TextView title = (TextView) convertView.findViewById(R.id.row_title);

            title.setText((getItem(position)).tag);
            title.setContentDescription((getItem(position)).contDesc);
            return convertView;
        }

        /**
         * Rows are rebuilt from empty in display order, so calling this again gives no duplicates
         * and picks up changed feature flags.
         */
        public void refresh()
        {
            clear();

            // flavor customization
            int homeIconResId, deviceIconResId, goalsIconResId, settingsIconResId, tipsIconResId;
            // The switch is on the literal "actiiv", which matches no case, so the default icon
            // set is taken.
            switch ( "actiiv" )
            {
                case "acerRedesign":
                    homeIconResId = R.drawable.menu_dashboard_selector;
                    deviceIconResId = R.drawable.menu_device_settings_selector;
                    goalsIconResId = R.drawable.menu_goals_selector;
                    settingsIconResId = R.drawable.menu_settings_selector;
                    tipsIconResId = R.drawable.menu_tips_selector;
                    break;
                default:
                    homeIconResId = R.drawable.icon_home;
                    deviceIconResId = R.drawable.menu_app_pair;
                    goalsIconResId = R.drawable.menu_app_goals;
                    settingsIconResId = R.drawable.menu_app_user;
                    tipsIconResId = R.drawable.menu_app_tipsicon;
            }

            add(new MenuItem(R.string.HOMESCREEN_TITLE, homeIconResId, FragmentType.TILES, R.string.menu_home_cont_desc));
            add(new MenuItem(R.string.pair_device, deviceIconResId, FragmentType.PAIRING, R.string.menu_device_cont_desc));

            // The second test compares two different literals and is always true, so only the
            // FIND_FRIENDS flag decides this row.
            if(EnabledFeaturesUtil.Feature.FIND_FRIENDS.isEnabled() && !"actiiv".equals("acerRedesign")) {
                add(new MenuItem(R.string.SLIDEOUT_FIND_FRIENDS, R.drawable.menu_app_findfriends, FragmentType.ADD_FRIENDS, R.string.menu_friends_cont_desc));
            }

            if(EnabledFeaturesUtil.Feature.APP_GALLERY.isEnabled()) {
                add(new MenuItem(R.string.SLIDEOUT_APP_GALLERY, R.drawable.menu_app_gallery, FragmentType.APP_GALLERY, R.string.menu_app_gallery_cont_desc));
            }

            add(new MenuItem(R.string.SLIDEOUT_APP_GOAL_SETTINGS, goalsIconResId, FragmentType.GOAL_SETTINGS, R.string.menu_goals_cont_desc));

            if(!"actiiv".equals("acerRedesign")) {
                add(new MenuItem(R.string.SLIDEOUT_APP_SETTINGS, R.drawable.menu_app_settings, FragmentType.APP_SETTINGS, R.string.menu_app_settings_cont_desc));
            }

            add(new MenuItem(R.string.SLIDEOUT_USER_SETTINGS, settingsIconResId, FragmentType.USER_SETTINGS, R.string.menu_user_settings_cont_desc));
            add(new MenuItem(R.string.SLIDEOUT_FEEDBACK, R.drawable.menu_app_feedback, FragmentType.FEEDBACK, R.string.menu_feedback_cont_desc));
            add(new MenuItem(R.string.tips_and_tricks, tipsIconResId, FragmentType.TIPS, R.string.menu_tips_cont_desc));

            // Leave debug options at the bottom
            if(BriratecApplication.DEBUG_MODE) {
                // The debug rows come last, so they never shift the positions of the normal rows.
                add(new MenuItem(R.string.test, android.R.drawable.ic_menu_search, FragmentType.TEST, R.string.menu_test_cont_desc));
                // This title is built from the fragment's briratecUserId argument, so it uses the
                // String constructor rather than a resource id.
                add(new MenuItem("BriratecUserId: " + getArguments().getLong("briratecUserId"), R.drawable.menu_app_user, FragmentType.USER_PROFILE, R.string.menu_user_cont_desc));
            }
        }
    }

    /**
     * An immutable row description whose strings are resolved once, at construction, through the
     * enclosing fragment's resources.
     */
    private class MenuItem
    {
        public final int iconRes;
        public final String tag;
        public final String contDesc;
        private final FragmentType fragmentType;

        public MenuItem(int tag, int icon, FragmentType fragType, int contDesc)
        {
            this.tag = getResources().getString(tag);
            iconRes = icon;
            fragmentType = fragType;
            this.contDesc = getResources().getString(contDesc);
        }

        public MenuItem(String tag, int icon, FragmentType fragType, int contDesc)
        {
            this.tag = tag;
            iconRes = icon;
            fragmentType = fragType;
            this.contDesc = getResources().getString(contDesc);
        }

        public FragmentType getFragmentType()
        {
            return fragmentType;
        }
    }
}
