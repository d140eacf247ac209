/*
 * Supplies a ViewPager with one page per drawable resource ID in the given list. instantiateItem
 * inflates a page, sets its image and adds it to the container, then returns that same view as the
 * page key. isViewFromObject matches on that identity, and destroyItem removes the view it gets
 * back.
 */
package com.jalvelor.app.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.jalvelor.app.R;

import java.util.List;

public class BannerAdapter extends PagerAdapter {

    private Context mContext;
    private List<Integer> imageList;

    public BannerAdapter(Context context, List<Integer> imageList) {
        this.mContext = context;
        this.imageList = imageList;
    }
    @Override
    public int getCount() {
        return imageList.size();
    }


    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // The view is inflated with no parent so that it is unattached; the addView call below
        // attaches it exactly once.
        View view = View.inflate(container.getContext(), R.layout.viewpager_item, null);
        ImageView imageView = view.findViewById(R.id.iv_device);
        imageView.setImageResource(imageList.get(position % imageList.size()));
        container.addView(view);

        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
