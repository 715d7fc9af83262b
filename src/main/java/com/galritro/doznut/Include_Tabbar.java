/*
 * Builds a bottom tab bar and a pop-up option menu from a JSON config. The container views come
 * from ActMain statics. view() reads the "common" sizes and the "items" array, converts dp to
 * pixels and sizes the containers. It then starts one image download per tab and per option entry.
 * Each download calls addImage with an index: indices below the tab count build a tab, and higher
 * ones build an option-menu row. tabTagList records each item's type and index so saveBadgecnt can
 * find the badge later. view() must run before any callback, because it sets tabItems, handler and
 * the container views.
 */
package com.galritro.doznut;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Shader;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.belvatix.doznut.R;
import com.makeramen.roundedimageview.RoundedImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Include_Tabbar implements DoznutInterface {

    private Context mContext;
    private JSONObject jsonObject = null;
    /**
     * Maps an item's "type" string to its combined index. A tab uses its position in items; an
     * option row uses the tab count plus its position in option_menu. A repeated type keeps the
     * last index written.
     */
    JSONObject tabTagList = null;
    private ClsSetting setting = null;
    private ClsDn dn = null;
    private ClsLang lang = null;
    private View include_scroll = null;
    private CardView tabbar_option_menu = null;
    private FrameLayout option_menu_click_another_space = null;

    private LinearLayout tabbar_linear = null;
    private LinearLayout tabbar_option_linear = null;
    private RoundedImageView tabbar_action = null;
    private LinearLayout clickItem = null;
    private Handler handler = null;
    private TextView badge_cnt = null;
    /**
     * Static counter that hands each tab icon a tag of 0, 1, 2… in the order addImage builds tabs.
     * It is reset in view(), and the tab click listener uses the tag to index tabItems.
     */
    private static int rivId = 0;
    private int tabHeight = 0;
    private int tabOptionMenuHeight = 0;
    private int tabOptionMenuWidth = 0;
    /**
     * Last count passed to saveBadgecnt. Static so that badge-enabled tabs built later by addImage
     * start with that count.
     */
    private static int badgecnt = 0;
    /**
     * Points at the most recently constructed instance.
     */
    public static Include_Tabbar include_Tabbar;
    private JSONArray optionTabItems = null;
    private JSONObject tabCommonData = null;
    private JSONArray tabItems = null;

    /**
     * Only stores references and helpers. No views are touched until view() runs.
     */
    Include_Tabbar(Context context, JSONObject tabJson) {
        mContext = context;
        jsonObject = tabJson;
        setting = new ClsSetting(mContext);
        dn = new ClsDn(mContext);
        lang = new ClsLang(mContext);
        include_scroll = ActMain.include_scroll;
        tabbar_option_menu = ActMain.tabbar_option_menu;
        include_Tabbar = this;
        option_menu_click_another_space = ActMain.option_menu_click_another_space;
        tabTagList = new JSONObject();
    }


    public void view() {
        /* -- 變數初始 start -- */
        rivId = 0;
        handler = new Handler();
        tabbar_linear = include_scroll.findViewById(R.id.scroll_addView);
        tabbar_option_linear = tabbar_option_menu.findViewById(R.id.tabbar_option_menu_linear);
        /* -- 變數初始 end -- */

        try {
            /* -- tabbar設定檔讀取 start -- */
            tabCommonData = jsonObject.getJSONObject("common");
            tabHeight = tabCommonData.getInt("height");
            tabOptionMenuHeight = tabCommonData.getInt("option_menu_height");
            tabOptionMenuWidth = tabCommonData.getInt("option_menu_width");
            DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
            // Converts dp to pixels by densityDpi/160. For example, a height of 56 on a 480 dpi
            // screen gives round(56 × 3) = 168 px.
            tabHeight = Math.round(tabHeight * (metrics.densityDpi / 160f));
            tabOptionMenuHeight = Math.round(tabOptionMenuHeight * (metrics.densityDpi / 160f));
            tabOptionMenuWidth = Math.round(tabOptionMenuWidth * (metrics.densityDpi / 160f));
            tabItems = jsonObject.getJSONArray("items");
            // The option menu entries are read from the option_menu array of the last element of
            // items. That last element is still built as a tab of its own.
            optionTabItems = tabItems.getJSONObject(tabItems.length() - 1).getJSONArray("option_menu");
            /* -- tabbar設定檔讀取 end -- */

            /* -- tabbar外框設定 start -- */
            ViewGroup.LayoutParams scrollViewParams = include_scroll.getLayoutParams();
            scrollViewParams.height = tabHeight;
            include_scroll.setLayoutParams(scrollViewParams);
            ViewGroup.LayoutParams optionScrollViewParams = tabbar_option_menu.getLayoutParams();
            // The menu's height is one row height times the row count. For example, 48 dp rows on
            // a 160 dpi screen with 3 entries give 144 px.
            optionScrollViewParams.height = tabOptionMenuHeight * optionTabItems.length();
            tabbar_option_menu.setLayoutParams(optionScrollViewParams);
            /* -- tabbar外框設定 end -- */

            /* -- tabbar icon設定 start -- */
            for (int i = 0; i < tabItems.length(); i++) {
                try {
                    // A bad tab entry is logged and skipped, so the remaining downloads still
                    // start.
                    new ClsDn.NetworkImageBitmapReturn(this, "add", i).execute(dn.getApiUrl() + tabItems.getJSONObject(i).getString("photo"));
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
            for (int i = 0; i < optionTabItems.length(); i++) {
                try {
                    // Option entries are indexed after the tabs. With 4 tabs, the option rows
                    // arrive in addImage as indices 4, 5 and so on.
                    new ClsDn.NetworkImageBitmapReturn(this, "add", tabItems.length() + i).execute(dn.getApiUrl() + optionTabItems.getJSONObject(i).getString("photo"));
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
            /* -- tabbar icon設定 end -- */
            include_scroll.setVisibility(View.VISIBLE);
        } catch (JSONException ex) {
            // A missing common key, items array or option_menu array lands here. The containers
            // are then left unsized, no icons are requested, and include_scroll is not made
            // visible.
            dn.dnLog("e", ex.getMessage());
        }
    }


    @Override
    public void addImage(int index, Bitmap bitmap) {
        // Defaults used when the config lacks keys. The reads stop at the first missing key. So if
        // is_badge is absent, the alpha, icon size and background colour keep these defaults.
        Boolean isRounded = false;
        Boolean isDisable = false;
        Boolean isBadge = false;
        double tabDisableAlpha = 1.0;
        int tabIconWidth = 30;
        int tabIconHeight = 30;
        String BackgroundColor = "ffffff";
        try {
            JSONObject item = index < tabItems.length() ? tabItems.getJSONObject(index) : optionTabItems.getJSONObject(index - tabItems.length());
            isRounded = item.getBoolean("is_icon_round");
            isDisable = item.getBoolean("is_disable");
            isBadge = item.getBoolean("is_badge");
            // The value is a percentage read as a whole number, so 40 becomes an alpha of 0.4.
            tabDisableAlpha = tabCommonData.getLong("disable_tab_icon_alpha") * 0.01;
            tabIconWidth = item.getInt("icon_width");
            tabIconHeight = item.getInt("icon_height");
            BackgroundColor = item.getString("background_color");
        } catch (JSONException ex) {
            dn.dnLog("e", ex.getMessage());
        }
        LayoutInflater tabInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LayoutInflater optionInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated without a parent, so the layout parameters are set explicitly below. Both
        // layouts are inflated on every call, though only one is added.
        LinearLayout layout = (LinearLayout) tabInflater.inflate(R.layout.item_tabbar, null);
        LinearLayout option_layout = (LinearLayout) optionInflater.inflate(R.layout.item_tabbar_option_menu, null);

        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        tabIconHeight = Math.round(tabIconHeight * (metrics.densityDpi / 160f));
        tabIconWidth = Math.round(tabIconWidth * (metrics.densityDpi / 160f));
        String type = "";
        if (index < tabItems.length()) {
            try {
                type = tabItems.getJSONObject(index).getString("type");
                // Records the tab's type so saveBadgecnt can later find this tab by name.
                tabTagList.put(type, index);
            } catch (JSONException ex) {
                dn.dnLog("e", ex.getMessage());
            }
            tabbar_action = layout.findViewById(R.id.tab_round_icon);
            // Weight 1 on every tab splits the bar's width equally among the tabs.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, tabHeight);
            layoutParams.weight = 1;
            layout.setLayoutParams(layoutParams);
            // Color.parseColor expects a hex string after "#", such as "ffffff". A malformed value
            // throws IllegalArgumentException, which nothing here catches.
            layout.setBackgroundColor(Color.parseColor("#" + BackgroundColor));

            ViewGroup.LayoutParams iconParam = tabbar_action.getLayoutParams();
            iconParam.height = tabIconHeight;
            iconParam.width = tabIconWidth;
            tabbar_action.setLayoutParams(iconParam);
            tabbar_action.mutateBackground(false);
            tabbar_action.setImageBitmap(bitmap);
        } else if (index >= tabItems.length()) {
            String option_text = "";
            try {
                option_text = lang.getLang(optionTabItems.getJSONObject(index - tabItems.length()).getString("option_text"));
                type = optionTabItems.getJSONObject(index - tabItems.length()).getString("type");
                tabTagList.put(type, index);
            } catch (JSONException ex) {
                dn.dnLog("e", ex.getMessage());
            }
            ImageView option_image = option_layout.findViewById(R.id.option_image);
            TextView option_text_title = option_layout.findViewById(R.id.option_text);
            clickItem = option_layout.findViewById(R.id.tabbar_option_menu_item);

            // Row width comes from option_menu_width. The height uses the same product as the
            // whole menu in view().
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(tabOptionMenuWidth, tabOptionMenuHeight * optionTabItems.length());
            layoutParams.weight = 1;
            option_layout.setLayoutParams(layoutParams);
            option_layout.setBackgroundColor(Color.parseColor("#" + BackgroundColor));

            ViewGroup.LayoutParams iconParam = option_image.getLayoutParams();
            iconParam.height = tabIconHeight;
            iconParam.width = tabIconWidth;
            option_image.setLayoutParams(iconParam);
            option_image.setImageBitmap(bitmap);

            ViewGroup.LayoutParams option_text_itemParams = option_text_title.getLayoutParams();
            option_text_itemParams.height = tabIconHeight;
            option_text_title.setLayoutParams(option_text_itemParams);
            option_text_title.setText(option_text);
        }

        // A "my" item is dimmed and disabled when login is not in use. This acts on tabbar_action,
        // which holds the most recently built tab icon.
        if ("my".contentEquals(type) && !setting.isUseLogin()) {
            tabbar_action.setAlpha((float) tabDisableAlpha);
            tabbar_action.setEnabled(false);
        }

        // The badge is looked up in the tab layout. It is hidden when the stored count is zero and
        // otherwise shows the count through checkBadgecnt.
        if (isBadge) {
            RelativeLayout badge_view = layout.findViewById(R.id.badge_view);
            badge_cnt = layout.findViewById(R.id.badge_cnt);
            if (badgecnt == 0) {
                badge_view.setVisibility(View.GONE);
            } else {
                badge_view.setVisibility(View.VISIBLE);
                badge_cnt.setText(checkBadgecnt(badgecnt));
            }
        }
        if (index < tabItems.length()) {
            tabbar_action.setOval(isRounded);
            if (isDisable) {
                tabbar_action.setEnabled(false);
                tabbar_action.setAlpha((float) tabDisableAlpha);
            }
        }

        if (index < tabItems.length()) {
            // The tag set here is read back in the click listener as the index into tabItems.
            tabbar_action.setTag(rivId++);
            tabbar_action.setTileModeX(Shader.TileMode.REPEAT);
            tabbar_action.setTileModeY(Shader.TileMode.REPEAT);
            // Every tab except the "optionMenu" type navigates the main WebView. The "optionMenu"
            // tab toggles the pop-up menu instead.
            if (!"optionMenu".contentEquals(type)) {
                tabbar_action.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // An open menu is closed first, so navigating from a tab never leaves
                            // it showing.
                            if (checkOptionMenuVisible()) {
                                turnOffOptionMenu();
                            }
                            String url = tabItems.getJSONObject((int) v.getTag()).getString("url");
                            // URLs containing openAppAction are treated as String.format
                            // templates. The login status is substituted into their format
                            // specifier before loading.
                            if (url.contains("openAppAction")) {
                                ActMain.mainWb.loadUrl(String.format(url, setting.getLoginStatus()));
                            } else {
                                ActMain.mainWb.loadUrl(url);
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            } else {
                tabbar_action.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opening the menu also shows the full-screen catcher view. A new listener
                        // is set on it each time, so a tap outside the menu closes it.
                        if (!checkOptionMenuVisible()) {
                            turnOnOptionMenu();
                            option_menu_click_another_space.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    turnOffOptionMenu();
                                }
                            });
                        } else {
                            turnOffOptionMenu();
                        }
                    }
                });
            }
            tabbar_linear.addView(layout);
        } else if (index >= tabItems.length()) {
            // clickItem was set a few lines earlier to this row's clickable item, so the listener
            // attaches to the row being added.
            optionClickSetting(type);
            tabbar_option_linear.addView(option_layout);
        }
    }

    /**
     * Any visibility other than GONE, including INVISIBLE, counts as open.
     */
    private Boolean checkOptionMenuVisible() {
        return tabbar_option_menu.getVisibility() != View.GONE;
    }

    /**
     * The menu and the outside-tap catcher are shown together and hidden together in
     * turnOffOptionMenu, so they always change as a pair.
     */
    private void turnOnOptionMenu() {
        tabbar_option_menu.setVisibility(View.VISIBLE);
        option_menu_click_another_space.setVisibility(View.VISIBLE);
    }

    private void turnOffOptionMenu() {
        tabbar_option_menu.setVisibility(View.GONE);
        option_menu_click_another_space.setVisibility(View.GONE);
    }

    /**
     * Only the two listed types get a click action. Any other type leaves the row without a
     * listener.
     */
    private void optionClickSetting(String type) {
        switch (type) {
            case "optionMenuAppSetting":
                clickItem.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        turnOffOptionMenu();
                        Intent intent;
                        // Android 8.0 (API 26) and later open ActSettingOreo. Older versions open
                        // ActSetting.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            intent = new Intent(ActMain.mainAct, ActSettingOreo.class);
                        } else {
                            intent = new Intent(ActMain.mainAct, ActSetting.class);
                        }
                        ActMain.mainAct.startActivity(intent);
                    }
                });
                break;
            case "optionMenuAppFinish":
                clickItem.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Finishing the main activity ends the screen that owns the tab bar.
                        ActMain.mainAct.finish();
                    }
                });
                break;
        }
    }

    @Override
    public void changeImage(int index, Bitmap bitmap) {
        // The index is a child position in the tab container. A position with no child returns
        // null, and the findViewById call then throws.
        LinearLayout layout = (LinearLayout) tabbar_linear.getChildAt(index);
        RoundedImageView tabIcon = layout.findViewById(R.id.tab_round_icon);
        tabIcon.setImageBitmap(bitmap);
        tabbar_linear.invalidate();
    }

    public void saveBadgecnt(String tabName, int cnt) {
        // The count is stored before the lookup, so it is kept even if the tab name is unknown. It
        // is then shown by tabs built afterwards.
        badgecnt = cnt;
        try {
            // A name not yet recorded by addImage throws JSONException, which is logged below.
            int index = tabTagList.getInt(tabName);
            LinearLayout layout = (LinearLayout) tabbar_linear.getChildAt(index);
            RelativeLayout badgeview = layout.findViewById(R.id.badge_view);
            TextView badge_cnt = layout.findViewById(R.id.badge_cnt);
            // The view update is posted to the handler created in view(), which runs it on that
            // handler's thread even when the caller is elsewhere.
            handler.post(new Runnable() {
                public void run() {
                    if (badge_cnt != null) {
                        if (cnt == 0) {
                            badgeview.setVisibility(View.GONE);
                        } else {
                            badgeview.setVisibility(View.VISIBLE);
                            badge_cnt.setText(checkBadgecnt(cnt));
                        }
                    }
                }
            });
        } catch (JSONException ex) {
            dn.dnLog("e", ex.getMessage());
        }
    }

    /**
     * Caps the badge text at two digits. 99 shows "99" and 100 shows "99+".
     */
    private String checkBadgecnt(int cnt) {
        if (cnt > 99) return "99+";
        return cnt + "";
    }
}
