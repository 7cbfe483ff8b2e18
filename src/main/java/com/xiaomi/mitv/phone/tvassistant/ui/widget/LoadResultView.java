package com.xiaomi.mitv.phone.tvassistant.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.xiaomi.mitv.phone.remotecontroller.ui.LoadingBaseView;
import com.xiaomi.mitv.phone.tvassistant.R;

/**
 * The state of a list that is loading or has no data to show: a loading indicator, or a message
 * with a button (retry, search elsewhere...) whose click goes to the listener with the result type.
 * As in the other loading views, stopLoading() shows the indicator and startLoading() hides it.
 */
public class LoadResultView extends LoadingBaseView {

    public enum ResultType {
        FAILED, NONETWORK, NOSEARCHCONTENT, NOINTSALLDATA, NODEVICE
    }

    public interface LoadResultButtonListener {
        void onButtonClick(ResultType type);
    }

    private final ProgressBar loadingView;
    private final TextView messageView;
    private final TextView buttonView;
    private ResultType resultType;
    private LoadResultButtonListener listener;

    public LoadResultView(Context context) {
        this(context, null);
    }

    public LoadResultView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        loadingView = new ProgressBar(context);
        messageView = new TextView(context);
        buttonView = new TextView(context);
        buttonView.setGravity(Gravity.CENTER);
        content.addView(loadingView);
        content.addView(messageView);
        content.addView(buttonView);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_IN_PARENT);
        addView(content, params);
        buttonView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null && resultType != null) {
                    listener.onButtonClick(resultType);
                }
            }
        });
        hideLoading();
    }

    public void setOnButtonClickListener(LoadResultButtonListener listener) {
        this.listener = listener;
    }

    public ResultType getResultType() {
        return resultType;
    }

    public void showLoading() {
        setVisibility(VISIBLE);
        loadingView.setVisibility(VISIBLE);
        messageView.setVisibility(GONE);
        buttonView.setVisibility(GONE);
    }

    public void hideLoading() {
        loadingView.setVisibility(GONE);
    }

    public void showResult(ResultType type) {
        int message;
        int button;
        switch (type) {
            case NONETWORK:
                message = R.string.load_result_no_network;
                button = R.string.load_result_retry;
                break;
            case NOSEARCHCONTENT:
                message = R.string.load_result_no_content;
                button = 0;
                break;
            case NOINTSALLDATA:
                message = R.string.load_result_no_app;
                button = R.string.load_result_go_store;
                break;
            case NODEVICE:
                message = R.string.projection_failed_for_disconnect;
                button = R.string.load_result_connect;
                break;
            case FAILED:
            default:
                message = R.string.load_result_failed;
                button = R.string.load_result_retry;
                break;
        }
        showResult(type, getContext().getString(message), button != 0 ? getContext().getString(button) : null);
    }

    public void showResult(ResultType type, String message, String buttonText) {
        resultType = type;
        setVisibility(VISIBLE);
        hideLoading();
        messageView.setText(message);
        messageView.setVisibility(VISIBLE);
        buttonView.setText(buttonText);
        buttonView.setVisibility(buttonText != null && buttonText.length() > 0 ? VISIBLE : GONE);
    }

    @Override
    public void startLoading() {
        hideLoading();
    }

    @Override
    public void stopLoading() {
        showLoading();
    }
}
