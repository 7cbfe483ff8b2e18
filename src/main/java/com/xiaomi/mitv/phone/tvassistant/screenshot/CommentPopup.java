package com.xiaomi.mitv.phone.tvassistant.screenshot;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.xiaomi.mitv.phone.tvassistant.R;

/** Bottom popup to write a comment on a screenshot of the show: a text box, cancel and deliver. */
public class CommentPopup extends PopupWindow {
    private final EditText commentEdit;

    public CommentPopup(Context context) {
        super(LayoutInflater.from(context).inflate(R.layout.popup_screenshot_comment, null));
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setAnimationStyle(R.style.pop_device_list_style);
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(0));
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        commentEdit = (EditText) getContentView().findViewById(R.id.comment_popup_edit);
    }

    public void setCancelClickListener(View.OnClickListener listener) {
        getContentView().findViewById(R.id.comment_popup_cancel).setOnClickListener(listener);
    }

    public void setDeliverClickListener(View.OnClickListener listener) {
        getContentView().findViewById(R.id.comment_popup_deliver).setOnClickListener(listener);
    }

    public String getCommentText() {
        return commentEdit.getText().toString();
    }

    public void showAtBottom(View parent) {
        showAtLocation(parent, Gravity.BOTTOM, 0, 0);
    }
}
