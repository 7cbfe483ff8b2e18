/*
 * Shows the app store's all-categories screen as two grids, a games section and an apps section,
 * each backed by a CategoryAdapter. onCreate sets up the title bar and the grids, then loads
 * categories twice. The first load reads a cached JSON file or a bundled asset; the second calls
 * AppStoreClient.fetchFilters, whose result redraws the grids and is written back to the cache
 * file. showCategories sends the first parsed Column to the game grid and the second to the app
 * grid. Tapping a cell opens AppCategoryListActivity for that category and reports two click
 * statistics.
 */
package com.xiaomi.mitv.phone.tvassistant.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.xiaomi.mitv.assistantcommon.login.JsonStorage;
import com.xiaomi.mitv.phone.remotecontroller.MilinkActivity;
import com.xiaomi.mitv.phone.remotecontroller.common.ui.ListDataAdapter;
import com.xiaomi.mitv.phone.tvassistant.AppCategoryListActivity;
import com.xiaomi.mitv.phone.tvassistant.R;
import com.xiaomi.mitv.phone.tvassistant.model.Column;
import com.xiaomi.mitv.phone.tvassistant.model.Column.ColumnItem;
import com.xiaomi.mitv.phone.tvassistant.statistics.AssistantStatistics;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.ExpandableGridView;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.RCTitleBarV3;
import com.xiaomi.mitv.socialtv.common.net.app.AppStoreClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应用商店-全部应用分类页面
 */
public class AppAllCategoryActivity extends MilinkActivity {

    private RCTitleBarV3 titleBar;
    private  ExpandableGridView gameGrid, appGrid;
    /**
     * Section headings: index 0 sits above the game grid and index 1 above the app grid, and
     * showCategories sets both to column names.
     */
    private TextView[] titleViews = new TextView[2];
    /**
     * Six game icons, paired by index in setupGrid with the game_category string array.
     */
    private static int[] gameIcons = new int[] {
        R.drawable.application_classification_icon_handle,
        R.drawable.application_classification_icon_shooting,
        R.drawable.application_classification_icon_racing,
        R.drawable.application_classification_icon_chess,
        R.drawable.application_classification_icon_child,
        R.drawable.application_classification_icon_leisure
    };

    /**
     * Six app icons, paired by index in setupGrid with the app_category string array.
     */
    private static int[] appIcons = new int[] {
            R.drawable.application_classification_icon_fun,
            R.drawable.application_classification_icon_tool,
            R.drawable.application_classification_icon_health,
            R.drawable.application_classification_icon_education,
            R.drawable.application_classification_icon_left,
            R.drawable.application_classification_icon_news,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.acitivty_app_all_category);
        applyDarkStatusBar();

        // The views must exist before loadCategories runs, because showCategories reads each
        // grid's adapter and the title views.
        initViews();
        loadCategories();
    }

    private void applyDarkStatusBar() {
    }

    private void initViews() {

        titleBar = (RCTitleBarV3) findViewById(R.id.titlebar);
        titleBar.setLeftImageViewResId(R.drawable.nav_back_v3);
        titleBar.setLeftTitle(getResources().getString(R.string.app_category_title));
        titleBar.setLeftTitleTextViewVisible(true);
        // The back icon acts like the system back button.
        titleBar.setLeftImageViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        titleBar.bringToFront();

        gameGrid = (ExpandableGridView) findViewById(R.id.app_category_game_gridview);
        appGrid = (ExpandableGridView) findViewById(R.id.app_category_app_gridview);
        // Both grids share one listener, which tells them apart through the adapter of the clicked
        // parent.
        gameGrid.setOnItemClickListener(itemClickListener);
        appGrid.setOnItemClickListener(itemClickListener);
        titleViews[0] = (TextView) findViewById(R.id.app_category_game_title);
        titleViews[1] = (TextView) findViewById(R.id.app_category_app_title);

        setupGrid(gameGrid, gameIcons, getResources().getStringArray(R.array.game_category));
        setupGrid(appGrid, appIcons, getResources().getStringArray(R.array.app_category));
    }

    /**
     * Gives the grid a new CategoryAdapter that showCategories fills later. titles must have at
     * least as many entries as iconIds, or titles[i] throws.
     */
    private void setupGrid(ExpandableGridView grid, int[] iconIds, String[] titles) {
        List<Map<String, Object> > dataList = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < iconIds.length; i++) {
            Map<String, Object> item = new HashMap<String, Object>();
            item.put("ICON", iconIds[i]);
            item.put("TITLE", titles[i]);
            dataList.add(item);
        }

        CategoryAdapter adapter = new CategoryAdapter(AppAllCategoryActivity.this);
        grid.setAdapter(adapter);
    }

    @Override
    protected void onAirkanReady() {
    }

    /**
     * Local data is applied first; the fetched data, applied later in its callback, replaces it.
     */
    private void loadCategories() {
        loadLocalCategories();
        fetchCategories();
    }

    private void loadLocalCategories() {
        // A file saved by an earlier successful fetch takes priority, and the bundled asset of the
        // same name is the fallback.
        JSONObject jsonObject = JsonStorage.readJsonFile(this, "app_category_filename.json");
        if(jsonObject == null) {
            Log.d("Nan", "Load App Category Info from asset");
            jsonObject = JsonStorage.readJsonAsset(this, "app_category_filename.json");
        }
        if(jsonObject != null) {
            try {
                // Both sources keep the category array under "data", the same shape that
                // fetchCategories writes.
                JSONArray array = jsonObject.getJSONArray("data");
                showCategories(array);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Log.w("Nan", "Load from local fail");
        }
    }

    private void fetchCategories() {
        final AppStoreClient client = AppStoreClient.newInstance(this, getIdentity());
        // onError does nothing, so after a failed fetch the locally loaded categories stay on
        // screen.
        client.fetchFilters(new AppStoreClient.Callback2() {
            @Override
            public void onSuccess(Bundle data) {
                Log.i("Nan", "onSuccess" + data);
                if (data != null) {
                    try {
                        // The "result" entry holds the category array as a JSON string, which is
                        // parsed here. A malformed string ends in the JSONException catch, and
                        // nothing is shown or saved.
                        String string = data.getString("result");
                        JSONArray array = new JSONArray(string);
                        showCategories(array);

                        // Only a non-empty array is cached, wrapped as an object under "data" so
                        // that loadLocalCategories can read it back on a later launch. An empty
                        // array also leaves the grids unchanged, because showCategories finds no
                        // columns.
                        if(array != null && array.length() > 0) {
                            JSONObject result = new JSONObject();
                            result.put("data", array);
                            Context context = AppAllCategoryActivity.this.getBaseContext();
                            JsonStorage.writeFile(context, "app_category_filename.json", result.toString());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(String msg) {}
        });
    }

    private void showCategories(JSONArray array) {
        try {
            // Entries that Column.parse rejects with null are dropped, so a column's index in the
            // list can differ from its index in the array.
            final int length = array.length();
            List<Column> columns = new ArrayList<Column>(2);
            for (int i = 0; i < length; i++) {
                JSONObject item = array.getJSONObject(i);
                Column column = Column.parse(item);
                if (column != null) {
                    columns.add(column);
                }
            }
            Log.i("Nan", "Size" + columns.size());
            // With zero columns both grids stay as they were. With one column only the game grid
            // is filled and the second section's visibility is left alone. With two or more
            // columns both grids are filled and any column past the second is ignored; for
            // example, three parsed columns put column 0 in games and column 1 in apps.
            if(columns.size() != 0) {
                if(columns.size() > 1) {
                    CategoryAdapter adapter = (CategoryAdapter)appGrid.getAdapter();
                    adapter.setItems(columns.get(1).items);
                    adapter.setSelectedCategory(columns.get(1).name);
                    titleViews[1].setText(columns.get(1).name);
                    findViewById(R.id.second_section).setVisibility(View.VISIBLE);
                }
                CategoryAdapter adapter = (CategoryAdapter)gameGrid.getAdapter();
                adapter.setItems(columns.get(0).items);
                adapter.setSelectedCategory(columns.get(0).name);
                titleViews[0].setText(columns.get(0).name);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected String getActivityName() {
        return getClass().getSimpleName();
    }

    /**
     * Opens the category list for the tapped cell, passing its id and name with a source value of
     * 2 and showbtn false. It then reports the cell name and the name of the section the cell
     * belongs to.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            CategoryAdapter adapter = (CategoryAdapter) parent.getAdapter();
            ColumnItem colItem = (ColumnItem) adapter.getItem(position);

            Intent intent = new Intent(AppAllCategoryActivity.this.getBaseContext(), AppCategoryListActivity.class);
            intent.putExtra("category_id", colItem.id);
            intent.putExtra("category_name", colItem.name);
            intent.putExtra("category_from", 2);
            intent.putExtra("category_showbtn", false);
            startActivity(intent);

            AssistantStatistics.getInstance(getBaseContext())
                    .reportClickExtra("App_Category_Item", colItem.name);
            AssistantStatistics.getInstance(getBaseContext())
                    .reportClickExtra("App_Category", adapter.getSelectedCategory());
        }
    };

    class CategoryAdapter extends ListDataAdapter<ColumnItem> {

        /**
         * Name of the column that filled this adapter, reported with each click as the
         * App_Category value; it stays empty until showCategories sets it.
         */
        private String selectedCategory = "";

        public void setSelectedCategory(String selectedCategory) {
            this.selectedCategory = selectedCategory;
        }

        public String getSelectedCategory() {
            return selectedCategory;
        }

        public CategoryAdapter(Context context) {
            super(context);
        }

        class CategoryViewHolder {
            ImageView icon;
            TextView name;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ColumnItem columnItem = (ColumnItem)getItem(position);
            CategoryViewHolder vh;
            // The cell layout is inflated only when no recycled view is given, and its child views
            // are cached in the tag holder for reuse.
            if (convertView == null) {
                vh = new CategoryViewHolder();
                convertView = LayoutInflater.from(getContext2())
                        .inflate(R.layout.app_all_category_item, parent, false);
                vh.icon = (ImageView) convertView.findViewById(R.id.app_all_cateogry_item_icon);
                vh.name = (TextView) convertView.findViewById(R.id.app_all_cateogry_item_name);
                convertView.setTag(vh);
            } else {
                vh = (CategoryViewHolder) convertView.getTag();
            }
            vh.name.setText(columnItem.name);
            // The icon comes from the item's banner URL through Universal Image Loader rather than
            // from the local icon arrays.
            ImageLoader.getInstance().displayImage(columnItem.banner, vh.icon);
            return convertView;
        }
    }

}
