package com.xiaomi.mitv.phone.tvassistant.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.evlerio.phone.remotecontroller.widget.PagerViewV2;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页的分页视图：PagerViewV2 加上标签栏尺寸、任意类型的标签列表和带动画的翻页。
 */
public class PagerViewV3 extends PagerViewV2 {

    public PagerViewV3(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PagerViewV3(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setTabs(List<? extends View> tabs) {
        setTabs(new ArrayList<View>(tabs));
    }

    public void setTabLayoutSize(int w, int h) {
        getPagerTitle().setTabLayoutSize(w, h);
    }

    public void scrollToPage(int page, boolean animation) {
        selectPage(page, animation);
    }
}
