/*
 * Row view for an app list that inflates its layout into itself and exposes the inner views
 * through getters so an adapter can fill them. The constructor calls initOptions, which builds the
 * icon image options and then calls initViews to inflate the layout and look up the child views.
 * Callers can read and replace the info group's layout params to reposition it.
 */
package com.xiaomi.mitv.phone.remotecontroller.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.xiaomi.mitv.assistantcommon.R;

public class ApplistItemView extends RelativeLayout {
    
    private TextView nameText;
    private TextView versionText;
    private TextView frequencyText;
    private ImageView iconImage;
    private RatingBar scoreStar;
    private ProgressTextView progressButton;
    /**
     * Empty or failed icon URIs fall back to the default square icon. Images are sampled by
     * integer factors and cached in memory and on disk.
     */
    private DisplayImageOptions imageOptions;
    private View infoGroup;
    private View expandGroup;
    private RelativeLayout itemLayout;
    
    private void initOptions() {
        imageOptions = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .showImageForEmptyUri(R.drawable.app_default_square_icon)
                .showImageOnFail(R.drawable.app_default_square_icon).cacheInMemory(true)
                .cacheOnDisk(true).build();
        // Views are inflated only after the options exist, so the constructor needs to call only
        // initOptions.
        initViews();
    }

    public ApplistItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initOptions();
    }
    
    private void initViews() {
        // With this view as root, inflate attaches the layout's views to this view and returns
        // this view itself, so itemLayout refers to this row.
        itemLayout = (RelativeLayout)LayoutInflater.from(getContext())
                .inflate(R.layout.app_result_listview_item, this);
        
        nameText = (TextView)itemLayout.findViewById(R.id.app_name_text);
        versionText = (TextView)itemLayout.findViewById(R.id.app_version_text);
        frequencyText = (TextView)itemLayout.findViewById(R.id.app_frequency_text);
        iconImage = (ImageView)itemLayout.findViewById(R.id.app_icon_image);
        scoreStar = (RatingBar)itemLayout.findViewById(R.id.app_score_star);
        progressButton = (ProgressTextView)itemLayout.findViewById(R.id.app_control_button);
        infoGroup = itemLayout.findViewById(R.id.app_item_common_group);
        // Since itemLayout is this view, the background applies to the whole row.
        itemLayout.setBackgroundResource(R.color.page_background);
    }
    
    public TextView getNameText() {
        return nameText;
    }
    
    public TextView getVersionText() {
        return versionText;
    }

    public ImageView getIcomImage() {
        return iconImage;
    }
    
    public RatingBar getScoreView() {
        return scoreStar;
    }
    
    public TextView getFrequencyView() {
        return frequencyText;
    }
    
    public ProgressTextView getProgressView() {
        return progressButton;
    }
    
    public RelativeLayout.LayoutParams getInfoViewParams() {
        // getLayoutParams returns the group's own params object. The cast needs the group to sit
        // in a RelativeLayout.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)infoGroup.getLayoutParams();
        
        return params;
    }
    
    public void setInfoViewParams(RelativeLayout.LayoutParams params) {
        // Null is ignored, which keeps the current params.
        if (params != null) {
            infoGroup.setLayoutParams(params);
        }
    }
    
    public ProgressTextView getExpandLeftButton() {
        // Each expand getter looks up its button inside expandGroup and returns null while that
        // group is null.
        if (expandGroup != null) {
            return (ProgressTextView) expandGroup.findViewById(R.id.app_item_expand_left_button);
        } else {
            return null;
        }
    }
    
    public ProgressTextView getExpandRightButton() {
        if (expandGroup != null) {
            return (ProgressTextView) expandGroup.findViewById(R.id.app_item_expand_right_button);
        } else {
            return null;
        }
    }
    
    public ProgressTextView getExpandMidButton() {
        if (expandGroup != null) {
            return (ProgressTextView) expandGroup.findViewById(R.id.app_item_expand_mid_button);
        } else {
            return null;
        }
    }
}
