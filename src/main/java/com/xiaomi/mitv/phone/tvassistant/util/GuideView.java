package com.xiaomi.mitv.phone.tvassistant.util;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.mitv.phone.tvassistant.R;

/**
 * 首次启动的引导页：在页面的 ViewStub 处展开，逐页显示引导图（可带一行文字），
 * 最后一页的按钮关闭引导并通知监听者。
 */
public class GuideView {

    public interface GuideListener {
        void onGuideFinished();
    }

    private final View root;
    private final GuideListener listener;

    public GuideView(Activity activity, int stubId, final int buttonRes, GuideListener listener,
                     final int[] guides, final String[] texts) {
        this.listener = listener;
        View stub = activity.findViewById(stubId);
        root = stub instanceof ViewStub ? ((ViewStub) stub).inflate() : stub;
        root.setVisibility(View.VISIBLE);
        ViewPager pager = (ViewPager) root.findViewById(R.id.guide_pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return guides.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = View.inflate(container.getContext(), R.layout.guide_page, null);
                ((ImageView) page.findViewById(R.id.guide_image)).setImageResource(guides[position]);
                TextView text = (TextView) page.findViewById(R.id.guide_text);
                String line = texts != null && position < texts.length ? texts[position] : null;
                text.setVisibility(line == null ? View.GONE : View.VISIBLE);
                text.setText(line);
                ImageView button = (ImageView) page.findViewById(R.id.guide_button);
                if (position == guides.length - 1) {
                    button.setImageResource(buttonRes);
                    button.setVisibility(View.VISIBLE);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });
                } else {
                    button.setVisibility(View.GONE);
                }
                container.addView(page, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
    }

    private void finish() {
        root.setVisibility(View.GONE);
        if (listener != null) {
            listener.onGuideFinished();
        }
    }
}
