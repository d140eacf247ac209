/*
 * Supplies a ViewPager2 with one SceneFragment per scene name: the page count is the list size,
 * and position i builds the fragment for the i-th name.
 */
package com.jalvelor.app.activities;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;
import java.util.List;

public class SceneFragmentStateAdapter extends FragmentStateAdapter {
    private List<String> mData = new ArrayList<>();

    public SceneFragmentStateAdapter(@NonNull Fragment fragment, List<String> data) {
        super(fragment);
        mData = data;
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        return SceneFragment.newInstance(mData.get(position));
    }
}
