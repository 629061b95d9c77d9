/*
 * Supplies a ViewPager's pages from three parallel lists filled by addFragment, and builds a
 * custom tab view showing each page's icon and title.
 */
package com.welneZo.android.playground;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of a tabbed screen; the fragment, title and icon lists are matched by index, in the order
 * of addFragment.
 */
public class ViewPagerTabAdapter extends FragmentPagerAdapter {

    private final List<Fragment> fragmentList = new ArrayList<>();
    private final List<String> fragmentTitleList = new ArrayList<>();
    private final List<Integer> fragmentIconList = new ArrayList<>();
    private final Context context;

    public ViewPagerTabAdapter(FragmentManager fm, Context context) {
        // With this behaviour only the page on screen reaches the resumed state; neighbouring
        // pages the pager keeps alive stop at started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.context = context;
    }

    /**
     * getCount reads the list size directly, so pages added after the pager has read the count
     * need notifyDataSetChanged.
     */
    public void addFragment(Fragment fragment, String title, int drawableRes) {
        fragmentList.add(fragment);
        fragmentTitleList.add(title);
        fragmentIconList.add(drawableRes);
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the stored instance; FragmentPagerAdapter asks for it only when the fragment
        // manager has no fragment for that position yet.
        return fragmentList.get(position);
    }

    @Override
    public int getCount() {
        return fragmentList.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return fragmentTitleList.get(position);
    }

    /**
     * Custom tab view (item_tab) with the page's icon and title.
     */
    public View getTabView(int position) {
        // Inflated with a null parent, so the layout attributes of item_tab's root view are not
        // applied until the view is attached somewhere.
        View view = LayoutInflater.from(context).inflate(R.layout.item_tab, null);
        TextView tvTabName = (TextView) view.findViewById(R.id.tvTabName);
        tvTabName.setText(fragmentTitleList.get(position));
        ImageView ivTabImage = (ImageView) view.findViewById(R.id.ivTabImage);
        // A position past the pages added throws IndexOutOfBoundsException, as getItem and
        // getPageTitle also do.
        ivTabImage.setImageResource(fragmentIconList.get(position));
        return view;
    }
}
