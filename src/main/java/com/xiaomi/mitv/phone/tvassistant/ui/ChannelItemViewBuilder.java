/*
 * Builds or reuses a channel item layout that holds a title, a button and a vertical list of rows.
 * It applies any margins set beforehand, wires the button listener and fills the list from an
 * adapter. The margin setters must be called before buildView for their values to take effect, and
 * a margin left at -1 keeps the layout's own value. The returned view carries a ViewHolder as its
 * tag, so callers can reach the title, list and button later.
 */
package com.xiaomi.mitv.phone.tvassistant.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xiaomi.mitv.phone.tvassistant.R;

public class ChannelItemViewBuilder {
    protected Context context;

    /**
     * A negative value means the layout margin is kept; buildView overrides a margin only when its
     * field is zero or more.
     */
    private int underlineMargin = -1;
    private int buttonTopMargin = -1;
    private int listSideMargin = -1;
    private int listBottomMargin = -1;

    public ChannelItemViewBuilder(Context context) {
        this.context = context;
    }

    public void setUnderlineMargin(int sideMargin) {
        underlineMargin = sideMargin;
    }

    public void setButtonTopMargin(int topMargin) {
        buttonTopMargin = topMargin;
    }

    public void setListSideMargin(int sideMargin) {
        listSideMargin = sideMargin;
    }

    public void setListBottomMargin(int bottomMargin) {

        listBottomMargin = bottomMargin;
    }

    /**
     * A non-null container is used as the item view itself, not as a parent, so it must already
     * contain the title, button and list ids; with null, the layout is inflated without a parent.
     */
    public View buildView(ViewGroup container, View.OnClickListener btnClickListener, BaseAdapter listAdapter) {
        View view = container;
        ViewHolder holder = new ViewHolder();
        if (container == null) {
            view = View.inflate(context, R.layout.video_home_page_channel_item, null);
        }

        if (underlineMargin >= 0) {
            View lineView = view.findViewById(R.id.underline_view);
            // The cast requires the view's layout params to be MarginLayoutParams, otherwise it
            // throws ClassCastException.
            ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) lineView.getLayoutParams();
            margins.setMargins(margins.leftMargin, margins.topMargin, margins.rightMargin, underlineMargin);
            lineView.setLayoutParams(margins);
        }
        if (buttonTopMargin >= 0) {
            View btnView = view.findViewById(R.id.button);
            ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) btnView.getLayoutParams();
            margins.setMargins(margins.leftMargin, buttonTopMargin, margins.rightMargin, margins.bottomMargin);
            btnView.setLayoutParams(margins);
        }
        if (listSideMargin >= 0) {
            View listView = view.findViewById(R.id.milist_view);
            ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) listView.getLayoutParams();
            // One value sets both sides; for example, 16 gives 16 on the left and 16 on the right,
            // while top and bottom stay as they were.
            margins.setMargins(listSideMargin, margins.topMargin, listSideMargin, margins.bottomMargin);
            listView.setLayoutParams(margins);
        }
        // This runs after the side step on the same view, so both can apply: it reads back the
        // side margins just set and replaces only the bottom.
        if (listBottomMargin >= 0) {
            View listView = view.findViewById(R.id.milist_view);
            ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) listView.getLayoutParams();
            margins.setMargins(margins.leftMargin, margins.topMargin, margins.rightMargin, listBottomMargin);
            listView.setLayoutParams(margins);
        }
        holder.title = (TextView)view.findViewById(R.id.title_textview);
        holder.list = (LinearLayout)view.findViewById(R.id.milist_view);
        holder.button = (Button)view.findViewById(R.id.button);
        holder.button.setOnClickListener(btnClickListener);

        if (listAdapter != null) {
            // Old rows are cleared first so a reused view does not gain duplicate rows, and each
            // row is created fresh with a null convertView; with a null adapter the existing rows
            // stay.
            holder.list.removeAllViews();
            int count = listAdapter.getCount();
            for (int i = 0; i < count; ++i) {
                View itemView = listAdapter.getView(i, null, holder.list);
                holder.list.addView(itemView, i);
            }
        }

        // Each call replaces any earlier tag with a new holder.
        view.setTag(holder);
        return view;
    }

    public class ViewHolder {
        TextView title;
        LinearLayout list;
        Button button;
    }
}
