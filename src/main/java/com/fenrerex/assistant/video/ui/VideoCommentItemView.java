package com.fenrerex.assistant.video.ui;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrerex.assistant.video.R;
import com.fenrerex.assistant.video.model.VideoComment;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * One comment: the author's portrait and name, the agree count (tap to vote), the text, the
 * comment it replies to, and its time.
 */
public class VideoCommentItemView extends LinearLayout {
    private VideoComment comment;
    private ImageView portraitView;
    private TextView nameView;
    private TextView voteView;
    private TextView contentView;
    private TextView replyView;
    private TextView timeView;

    public VideoCommentItemView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        inflate(context, R.layout.video_comment_item, this);
        portraitView = (ImageView) findViewById(R.id.comment_portrait);
        nameView = (TextView) findViewById(R.id.comment_nickname);
        voteView = (TextView) findViewById(R.id.comment_vote);
        contentView = (TextView) findViewById(R.id.comment_content);
        replyView = (TextView) findViewById(R.id.comment_reply_content);
        timeView = (TextView) findViewById(R.id.comment_time);
    }

    public VideoComment getComment() {
        return comment;
    }

    public View getVoteView() {
        return voteView;
    }

    public void bindComment(Context context, VideoComment comment) {
        this.comment = comment;
        nameView.setText(comment.ownerNickname);
        voteView.setText((comment.userAgreed ? "已赞 " : "赞 ") + comment.agreeCount);
        voteView.setActivated(comment.userAgreed);
        contentView.setText(comment.textContent);
        if (comment.replyComment != null) {
            replyView.setText(String.format(context.getString(R.string.video_comment_reply), comment.replyComment.ownerNickname)
                    + comment.replyComment.textContent);
            replyView.setVisibility(View.VISIBLE);
        } else {
            replyView.setVisibility(View.GONE);
        }
        timeView.setText(DateFormat.format("yyyy-MM-dd HH:mm", comment.createTime));
        if (comment.userPortrait != null && comment.userPortrait.length() > 0) {
            ImageLoader.getInstance().displayImage(comment.userPortrait, portraitView);
        }
    }
}
