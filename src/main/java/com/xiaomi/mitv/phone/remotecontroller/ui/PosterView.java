/*
 * Builds a poster tile in code: an image sized from dimension resources, a single-line centered
 * title below it, and a rating bar below the title, all inside this RelativeLayout. The title's
 * BELOW rule points at the image's view id, and the rating bar's rule points at the title's id, so
 * the ids and add order must stay matched. The setters forward straight to the child views, and
 * the getters expose the image size and the child views.
 */
package com.xiaomi.mitv.phone.remotecontroller.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xiaomi.mitv.assistantcommon.R;

/**
 * Poster image with a title line and a rating bar below it
 */
public class PosterView extends RelativeLayout {

    private TextView titleView;
    /**
     * Pixel sizes read from dimension resources in initViews. They are public, so outside code can
     * overwrite them, but that does not resize the image, whose LayoutParams already copied the
     * values.
     */
    public int imageWidth, imageHeight;
    private RatingBar ratingBar;

    /**
     * Get score
     * @return RatingBar View of score
     */
    public RatingBar getRatingBar() {
        return ratingBar;
    }

    /**
     * Show image width
     * @return image width
     */
    public int getImageViewWidth() {
        return imageWidth;
    }

    /**
     * Show image height
     * @return image height
     */
    public int getImageViewHeight() {
        return imageHeight;
    }

    /**
     * Display image
     */
    private ImageView imageView;
    public ImageView getImageView() {
        return imageView;
    }

    public PosterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        imageWidth = (int)getResources().getDimension(R.dimen.poster_window_imageview_width);
        imageHeight = (int)getResources().getDimension(R.dimen.poster_window_imageview_height);
        imageView = new ImageView(getContext());
        // Id 1 is the anchor for the title's BELOW rule, so changing it here means changing that
        // rule too.
        imageView.setId(1);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(imageWidth, imageHeight);
        addView(imageView, params);

        titleView = new TextView(getContext());
        titleView.setTextColor(getContext().getResources().getColor(android.R.color.black));
        titleView.setId(2);
        titleView.setSingleLine(true);
        titleView.setTextAppearance(getContext(), R.style.poster_window_media_name_textstyle);
        titleView.setGravity(Gravity.CENTER);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        // The title is exactly as wide as the image. With single line and end ellipsis, a long
        // name is cut off with an ellipsis instead of widening the tile.
        RelativeLayout.LayoutParams params_title = new RelativeLayout.LayoutParams(imageWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        params_title.topMargin = (int) getResources().getDimension(R.dimen.margin_36);
        params_title.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params_title.addRule(RelativeLayout.BELOW, 1);
        addView(titleView, params_title);

        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        // Inflated with no parent, so any layout params on the XML root are dropped. params_bar
        // below places the bar under the title, which has id 2.
        ratingBar = (RatingBar) layoutInflater.inflate(R.layout.rating_bar, null);
        LayoutParams params_bar = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params_bar.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params_bar.addRule(RelativeLayout.BELOW, 2);
        params_bar.topMargin = (int) getResources().getDimension(R.dimen.margin_24);
        addView(ratingBar, params_bar);
    }

    public void setImageResource(int resId) {
        imageView.setImageResource(resId);
    }

    public void setText(String text) {
        titleView.setText(text);
    }

    public void setText(CharSequence text) {
        titleView.setText(text);
    }

    public void setRating(float rating) {
        // Halves the score before display: 7.0 becomes 3.5 on the bar, so callers pass a value on
        // twice the bar's scale.
        ratingBar.setRating(rating/2);
    }

    public void setImageBitmap(Bitmap image) {
        imageView.setImageBitmap(image);
    }
}
