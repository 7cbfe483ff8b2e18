package com.fenrerex.assistant.video.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.fenrerex.assistant.video.model.VideoComment;
import com.fenrerex.assistant.video.ui.VideoCommentItemView;

import java.util.ArrayList;
import java.util.List;

/**
 * The comments of a video: a tap on a comment replies to it, a tap on its agree count votes.
 */
public class CommentAdapter extends BaseAdapter {

    public interface CommentItemListener {
        void onCommentAction(VideoCommentItemView view);
    }

    private final Context context;
    private final int backgroundRes;
    private final List<VideoComment> comments = new ArrayList<VideoComment>();
    private CommentItemListener replyListener;
    private CommentItemListener voteListener;

    public CommentAdapter(Context context) {
        this(context, 0);
    }

    public CommentAdapter(Context context, int backgroundRes) {
        this.context = context;
        this.backgroundRes = backgroundRes;
    }

    public void setReplyListener(CommentItemListener listener) {
        replyListener = listener;
    }

    public void setVoteListener(CommentItemListener listener) {
        voteListener = listener;
    }

    public void setComments(List<VideoComment> list) {
        comments.clear();
        comments.addAll(list);
        notifyDataSetChanged();
    }

    public void addComments(List<VideoComment> list) {
        comments.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return comments.size();
    }

    @Override
    public Object getItem(int position) {
        return position >= 0 && position < comments.size() ? comments.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final VideoCommentItemView view = convertView instanceof VideoCommentItemView
                ? (VideoCommentItemView) convertView : new VideoCommentItemView(context);
        if (backgroundRes != 0) {
            view.setBackgroundResource(backgroundRes);
        }
        view.bindComment(context, comments.get(position));
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (replyListener != null) {
                    replyListener.onCommentAction(view);
                }
            }
        });
        view.getVoteView().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (voteListener != null) {
                    voteListener.onCommentAction(view);
                }
            }
        });
        return view;
    }
}
