/*
 * Feeds a ViewPager2 with one page per string in the list, each built by
 * DeviceFragment.newInstance. It keeps a weak reference to each created fragment by position so
 * the host can reach the live page through getFragment.
 */
package com.jalvelor.app.activities;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SceneModeStateAdapter extends FragmentStateAdapter {
    private List<String> mData = new ArrayList<>();
    private int FragmentMode = 0;
    /**
     * Weak references keep this cache from holding fragments alive after the pager releases them.
     */
    private SparseArray<WeakReference<Fragment>> fragmentCache = new SparseArray<>();

    public SceneModeStateAdapter(@NonNull FragmentActivity activity, List<String> data, int status) {
        super(activity);
        this.mData = data;
        this.FragmentMode = status;
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        Fragment fragment;
        fragment = DeviceFragment.newInstance(mData.get(position));
        fragmentCache.put(position, new WeakReference<>(fragment));
        return fragment;
    }

    /**
     * Returns null for a position never created, or once its fragment has been garbage-collected.
     */
    public Fragment getFragment(int position) {
        WeakReference<Fragment> weakReference = fragmentCache.get(position);
        if (weakReference != null) {
            return weakReference.get();
        }
        return null;
    }
}
