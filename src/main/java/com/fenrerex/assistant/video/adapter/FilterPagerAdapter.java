package com.fenrerex.assistant.video.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.fenrerex.assistant.video.VideoFilterFragment;
import com.fenrerex.assistant.video.model.VideoFilter;

import java.util.ArrayList;

/**
 * One page of a channel's videos per filter tab (type 0: the channel's hot list).
 */
public class FilterPagerAdapter extends FragmentPagerAdapter {
    private final String categoryId;
    private final ArrayList<VideoFilter> filters = new ArrayList<VideoFilter>();
    private final ArrayList<VideoFilterFragment> pages = new ArrayList<VideoFilterFragment>();

    public FilterPagerAdapter(FragmentManager manager, String categoryId) {
        super(manager);
        this.categoryId = categoryId;
    }

    public void setFilters(ArrayList<VideoFilter> list) {
        filters.clear();
        filters.addAll(list);
        notifyDataSetChanged();
    }

    /** Reloads the pages shown once the network is back. */
    public void setNetworkAvailable(boolean available) {
        if (available) {
            for (VideoFilterFragment page : pages) {
                page.reload();
            }
        }
    }

    @Override
    public int getCount() {
        return filters.size();
    }

    @Override
    public Fragment getItem(int position) {
        VideoFilterFragment fragment = new VideoFilterFragment();
        Bundle args = new Bundle();
        args.putString("category", categoryId);
        ArrayList<VideoFilter> selected = new ArrayList<VideoFilter>();
        if (filters.get(position).getType() != 0) {
            selected.add(filters.get(position));
        }
        args.putParcelableArrayList("filter", selected);
        fragment.setArguments(args);
        pages.add(fragment);
        return fragment;
    }
}
