package com.fenrerex.assistant.video;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.fenrerex.assistant.video.data.ActorDataLoader;
import com.fenrerex.assistant.video.data.FloatingBarListener;
import com.fenrerex.assistant.video.data.VideoItemViews;
import com.fenrerex.assistant.video.data.VideoUIUtils;
import com.fenrerex.assistant.video.model.VideoFilter;
import com.fenrerex.assistant.video.model.VideoInfo;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * A paged list of videos, three a row: the newest (argument type 1), a topic's (type 2, topic id in
 * "category"), or a channel's ("category") narrowed by the filters in "filter". A tap opens the detail.
 */
public class VideoFilterFragment extends Fragment {
    private static final int PAGE_SIZE = 30;
    private final ArrayList<VideoInfo> videos = new ArrayList<VideoInfo>();
    private int type;
    private String category;
    private ArrayList<Integer> filterIds = new ArrayList<Integer>();
    private int ottType;
    private int loadedPages = 0;
    private int total = -1;
    private boolean loading = false;
    private ListView listView;
    private View emptyView;
    private RowAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.video_filter_fragment, container, false);
        Bundle args = getArguments();
        if (args != null) {
            type = args.getInt("type", 0);
            category = args.getString("category");
            ArrayList<VideoFilter> filters = args.getParcelableArrayList("filter");
            for (int i = 0; filters != null && i < filters.size(); i++) {
                filterIds.add(filters.get(i).getType());
            }
        }
        listView = (ListView) root.findViewById(R.id.video_filter_listview);
        emptyView = root.findViewById(R.id.video_filter_empty);
        adapter = new RowAdapter();
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int lastFirst = 0;

            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            public void onScroll(AbsListView view, int first, int visible, int count) {
                if (getActivity() instanceof FloatingBarListener && first != lastFirst) {
                    if (first < lastFirst) {
                        ((FloatingBarListener) getActivity()).hide();
                    } else {
                        ((FloatingBarListener) getActivity()).show2();
                    }
                }
                lastFirst = first;
                if (count > 0 && first + visible >= count) {
                    loadNextPage();
                }
            }
        });
        reload();
        return root;
    }

    public int getOttType() {
        return ottType;
    }

    /** Loads the list again from its first page. */
    public void reload() {
        videos.clear();
        loadedPages = 0;
        total = -1;
        loading = false;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            loadNextPage();
        }
    }

    private void loadNextPage() {
        if (loading || (total >= 0 && videos.size() >= total) || getActivity() == null) {
            return;
        }
        loading = true;
        ottType = VideoUIUtils.getOttType(getActivity());
        final int page = loadedPages + 1;
        new AsyncTask<Void, Void, ActorDataLoader.PageResult>() {
            protected ActorDataLoader.PageResult doInBackground(Void... params) {
                return ActorDataLoader.loadVideoList(getActivity(), type, category, filterIds, page, PAGE_SIZE, ottType);
            }

            protected void onPostExecute(ActorDataLoader.PageResult result) {
                loading = false;
                if (result.videos.isEmpty() && page > 1) {
                    total = videos.size();
                    return;
                }
                total = result.totalCount;
                loadedPages = page;
                videos.addAll(result.videos);
                adapter.notifyDataSetChanged();
                emptyView.setVisibility(videos.isEmpty() ? View.VISIBLE : View.GONE);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private final View.OnClickListener itemClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            VideoInfo video = (VideoInfo) ((VideoItemViews.VideoItemHolder) view.getTag()).tag;
            Intent intent = new Intent(getActivity(), VideoDetailActivity.class);
            intent.putExtra("mediaID", video.getId());
            intent.putExtra("name", video.getName());
            intent.putExtra("poster", video.getPosterUrl());
            intent.putExtra("src", "List");
            startActivity(intent);
        }
    };

    private class RowAdapter extends BaseAdapter {
        public int getCount() {
            return (videos.size() + 2) / 3;
        }

        public Object getItem(int position) {
            return videos.get(position * 3);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView != null ? convertView : VideoItemViews.createItemView(getActivity(), itemClickListener);
            VideoItemViews.VideoItemHolder[] holders = (VideoItemViews.VideoItemHolder[]) row.getTag();
            for (int i = 0; i < 3; i++) {
                int index = position * 3 + i;
                if (index < videos.size()) {
                    VideoInfo video = videos.get(index);
                    holders[i].tag = video;
                    VideoItemViews.bindVideoItem(false, holders[i], video);
                    ImageLoader.getInstance().displayImage(video.getPosterUrl(), holders[i].posterImage);
                    holders[i].itemView.setVisibility(View.VISIBLE);
                } else {
                    holders[i].itemView.setVisibility(View.INVISIBLE);
                }
            }
            return row;
        }
    }
}
