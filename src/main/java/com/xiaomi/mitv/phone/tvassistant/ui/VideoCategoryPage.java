/*
 * A video category page built on CategoryPageBase: both constructors keep the context and run the
 * same setup, which sets a light background and the VIDEO category. Loading is gated by two flags,
 * one for main-page data and one for home-page data, and poster masking is switched off.
 */
package com.xiaomi.mitv.phone.tvassistant.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.xiaomi.mitv.phone.tvassistant.R;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.CategoryPageBase;

import java.util.ArrayList;
import java.util.List;

public class VideoCategoryPage extends CategoryPageBase {
    private Context context;
    private final String mainPageFile = "mainPage.json";
    private List<Object> mainItems = new ArrayList();
    /**
     * Main-page flag; starts false, and loadData checks it together with homeLoaded.
     */
    private boolean mainLoaded = false;
    private final String homePageFile = "home.json";
    private List<Object> homeItems = new ArrayList();
    private boolean homeLoaded = false;

    public VideoCategoryPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Runs after super so the base view exists before its background and category are set.
        initViews();
    }

    public VideoCategoryPage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initViews();
    }

    private void initViews() {
        setBackgroundResource(R.color.light_bg_v3);
        setCategory(CategoryType.VIDEO);
    }

    // Loads only once both the main page and the home page data are available.
    @Override
    public void loadData() {
        // Until both flags are true, the call does nothing.
        if(mainLoaded && homeLoaded) {
            super.loadData();
        }
    }

    @Override
    protected boolean isPosterMaskEnabled() {
        // False opts this page out of poster masking.
        return false;
    }
}
