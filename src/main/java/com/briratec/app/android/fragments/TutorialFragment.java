/*
 * Builds a swipeable onboarding tutorial. onCreateView creates a BriratecPager in code as the
 * whole fragment view. onActivityCreated reads several parallel resource arrays and adds one Entry
 * per screen to a TutorialPagerAdapter, in screen order, then hands the adapter to the pager. The
 * adapter inflates each page when the pager asks for it, and shows a button on the last page only.
 * That button records that the tutorial was seen and switches the main activity to its default
 * home fragment.
 */
package com.briratec.app.android.fragments;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.customviews.BriratecPager;
import com.briratec.app.util.SharedPreferencesUtil;

import java.util.ArrayList;

public class TutorialFragment extends Fragment {

    public static final String FRAGMENT_TAG = "fragment_TUTORIAL";

    /**
     * Assigned in onCreateView and used in onActivityCreated, which relies on the view being
     * created first.
     */
    BriratecPager briratecPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing null attributes builds the pager in code; the layout params below make it fill
        // its container.
        briratecPager = new BriratecPager(getActivity(), null);
        briratecPager.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return briratecPager;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        briratecPager.setCircleId(R.drawable.small_green_circle, R.drawable.small_green_transparent_circle);
        
        TutorialPagerAdapter tutorialPagerAdapter = new TutorialPagerAdapter();
        Resources res = getResources();

        // The arrays are indexed in parallel by screen position. Each must hold at least
        // tutorial_screen_count items, or the loop fails with an out-of-range index.
        String[] tutorialHeaders = res.getStringArray(R.array.tutorial_headers);
        TypedArray tutorialDrawables = res.obtainTypedArray(R.array.tutorial_drawables);
        String[] tutorialTitles = res.getStringArray(R.array.tutorial_titles);
        String[] tutorialDescriptions = res.getStringArray(R.array.tutorial_descriptions);
        String[] tutorialContentDescriptions = res.getStringArray(R.array.tutorial_content_descriptions);
        TypedArray tutorialBottomPadding = res.obtainTypedArray(R.array.tutorial_padBottom);

        // The count is read from resources on each pass. With a count of 4, pages 0 to 3 are added
        // and only page 3 gets the last-panel flag.
        for (int i=0; i < res.getInteger(R.integer.tutorial_screen_count); i++) {
            // A missing or non-boolean padding item defaults to true, so that page gets the bottom
            // margin.
            tutorialPagerAdapter.addEntry(
                    tutorialHeaders[i],
                    tutorialDrawables.getDrawable(i),
                    tutorialTitles[i],
                    tutorialDescriptions[i],
                    tutorialContentDescriptions[i],
                    tutorialBottomPadding.getBoolean(i, true),
                    (i==(res.getInteger(R.integer.tutorial_screen_count)-1))? true:false);
        }
        // Recycled only after the loop has fetched every drawable, since a TypedArray must not be
        // read after recycle().
        tutorialDrawables.recycle();
        tutorialBottomPadding.recycle();

        briratecPager.setPagerAdapter(tutorialPagerAdapter);
        briratecPager.setCurrentItem(0);
    }

    /**
     * An inner class, not a nested static one, so page building can use the fragment's
     * getActivity() and getResources().
     */
    class TutorialPagerAdapter extends PagerAdapter {
        private final ArrayList<Entry> entries = new ArrayList<Entry>();

        /**
         * Entries are shown in the order they are added, so the call order sets the page order.
         */
        public void addEntry(String header,
                Drawable drawable,
                String title,
                String description,
                String contDesc,
                boolean padFromBottom,
                boolean lets_do_this_panel){
            entries.add(new Entry(header,
                    drawable,
                    title,
                    description,
                    contDesc,
                    padFromBottom,
                    lets_do_this_panel));
        }

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the page view itself as its key, so identity comparison is
            // enough.
            return view == o;
        }

        /**
         * The page is inflated without attaching, then added to the container by hand. That is the
         * view returned and later removed in destroyItem.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Entry entry = entries.get(position);

            LayoutInflater inflater = LayoutInflater.from(getActivity());

            View view = inflater.inflate(R.layout.tutorial_entry_layout, container, false);

            TextView headerTextView = (TextView)view.findViewById(R.id.header);
            headerTextView.setText(entry.header);

            ImageView imageView = (ImageView)view.findViewById(R.id.image);
            imageView.setImageDrawable(entry.drawable);
            imageView.setContentDescription(entry.contDesc);

            TextView titleTextView = (TextView)view.findViewById(R.id.title);
            titleTextView.setText(entry.title);

            TextView descriptionTextView = (TextView)view.findViewById(R.id.desc);
            descriptionTextView.setText(entry.description);

            if (entry.padFromBottom) {
                // Converts 20dp to pixels. At a density of 2.0 this gives 40, and the int cast
                // drops any fraction.
                int padding = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
                
                ((FrameLayout.LayoutParams)imageView.getLayoutParams()).setMargins(
                        0, 0, 0, padding);
            }
            
            // The button stays in its layout default state on every page except the last.
            if (entry.lastPanel) {
                view.findViewById(R.id.lets_do_this).setVisibility(View.VISIBLE);
                view.findViewById(R.id.lets_do_this).setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View view) {
                        // The seen flag is stored before the fragment switch. The Bundle passes
                        // bundle_clear_stack as true to switchToFragment.
                        SharedPreferencesUtil.setHasSeenTutorial(getActivity());
                        BriratecMainActivity mainActivity = (BriratecMainActivity) getActivity();
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("bundle_clear_stack", true);
                        mainActivity.switchToFragment(BriratecMainActivity.FragmentType.getDefaultHomeType(), bundle);
                    }
                });
            }
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object obj) {
            container.removeView((View)obj);
        }

        /**
         * An immutable holder for one page, filled by addEntry and read by instantiateItem.
         */
        private class Entry {
            final String header;
            final Drawable drawable;
            final String title;
            final String description;
            final String contDesc;
            final boolean padFromBottom;
            final boolean lastPanel;

            public Entry(String header, Drawable drawable, String title, String description, String contDesc, boolean padFromBottom, boolean lastPanel) {
                this.header = header;
                this.drawable = drawable;
                this.title = title;
                this.description = description;
                this.contDesc = contDesc;
                this.padFromBottom = padFromBottom;
                this.lastPanel = lastPanel;
            }
        }
    }
}
