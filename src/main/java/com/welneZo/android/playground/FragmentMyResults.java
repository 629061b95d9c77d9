/*
 * Hosts two result tabs in a view pager: tests the user provided and tests the user completed. It
 * styles the custom tab views so the selected tab is white on the tab background and the others
 * use the primary colour. applyFilter forwards a filter request to whichever tab's fragment is
 * selected, relying on the order in which the fragments were added.
 */
package com.welneZo.android.playground;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

public class FragmentMyResults extends Fragment {

    CustomViewPager viewPager;
    ViewPagerTabAdapter adapter;

    public TabLayout tabLayout;

    public FragmentMyResults() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_my_results, container, false);

        viewPager = (CustomViewPager) view.findViewById(R.id.viewpager_results);
        tabLayout = (TabLayout) view.findViewById(R.id.sliding_tabs_results);

        adapter = new ViewPagerTabAdapter(getChildFragmentManager(), getContext());

        // The add order fixes positions: 0 is FragmentTeacherResults and 1 is
        // FragmentMyCompletedTests, the order applyFilter casts by.
        adapter.addFragment(new FragmentTeacherResults(), getString(R.string.tab_provided_by_me), R.drawable.test_owner);
        adapter.addFragment(new FragmentMyCompletedTests(2), getString(R.string.tab_completed_by_me), R.drawable.test_status_done);

        viewPager.setAdapter(adapter);

        // Both states get the same colour because the custom tab views set their own colours
        // below.
        tabLayout.setTabTextColors(getResources().getColor(R.color.colorPrimaryDark), getResources().getColor(R.color.colorPrimaryDark));
        tabLayout.setupWithViewPager(viewPager);

        // Every tab gets its custom view. Tab 0 is styled as selected here because the listener is
        // attached only afterwards and does not run for the initial selection.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {

            TabLayout.Tab tab = tabLayout.getTabAt(i);
            tab.setCustomView(adapter.getTabView(i));

            if (i == 0) {
                TextView tabTextView = (TextView) tab.getCustomView().findViewById(R.id.tvTabName);
                tabTextView.setTextColor(getResources().getColor(R.color.white));

                ImageView tabImageView = (ImageView) tab.getCustomView().findViewById(R.id.ivTabImage);
                ImageViewCompat.setImageTintList(tabImageView, ColorStateList.valueOf(getResources().getColor(R.color.white)));

                LinearLayout llTabLayout = (LinearLayout) tab.getCustomView().findViewById(R.id.llTabLayout);
                llTabLayout.setBackground(getResources().getDrawable(R.drawable.button_background_tab));
            }
        }

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                // A click sound plays on each tab change when audio is on.
                if (Data.isAudioOn) Data.mpButton.start();

                TabLayout.Tab selectedTab = tabLayout.getTabAt(tab.getPosition());

                TextView tabTextView = (TextView) selectedTab.getCustomView().findViewById(R.id.tvTabName);
                tabTextView.setTextColor(getResources().getColor(R.color.white));

                ImageView tabImageView = (ImageView) selectedTab.getCustomView().findViewById(R.id.ivTabImage);
                ImageViewCompat.setImageTintList(tabImageView, ColorStateList.valueOf(getResources().getColor(R.color.white)));

                LinearLayout llTabLayout = (LinearLayout) selectedTab.getCustomView().findViewById(R.id.llTabLayout);
                llTabLayout.setBackground(getResources().getDrawable(R.drawable.button_background_tab));
            }

            // Restores the unselected look: primary colour for text and icon tint, and the plain
            // button background.
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

                TabLayout.Tab selectedTab = tabLayout.getTabAt(tab.getPosition());

                TextView tabTextView = (TextView) selectedTab.getCustomView().findViewById(R.id.tvTabName);
                tabTextView.setTextColor(getResources().getColor(R.color.colorPrimary));

                ImageView tabImageView = (ImageView) selectedTab.getCustomView().findViewById(R.id.ivTabImage);
                ImageViewCompat.setImageTintList(tabImageView, ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));

                LinearLayout llTabLayout = (LinearLayout) selectedTab.getCustomView().findViewById(R.id.llTabLayout);
                llTabLayout.setBackground(getResources().getDrawable(R.drawable.button_background));
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        return view;
    }

    /**
     * Sends the filter request to the visible tab. The completed-tests fragment gets false, so its
     * play-mode controls are removed. Any other position does nothing.
     */
    public void applyFilter() {

        int t = tabLayout.getSelectedTabPosition();

        if(t == 0) ((FragmentTeacherResults) adapter.getItem(0)).applyFilter();

        else if(t == 1) ((FragmentMyCompletedTests) adapter.getItem(1)).applyFilter(false);
    }
}
