package com.fenrerex.assistant.tools.ui;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrerex.assistant.tools.R;
import com.fenrerex.assistant.tools.item.ClickableItem;
import com.fenrerex.assistant.tools.item.TitledItem;

import java.util.List;

/**
 * 工具格子：每行若干个工具（图标、名称，选中的显示“新”红点）。点击先交给监听者，
 * 监听者没有处理（返回 false）时执行工具自己的点击动作。
 */
public class ToolGridView extends LinearLayout {

    public interface OnItemClickListener {
        boolean onItemClick(int id, View view, ClickableItem item);
    }

    private final int columns;
    private OnItemClickListener listener;

    public ToolGridView(Context context, int columns) {
        super(context);
        this.columns = columns;
        setOrientation(VERTICAL);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setItems(List<TitledItem> items) {
        removeAllViews();
        LinearLayout row = null;
        for (int i = 0; i < items.size(); i++) {
            if (i % columns == 0) {
                row = new LinearLayout(getContext());
                row.setOrientation(HORIZONTAL);
                addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            row.addView(createItemView(items.get(i)), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        while (row != null && row.getChildCount() < columns) {
            row.addView(new View(getContext()), new LayoutParams(0, 1, 1));
        }
    }

    private View createItemView(final TitledItem item) {
        final View view = View.inflate(getContext(), R.layout.tool_grid_item, null);
        ((ImageView) view.findViewById(R.id.tool_icon)).setImageResource(item.iconRes);
        ((TextView) view.findViewById(R.id.tool_title)).setText(item.getTitle());
        view.findViewById(R.id.tool_new_point).setVisibility(item.isChecked() ? View.VISIBLE : View.GONE);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean handled = listener != null && listener.onItemClick(item.getId(), view, item);
                if (!handled && item.getListener() != null) {
                    item.getListener().onClick(view);
                }
            }
        });
        return view;
    }
}
