package com.xiaomi.mitv.phone.remotecontroller.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.xiaomi.mitv.assistantcommon.R;

/**
 * Draws a button-like rounded box whose left part is filled in a progress color in proportion to
 * progress over maxValue, with the remainder in a background color, a border stroke and one or two
 * centered text lines on top. XML attributes set the colors, sizes, texts and max. Most setters
 * change a field or paint and call invalidate, so the next onDraw picks up the change. onLayout
 * keeps the drawing rectangles matched to the view size. onDraw composites the box in an offscreen
 * layer, then drawTextLines places the title and subtitle. While a finger is down, onTouchEvent
 * swaps the background paint to the focus color and restores it on up or cancel.
 */
public class ProgressTextView extends View {
    public enum ProgressType {
        FULL, LEFT, MID, RIGHT
    }

    private Paint progressPaint;
    private Paint bgPaint;
    private Paint clearPaint;

    private Paint titlePaint;
    private Paint subtitlePaint;
    private Paint whiteTextPaint;

    private Paint borderPaint;

    private ProgressType type = ProgressType.FULL;

    private int maxValue;
    private float progressWidth;

    /**
     * The resting background color. It is kept apart from bgPaint's color because a touch paints
     * with focusColor for a while, and release must return to this value.
     */
    private int bgColor;
    private int focusColor;

    private int borderWidth;

    private float radius;
    private float progress;

    private RectF bounds;
    private RectF layoutRect;

    private String title, subtitle;

    public ProgressTextView(Context context) {
        super(context);
        initAttributes(context, null, 0);
    }

    public ProgressTextView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        initAttributes(context, attrs, 0);

    }

    public ProgressTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);
    }

    /**
     * Reads the styleable attributes with fallbacks: max 10, radius 0, border width 0, title
     * black, subtitle gray, focus yellow. It then builds every Paint once, so onDraw only reuses
     * them. It runs from each constructor, before any setter can write into these paints.
     */
    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        // 加载我们配置的属性
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ProgressTextView);
        maxValue = attributes.getInt(R.styleable.ProgressTextView_max_value, 10);
        radius = attributes.getDimension(R.styleable.ProgressTextView_radius, 0);
        int progressColor = attributes.getColor(R.styleable.ProgressTextView_progress_color,
                Color.parseColor("#50bc72"));
        bgColor = attributes.getColor(R.styleable.ProgressTextView_background_color, Color.parseColor("#787878"));

        // 标题

        int titleSize = (int) attributes.getDimension(R.styleable.ProgressTextView_title_size,
                getResources().getDimension(R.dimen.text_size_30px));
        int subTitleSize = (int) attributes.getDimension(R.styleable.ProgressTextView_subtitle_size,
                getResources().getDimension(R.dimen.text_size_30px));
        int titleColor = attributes.getColor(R.styleable.ProgressTextView_title_color, Color.BLACK);
        int subTitleColor = attributes.getColor(R.styleable.ProgressTextView_subtitle_color, Color.GRAY);

        int borderColor = attributes.getColor(R.styleable.ProgressTextView_border_color,
                getResources().getColor(R.color.button_border_color_black));
        focusColor = attributes.getColor(R.styleable.ProgressTextView_focus_color, Color.YELLOW);

        borderWidth = (int) attributes.getDimension(R.styleable.ProgressTextView_border_width, 0);

        title = attributes.getString(R.styleable.ProgressTextView_progress_title);
        subtitle = attributes.getString(R.styleable.ProgressTextView_progress_subtitle);

        // Recycled once every value has been copied out, so the TypedArray must not be read after
        // this.
        attributes.recycle();

        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setStrokeWidth(borderWidth);
        borderPaint.setColor(borderColor);
        borderPaint.setStyle(Paint.Style.STROKE);

        // The view has no size yet during construction, so this starts empty. onLayout sets the
        // real size, and layout runs before the first draw.
        bounds = new RectF(0, 0, getWidth(), getHeight());

        layoutRect = new RectF(0, 0, 0f, 0f);

        // 初始化各种Paint
        bgPaint = new Paint();
        bgPaint.setColor(bgColor);
        // DST_OVER draws the background only behind pixels already in the layer. In onDraw it
        // therefore fills the cleared area right of the progress without covering the progress
        // fill.
        bgPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
        bgPaint.setAntiAlias(true);
        bgPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        progressPaint = new Paint();
        progressPaint.setColor(progressColor);
        progressPaint.setXfermode(null);
        progressPaint.setAntiAlias(true);

        // 橡皮Paint
        clearPaint = new Paint();
        // CLEAR makes pixels fully transparent whatever the paint color. This is how onDraw erases
        // the progress fill right of progressWidth.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        clearPaint.setColor(Color.parseColor("#ffffff"));
        clearPaint.setAntiAlias(true);

        whiteTextPaint = new Paint();
        whiteTextPaint.setColor(Color.WHITE);
        whiteTextPaint.setTextSize(titleSize);
        whiteTextPaint.setTextAlign(Paint.Align.CENTER);
        whiteTextPaint.setStyle(Paint.Style.FILL);

        titlePaint = new Paint();
        titlePaint.setColor(titleColor);
        titlePaint.setTextSize(titleSize);
        titlePaint.setTextAlign(Paint.Align.CENTER);
        titlePaint.setStyle(Paint.Style.FILL);

        subtitlePaint = new Paint();
        subtitlePaint.setColor(subTitleColor);
        subtitlePaint.setTextSize(subTitleSize);
        subtitlePaint.setTextAlign(Paint.Align.CENTER);
        subtitlePaint.setStyle(Paint.Style.FILL);

        progress = 0;
        progressWidth = 0;
    }

    public void setRadius(float radius) {
        this.radius = radius;
        invalidate();
    }

    public void setType(ProgressType type) {
        this.type = type;
    }

    public void setBgColor(int color) {
        bgColor = color;
        bgPaint.setColor(color);
        invalidate();
    }


    public void setProgressColor(int color) {
        progressPaint.setColor(color);
        invalidate();
    }

    /**
     * This does not invalidate, so a new max shows only at the next redraw, for example after
     * setProgress.
     */
    public void setMax(int max) {
        this.maxValue = max;
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    public void setTitleColor(int color) {
        titlePaint.setColor(color);
        invalidate();
    }

    public void setTitleSize(int size) {
        titlePaint.setTextSize(size);
        invalidate();
    }

    public void setTitle(String title) {
        this.title = title;
        invalidate();
    }

    public void setTitle(int title) {
        this.title = getResources().getString(title);
        invalidate();
    }

    public void setSubTitleColor(int color) {
        subtitlePaint.setColor(color);
        invalidate();
    }

    public void setSubTitleSize(int size) {
        subtitlePaint.setTextSize(size);
        invalidate();
    }

    public void setSubTitle(String subTitle) {
        this.subtitle = subTitle;
        invalidate();
    }

    public void setSubTitle(int subTitle) {
        this.subtitle = getResources().getString(subTitle);
        invalidate();
    }

    public String getTitle() {
        return title;
    }

    public float getRadius() {
        return radius;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The pressed look comes from recoloring the shared bgPaint. Both up and cancel restore
        // bgColor, so an aborted gesture does not leave the focus color behind.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            bgPaint.setColor(focusColor);
            invalidate();
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            bgPaint.setColor(bgColor);
            invalidate();
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Both rectangles follow the current size here. bounds is both the layer area and the box
        // area used by onDraw.
        bounds.set(0, 0, getWidth(), getHeight());
        layoutRect.set(0, 0, getWidth(), getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The width to keep filled. For example, progress 4 with max 10 on a 300 px wide view
        // gives 120 px. Float division keeps fractional progress.
        progressWidth = progress / maxValue * getWidth();
        // Save层
        canvas.saveLayer(bounds, null, Canvas.ALL_SAVE_FLAG);
        // Inside the layer the order matters. First the full rounded box in the progress color,
        // then a clear from progressWidth to the right edge, then the background drawn under what
        // remains, then the border. The layer keeps the clear from erasing whatever lies under
        // this view.
        canvas.drawRoundRect(bounds, radius, radius, progressPaint);
        canvas.drawRect(progressWidth, 0, getWidth(), getHeight(), clearPaint);
        canvas.drawRoundRect(bounds, radius, radius, bgPaint);
        canvas.drawRoundRect(bounds, radius, radius, borderPaint);
        // restore pops the saved layer and composites the finished box onto the canvas before the
        // text is drawn over it.
        canvas.restore();
        drawTexts(canvas);
        super.onDraw(canvas);
    }

    private void drawTexts(Canvas canvas) {
        drawTextLines(canvas, titlePaint, subtitlePaint);
    }

    private void drawTextLines(Canvas canvas, Paint titlePaint, Paint subtitlePaint) {
        if (title == null || title.trim().isEmpty()) {
            return;// 标题为空，就不画了
        }
        // Full line height from the font's top to bottom extents, used to center the text
        // vertically.
        float titleTextHeight = titlePaint.getFontMetrics().bottom - titlePaint.getFontMetrics().top;

        if (subtitle == null || subtitle.trim().isEmpty()) {
            // 只画一行
            float titleBaseline = getHeight() - (getHeight() - titleTextHeight) / 2 - titlePaint.getFontMetrics().bottom;
            canvas.drawText(title, getWidth() / 2, titleBaseline, titlePaint);
        } else {
            float subTitleTextHeight = subtitlePaint.getFontMetrics().bottom - subtitlePaint.getFontMetrics().top;
            // Two lines are stacked as one block, title height plus subtitle height, centered on
            // the middle with the title on top. With height 100 and both fonts at top -28 and
            // bottom 8, the subtitle baseline is 50 + 36 - 8 = 78 (box 50 to 86). The title
            // baseline is 50 + 0 - 8 = 42 (box 14 to 50).
            float subtitleBaseline = getHeight() / 2 + (subTitleTextHeight + titleTextHeight) / 2
                    - subtitlePaint.getFontMetrics().bottom;
            float titleBaseline = getHeight() / 2 + (titleTextHeight - subTitleTextHeight) / 2
                    - titlePaint.getFontMetrics().bottom;

            canvas.drawText(title, getWidth() / 2, titleBaseline, titlePaint);
            canvas.drawText(subtitle, getWidth() / 2, subtitleBaseline, subtitlePaint);
        }

    }
}
