/*
 * Static lookup tables for the two category screens; each row holds a display label, the category
 * id passed to the list pages, and a type string. TVMoreCategoryActivity picks one table by
 * category name and builds one filter button per row from column 0. It also builds one pager page
 * per row, passing columns 1 and 2 as fragment arguments. Row order is therefore both the button
 * order and the page order, and the row index links a button to its page.
 */
package com.xiaomi.mitv.phone.tvassistant.thirdparty.tvmore;

public class TVMoreCategories {
    /**
     * Movie rows; every row uses type "3". The first id, "movie_hot", is the same id
     * TVMoreActivity requests for its movie group, so that group's list is also the first page
     * here.
     */
    public static final String[][] MOVIE_CATEGORIES = new String[][] {
        new String[] {
            "院线大片", 
            "movie_hot", "3"
        }, 
        new String[] {
            "亿元票房", 
            "movie_yiyuan", "3"
        }, 
        new String[] {
            "七日更新", 
            "movie_7days", "3"
        }, 
        new String[] {
            "专题集锦", 
            "movie_zhuanti", "3"
        }, 
        new String[] {
            "影人专区", 
            "movie_star", "3"
        }, 
        new String[] {
            "二战风云", 
            "movie_erzhan", "3"
        }, 
        new String[] {
            "冷门佳片", 
            "movie_lengmen", "3"
        }, 
        new String[] {
            "每周推荐", 
            "movie_linghuo", "3"
        }, 
        new String[] {
            "奥斯卡", 
            "movie_aosika", "3"
        }, 
        new String[] {
            "粤语佳片", 
            "movie_yueyu", "3"
        }, 
        new String[] {
            "蓝光赏析", 
            "bd_movie", "3"
        }, 
        new String[] {
            "好莱坞", 
            "movie_hollywood", "3"
        }, 
        new String[] {
            "华语精选", 
            "movie_huayu", "3"
        }, 
        new String[] {
            "日韩亚太", 
            "movie_yazhou", "3"
        }, 
        new String[] {
            "电影聚焦", 
            "movie_jujiaodian", "3"
        }, 
        new String[] {
            "特色影院", 
            "movie_teseyingyuan", "3"
        }, 
        new String[] {
            "系列电影", 
            "movie_xilie", "3"
        }
    };
    /**
     * TV rows mix types "1" and "3" row by row, and each value is passed unchanged as the page's
     * categoryType. The first id matches the one TVMoreActivity requests for its TV group, so that
     * group's list appears again as the first row of this table.
     */
    public static final String[][] TV_CATEGORIES = new String[][] {
        new String[] {
            "特色美剧", 
            "1_tv_area_oumei", "1"
        }, 
        new String[] {
            "华语热播", 
            "tv_genbo", "1"
        }, 
        new String[] {
            "海外同步", 
            "tv_guowai_lianzai", "1"
        }, 
        new String[] {
            "电视剧专题", 
            "tv_zhuanti", "1"
        }, 
        new String[] {
            "常青剧", 
            "dianshiju_tuijain", "1"
        }, 
        new String[] {
            "抗战风云", 
            "tv_kangzhanfengyun", "3"
        }, 
        new String[] {
            "剧星专区", 
            "tv_meizhouyixing", "1"
        }, 
        new String[] {
            "电视原声", 
            "tv_yuansheng", "3"
        }, 
        new String[] {
            "香港TVB", 
            "1_tv_area_xianggang", "1"
        }, 
        new String[] {
            "韩剧热流", 
            "1_tv_area_hanguo", "1"
        }, 
        new String[] {
            "仙侠玄幻", 
            "tv_xianxiaxuanhuan", "3"
        }, 
        new String[] {
            "大陆剧场", 
            "1_tv_area_neidi", "1"
        }, 
        new String[] {
            "经典重温", 
            "tv_jingdianchongwen", "3"
        }, 
        new String[] {
            "10亿俱乐部", 
            "tv_julebu", "3"
        }, 
        new String[] {
            "台湾剧集", 
            "1_tv_area_taiwan", "1"
        }, 
        new String[] {
            "日剧集锦", 
            "1_tv_area_riben", "1"
        }, 
        new String[] {
            "英伦佳剧", 
            "1_tv_area_yingguo", "1"
        }, 
        new String[] {
            "其他地区", 
            "1_tv_area_qita", "1"
        }, 
        new String[] {
            "粤语专区", 
            "tv_yueyu", "1"
        }
    };
}
