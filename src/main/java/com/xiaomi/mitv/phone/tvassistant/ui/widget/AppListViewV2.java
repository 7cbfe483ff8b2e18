/*
 * Extends AppListView with an adapter that renders AppInfo.AppOverview items as AppListItemView
 * rows, and lets callers choose separate content backgrounds for the first, middle and last rows.
 * Each row's Integer tag records which background variant it currently shows (0 first, 1 middle, 2
 * last). When a row is reused for another position, getView reads that tag to switch the
 * background and icon top margin instead of rebuilding the view. Most setters only store
 * configuration that getView reads on the next bind. The top and bottom padding setters push
 * straight to the list view, and the bottom padding is also toggled by the load-more callback
 * installed in setupView.
 */
package com.xiaomi.mitv.phone.tvassistant.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.evlerio.phone.remotecontroller.widget.ListViewEx;
import com.xiaomi.mitv.assistantcommon.R;
import com.xiaomi.mitv.phone.remotecontroller.common.ui.ListDataAdapter;
import com.xiaomi.mitv.phone.remotecontroller.ui.AppListView;
import com.xiaomi.mitv.socialtv.common.net.app.model.AppInfo;

public class AppListViewV2 extends AppListView {
    private int contentLeftPadding = 0;
    private int contentRightPadding = 0;
    /**
     * -1 means no bottom padding has been set. That keeps the load-more callback in setupView from
     * touching the padding.
     */
    private int contentBottomPadding = -1;
    private boolean canSwipe = false;
    private boolean dividerEnabled = false;

    /**
     * An id of zero or less means no special first or last background, so those rows use
     * itemBackgroundResId.
     */
    private int firstItemBackgroundResId = -1;
    private int itemBackgroundResId = R.drawable.card_break_2;
    private int lastItemBackgroundResId = -1;
    private OnAppListItemChangeListener appListItemChangeListener;

    /**
     * Both listeners are attached only when a row is first created, so changing them later does
     * not reach rows already built.
     */
    public AppListItemView.OnAppCtrlBtnClickListener appCtrlBtnClickListener;
    public OnClickListener swipeItemClickListener;

    private class AppListAdapter extends ListDataAdapter<AppInfo.AppOverview> {

        public AppListAdapter(Context activity) {
            super(activity);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View result = null;
            AppListItemView itemView = null;
            AppInfo.AppOverview appOverview = (AppInfo.AppOverview) getItem(position);

            // For a new row, first takes precedence over last. So in a one-item list with both
            // set, the row gets the first background and the larger first icon top margin.
            if (convertView == null) {
                // create new app list node
                itemView = new AppListItemView(this.getContext2());

                if (appCtrlBtnClickListener != null) {
                    itemView.setOnAppCtrlBtnClickListener(appCtrlBtnClickListener);
                }

                if (swipeItemClickListener != null) {
                    itemView.setOnClickListener(swipeItemClickListener);
                }

                if (position == 0 && firstItemBackgroundResId > 0) {
                    itemView.setContentBackgroundResId(firstItemBackgroundResId);
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) itemView.getIconView().getLayoutParams();
                    if (lp != null) {
                        lp.topMargin = (int) getResources().getDimension(R.dimen.app_listitem_first_icon_topmargin);
                    }
                    // The recycle branch unboxes this tag, so every row built here gets one of 0,
                    // 1 or 2.
                    itemView.setTag(0);
                } else if (position == getCount() - 1 && lastItemBackgroundResId > 0) {
                    itemView.setContentBackgroundResId(lastItemBackgroundResId);
                    itemView.setTag(2);
                } else {
                    itemView.setContentBackgroundResId(itemBackgroundResId);
                    itemView.setTag(1);
                }

                // Side margins are applied only here, so padding changes reach only rows built
                // afterwards.
                itemView.setContentMargin(contentLeftPadding, contentRightPadding);

                result = itemView;
            } else {
                itemView = (AppListItemView) convertView;
                // Each case converts the variant this row last had into the one its new position
                // needs, and rewrites the tag to match.
                int type = (Integer) convertView.getTag();
                switch (type) {
                    case 0://first

                        // A former first row moving into the middle takes the middle background
                        // and the normal icon margin, undoing the first row's extra top margin.
                        if (position > 0 && position < getCount() - 1) {
                            itemView.setContentBackgroundResId(itemBackgroundResId);

                            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ((AppListItemView) convertView)
                                    .getIconView().getLayoutParams();
                            if (lp != null) {
                                lp.topMargin = (int) getResources().getDimension(R.dimen.app_listitem_icon_margin);
                            }
                            convertView.setTag(1);
                        } else if (position == getCount() - 1) {
                            if (lastItemBackgroundResId <= 0) {
                                itemView.setContentBackgroundResId(itemBackgroundResId);
                                convertView.setTag(1);
                            } else {
                                itemView.setContentBackgroundResId(lastItemBackgroundResId);
                                convertView.setTag(2);
                            }

                            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ((AppListItemView) convertView)
                                    .getIconView().getLayoutParams();

                            if (lp != null) {
                                lp.topMargin = (int) getResources().getDimension(R.dimen.app_listitem_icon_margin);
                            }
                        } else {
                            // Still at position 0: the row keeps its first styling unless the
                            // first background has since been cleared, in which case it reverts to
                            // middle.
                            if (firstItemBackgroundResId <= 0) {
                                itemView.setContentBackgroundResId(itemBackgroundResId);
                                convertView.setTag(1);

                                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ((AppListItemView) convertView)
                                        .getIconView().getLayoutParams();

                                if (lp != null) {
                                    lp.topMargin = (int) getResources().getDimension(R.dimen.app_listitem_icon_margin);
                                }
                            }
                        }

                        break;

                    case 1://middle
                        // A middle row changes only when it lands on a position with a configured
                        // first or last background; otherwise it keeps its look.
                        if (position == 0 && firstItemBackgroundResId > 0) {
                            itemView.setContentBackgroundResId(firstItemBackgroundResId);
                            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ((AppListItemView) convertView)
                                    .getIconView().getLayoutParams();
                            if (lp != null) {
                                lp.topMargin = (int) getResources().getDimension(R.dimen.app_listitem_first_icon_topmargin);
                            }
                            convertView.setTag(0);
                        } else if (position == getCount() - 1 && lastItemBackgroundResId > 0) {
                            itemView.setContentBackgroundResId(lastItemBackgroundResId);
                            convertView.setTag(2);
                        }

                        break;

                    case 2://last
                        // A former last row moving into the middle gets the middle background. Its
                        // icon margin is left as is, since last rows never change it.
                        if (position > 0 && position < getCount() - 1) {
                            itemView.setContentBackgroundResId(itemBackgroundResId);
                            convertView.setTag(1);
                        } else if (position == 0) {
                            if (firstItemBackgroundResId <= 0) {
                                itemView.setContentBackgroundResId(itemBackgroundResId);
                                convertView.setTag(1);
                            } else {
                                itemView.setContentBackgroundResId(firstItemBackgroundResId);
                                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ((AppListItemView) convertView)
                                        .getIconView().getLayoutParams();
                                if (lp != null) {
                                    lp.topMargin = (int) getResources().getDimension(R.dimen.app_listitem_first_icon_topmargin);
                                }

                                convertView.setTag(0);
                            }

                        } else {
                            // Still at the last position: the row reverts to middle only if the
                            // last background has since been cleared.
                            if (lastItemBackgroundResId <= 0) {
                                itemView.setContentBackgroundResId(itemBackgroundResId);
                                convertView.setTag(1);
                            }
                        }
                        break;
                    default:
                        break;
                }
                result = convertView;
            }

            // Dividers are managed only when enabled. The last row's divider is hidden but keeps
            // its space, since it uses INVISIBLE.
            if (dividerEnabled) {
                if (position == getCount() - 1) {
                    itemView.getDividerView().setVisibility(View.INVISIBLE);
                } else {
                    itemView.getDividerView().setVisibility(View.VISIBLE);
                }
            }

            // Binding runs after the styling, for both new and reused rows, so the data always
            // matches this position.
            itemView.bindData(appOverview);

            // With swiping on, only rows whose overview is not enabled can be swiped; otherwise
            // swiping is turned off for every row.
            if (canSwipe) {
                itemView.setCanSwipe(!appOverview.isEnabled());
            } else {
                itemView.setCanSwipe(false);
            }

            // Called on every bind, so the listener sees the row fully styled and bound for this
            // position.
            if (appListItemChangeListener != null) {
                appListItemChangeListener.onItemChange(itemView);
            }

            return result;
        }
    }

    public AppListViewV2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AppListViewV2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppListViewV2(Context context) {
        super(context);
    }

    /**
     * Installs the adapter after the base setup and turns off over-scroll. Once a bottom padding
     * of zero or more has been set, the load-more callback drops it to 0 while more can load and
     * restores it otherwise.
     */
    @Override
    public void setupView(ListViewEx view) {
        super.setupView(view);

        view.setOverScrollMode(OVER_SCROLL_NEVER);
        setAdapter(new AppListAdapter(getContext()));

        view.setOnCanLoadMoreListener(new ListViewEx.OnCanLoadMoreListener() {
            @Override
            public void onCanLoadMore(boolean load) {
                if (contentBottomPadding >= 0) {
                    if (load) {
                        getListView().setViewContentBottomPadding(0);
                    } else {
                        getListView().setViewContentBottomPadding(contentBottomPadding);
                    }
                }
            }
        });
    }

    public void setOnAppCtrlBtnClickListener(AppListItemView.OnAppCtrlBtnClickListener l) {
        appCtrlBtnClickListener = l;
    }

    public void setOnSwipeItemClickListener(OnClickListener listener) {
        swipeItemClickListener = listener;
    }

    /**
     * Each setter ignores negative values, so passing -1 leaves that side unchanged.
     */
    public void setContentPadding(int left, int top, int right, int bottom) {
        setContentRightPadding(right);
        setContentLeftPadding(left);
        setConetntTopPadding(top);
        setContentBottomPadding(bottom);
    }

    public void setContentLeftPadding(int padding) {
        if (padding >= 0) {
            contentLeftPadding = padding;
        }
    }

    public void setContentRightPadding(int padding) {
        if (padding >= 0) {
            contentRightPadding = padding;
        }
    }

    /**
     * Applied straight to the list view and not stored here, unlike the other paddings.
     */
    public void setConetntTopPadding(int padding) {
        if (padding >= 0) {
            getListView().setViewContentTopPadding(padding);
        }
    }

    public void setContentBottomPadding(int padding) {
        if (padding >= 0) {
            contentBottomPadding = padding;
            getListView().setViewContentBottomPadding(contentBottomPadding);
        }
    }

    /**
     * The first and last ids are compared with the incoming middle id, and a match is cleared to
     * -1 so that position uses the plain middle path. For example, (5, 5, 7) gives first -1,
     * middle 5 and last 7. A middle id of zero or less keeps the previous middle background.
     */
    public void setFirstLastItemBackground(int firstItemBgResId, int itemBgResId, int lastItemBgResId) {
        lastItemBackgroundResId = lastItemBgResId;
        firstItemBackgroundResId = firstItemBgResId;

        if (itemBgResId == lastItemBackgroundResId) {
            lastItemBackgroundResId = -1;
        }

        if (itemBgResId == firstItemBackgroundResId) {
            firstItemBackgroundResId = -1;
        }

        if (itemBgResId > 0) {
            itemBackgroundResId = itemBgResId;
        }
    }

    /**
     * Clears the first and last variants so every row uses one background; a non-positive id keeps
     * the current one.
     */
    public void setItemBackgroundResId(int itemResId) {
        lastItemBackgroundResId = -1;
        firstItemBackgroundResId = -1;
        if (itemResId > 0) {
            itemBackgroundResId = itemResId;
        }
    }

    public void setCanSwipe(boolean canSwipe) {
        this.canSwipe = canSwipe;
    }

    public void setDividerEnabled(boolean enable) {
        this.dividerEnabled = enable;
    }

    public void setOnAppListItemChangeListener(OnAppListItemChangeListener listener) {
        appListItemChangeListener = listener;
    }

    /**
     * Called from getView after each row is bound, with the row view itself.
     */
    public interface OnAppListItemChangeListener {
        void onItemChange(AppListItemView item);
    }
}
