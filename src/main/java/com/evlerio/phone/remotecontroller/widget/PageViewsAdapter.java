package com.evlerio.phone.remotecontroller.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A pager adapter over a list of ready-made page views. */
public class PageViewsAdapter extends PagerAdapter {

    private final List<View> views = new ArrayList<View>();

    public PageViewsAdapter(Context context) {
    }

    public void setViews(List<View> pages) {
        views.clear();
        if (pages != null) {
            views.addAll(pages);
        }
        notifyDataSetChanged();
    }

    public void setViews(View[] pages) {
        setViews(pages == null ? null : Arrays.asList(pages));
    }

    public List<View> getViews() {
        return views;
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = views.get(position);
        if (view.getParent() == null) {
            container.addView(view);
        }
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        int index = views.indexOf(object);
        return index < 0 ? POSITION_NONE : index;
    }
}
