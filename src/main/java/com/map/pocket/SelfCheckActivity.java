/*
 * Shows a checklist of device settings to fix before starting, and keeps each row's status
 * current. onCreate builds the whole page once through buildUi. Each addCheckItem call adds a
 * row's views and records a SettingItem in items. refreshStatuses then walks items, asks
 * getItemState for a 0/1/2 code per action id, and repaints the dot, the status button and the
 * summary line. Tapping a status button passes that row's action id to openSettingsFor, and
 * onResume and the permission callback re-run refreshStatuses so that changes show on return.
 */
package com.map.pocket;

import app.geo.NetworkUtils;

import app.logging.Logger;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import res.DrawableRes;
import res.IdRes;
import res.LayoutRes;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class SelfCheckActivity extends AppCompatActivity {

    /**
     * Root vertical container from the layout. Every card, row, legend and note built in code is
     * appended to it in call order, so the order of calls in buildUi and buildChecklist is the
     * on-screen order.
     */
    private LinearLayout checklistContainer;
    /**
     * Created in buildChecklist and left without text until refreshStatuses fills it;
     * refreshStatuses checks it for null before writing.
     */
    private TextView summaryView;
    /**
     * One entry per checklist row, filled by addCheckItem in display order. refreshStatuses only
     * repaints rows found here.
     */
    private final List<SettingItem> items = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setStatusBarColor(0xFFF4F5F7);
        this.setContentView(LayoutRes.activity_self_check);
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // Must be looked up before buildUi runs, since every add helper appends to this container.
        this.checklistContainer = this.findViewById(IdRes.self_check_list);
        this.findViewById(IdRes.self_check_back).setOnClickListener(view -> this.finish());
        // Runs once per onCreate, so items is filled exactly once for each activity instance.
        this.buildUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, including coming back from a settings page opened by
        // openSettingsFor, so statuses reflect changes made there. On first launch this repeats
        // the refresh already done at the end of buildUi.
        this.refreshStatuses();
    }

    private void buildUi() {
        this.addIntroCard();
        this.buildChecklist();
        this.addFooterHint();
        // Paints the dots and summary as soon as the rows exist, so the first frame does not show
        // blank status buttons.
        this.refreshStatuses();
    }

    private void addIntroCard() {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(DrawableRes.bg_intro_card);
        card.setPadding(this.dpToPx(20), this.dpToPx(16), this.dpToPx(18), this.dpToPx(18));
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        cardParams.topMargin = this.dpToPx(6);
        card.setLayoutParams(cardParams);
        TextView titleView = new TextView(this);
        titleView.setText("先清黄点，再点开始");
        titleView.setTextSize(20.0F);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextColor(Color.WHITE);
        card.addView(titleView);
        TextView bodyView = new TextView(this);
        bodyView.setText("这一页只看「现在能不能开工」。带黄点的先开完；灰点是系统不提供读取接口（模拟位置应用、自启动），自己进设置确认一眼就行，不需要它变绿。改完设置回来自动刷新。");
        bodyView.setTextSize(12.5F);
        bodyView.setTextColor(0x99FFFFFF);
        bodyView.setLineSpacing(this.dpToPx(3), 1.0F);
        LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        bodyParams.topMargin = this.dpToPx(8);
        card.addView(bodyView, bodyParams);
        this.checklistContainer.addView(card);
    }

    /**
     * The second argument to each addCheckItem call is the action id that getItemState and
     * openSettingsFor switch on. Rows appear in call order (0, 1, 5, 2, 3, 4, 7), not in id order,
     * and no row uses id 6.
     */
    private void buildChecklist() {
        this.summaryView = new TextView(this);
        this.summaryView.setTextSize(12.5F);
        this.summaryView.setTypeface(Typeface.DEFAULT_BOLD);
        this.summaryView.setLetterSpacing(0.1F);
        this.summaryView.setTextColor(0xFF8A919E);
        LinearLayout.LayoutParams summaryParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        summaryParams.topMargin = this.dpToPx(20);
        summaryParams.bottomMargin = this.dpToPx(9);
        summaryParams.leftMargin = this.dpToPx(6);
        // Summary sits above the card that holds the rows.
        this.checklistContainer.addView(this.summaryView, summaryParams);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundResource(DrawableRes.bg_checklist_card);
        list.setElevation(this.dpToPx(1));
        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        this.checklistContainer.addView(list, listParams);
        // Only this call passes true for isFirst, so it is the only row with no divider above it.
        this.addCheckItem(list, 0, "模拟位置应用", "设置 → 系统 → 开发者选项 → 选择模拟位置信息应用 → 位置助手。找不到这一项，先到「关于手机」连点版本号 7 次打开开发者选项。该项系统不提供状态，固定显示灰点，需自己确认。", true);
        this.addCheckItem(list, 1, "定位权限", "选「使用期间允许」并保持精确定位。想锁屏后继续生效，需要再选「始终允许」。", false);
        this.addCheckItem(list, 5, "关闭 WLAN", "系统定位会优先参考 WLAN/基站，开着 WLAN 容易把模拟位置带偏。开始前把 WLAN 关掉，改用移动数据。", false);
        this.addCheckItem(list, 2, "悬浮窗（显示在其他应用上层）", "开始模拟后摇杆是悬浮在其他应用上的，不授权就看不到摇杆，只能用按钮启停。", false);
        this.addCheckItem(list, 3, "通知权限", "模拟靠前台服务常驻，通知被关掉后更容易被系统清后台。", false);
        this.addCheckItem(list, 4, "电池优化", "加入忽略电池优化白名单，避免模拟被省电策略冻结。ColorOS 还要在最近任务里把本应用「锁定」。", false);
        this.addCheckItem(list, 7, "自启动 / 后台限制", "各品牌私有开关，系统不提供状态也读不到，所以固定显示灰点。点「去设置」到本应用信息页，再到手机自带「手机管家 / 应用管理」里允许自启动、后台运行。", false);
        this.addLegend();
        this.addNoteText("灰色 ≠ 没开：系统没给应用读取状态的接口时只能显示灰点，需要你自己进设置确认。本页里「模拟位置应用」和「自启动 / 后台限制」固定是灰点，这两项开没开只能自己看，灰点不代表失败。");
        this.addNoteText("换手机后设置位置会变：只有「忽略电池优化」是 Android 标准开关，各家都在。自启动和后台限制是厂商自己的功能——小米看「省电策略：无限制」，华为/荣耀看「应用启动管理 → 手动管理」，OPPO/vivo 看「允许后台活动 / 后台高耗电」，三星看「从不受监视的应用中移除」。以上开关不提供给应用读取，自检里的跳转只能尽量跳到对应页面，跳不到会提示你手动找。");
    }

    /**
     * Builds one row: a header with the dot, the title and the status button, then a description
     * below it. It registers the row in items and wires the button to openSettingsFor with this
     * row's id.
     */
    private void addCheckItem(LinearLayout list, final int actionId, String title, String description, boolean isFirst) {
        // Divider between rows
        if (!isFirst && list.getChildCount() > 0) {
            View divider = new View(this);
            divider.setBackgroundColor(0x0D000000);
            LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(MATCH_PARENT, this.dpToPx(1));
            dividerParams.leftMargin = this.dpToPx(16);
            dividerParams.rightMargin = this.dpToPx(16);
            list.addView(divider, dividerParams);
        }

        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(this.dpToPx(16), this.dpToPx(13), this.dpToPx(16), this.dpToPx(13));
        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        View indicator = new View(this);
        // Starts as the unreadable dot; refreshStatuses replaces it with the real state.
        indicator.setBackgroundResource(DrawableRes.dot_unknown);
        header.addView(indicator, new LinearLayout.LayoutParams(this.dpToPx(7), this.dpToPx(7)));
        TextView titleView = new TextView(this);
        titleView.setText(title);
        titleView.setTextSize(14.0F);
        titleView.setTextColor(0xFF16181D);
        // Zero width with weight 1 lets the title take all the space left by the dot and the
        // status button, which pushes the button to the right edge.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.0F);
        titleParams.leftMargin = this.dpToPx(9);
        header.addView(titleView, titleParams);
        TextView statusView = new TextView(this);
        statusView.setTextSize(11.5F);
        statusView.setTextColor(0xFF5B6270);
        statusView.setGravity(Gravity.CENTER);
        statusView.setBackgroundResource(DrawableRes.bg_status_button);
        statusView.setPadding(this.dpToPx(9), this.dpToPx(4), this.dpToPx(9), this.dpToPx(4));
        header.addView(statusView);
        row.addView(header);
        TextView descriptionView = new TextView(this);
        descriptionView.setText(description);
        descriptionView.setTextSize(12.0F);
        descriptionView.setTextColor(0xFF6F7681);
        descriptionView.setLineSpacing(this.dpToPx(4), 1.0F);
        LinearLayout.LayoutParams descriptionParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        descriptionParams.topMargin = this.dpToPx(6);
        descriptionParams.leftMargin = this.dpToPx(16);
        row.addView(descriptionView, descriptionParams);
        list.addView(row);
        // Keeps references to the dot and status views so refreshStatuses can repaint them without
        // searching the view tree.
        SettingItem item = new SettingItem();
        item.actionId = actionId;
        item.indicatorView = indicator;
        item.statusView = statusView;
        item.titleText = title;
        this.items.add(item);
        // The lambda captures actionId, so each button opens the screen for its own row.
        statusView.setOnClickListener(view -> SelfCheckActivity.this.openSettingsFor(actionId));
    }

    /**
     * Three-entry key below the card, using the same dot drawables that refreshStatuses applies
     * for states 0, 1 and 2.
     */
    private void addLegend() {
        LinearLayout legend = new LinearLayout(this);
        legend.setOrientation(LinearLayout.HORIZONTAL);
        legend.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams legendParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        legendParams.topMargin = this.dpToPx(11);
        legendParams.leftMargin = this.dpToPx(6);
        legend.setLayoutParams(legendParams);
        this.addLegendEntry(legend, DrawableRes.dot_on, "已开启", true);
        this.addLegendEntry(legend, DrawableRes.dot_off, "未开启", false);
        this.addLegendEntry(legend, DrawableRes.dot_unknown, "系统读不到（灰色正常）", false);
        this.checklistContainer.addView(legend);
    }

    private void addLegendEntry(LinearLayout legend, int dotResId, String label, boolean isFirst) {
        View dot = new View(this);
        dot.setBackgroundResource(dotResId);
        LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(this.dpToPx(6), this.dpToPx(6));
        // The first entry sits flush left; each later dot gets 14dp of space after the previous
        // label.
        if (!isFirst) {
            dotParams.leftMargin = this.dpToPx(14);
        }

        legend.addView(dot, dotParams);
        TextView labelView = new TextView(this);
        labelView.setText(label);
        labelView.setTextSize(11.0F);
        labelView.setTextColor(0xFF8A919E);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        labelParams.leftMargin = this.dpToPx(5);
        legend.addView(labelView, labelParams);
    }

    private void addNoteText(String text) {
        TextView noteView = new TextView(this);
        noteView.setText(text);
        noteView.setTextSize(11.5F);
        noteView.setTextColor(0xFF8A919E);
        noteView.setLineSpacing(this.dpToPx(4), 1.0F);
        LinearLayout.LayoutParams noteParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        noteParams.topMargin = this.dpToPx(9);
        noteParams.leftMargin = this.dpToPx(6);
        noteParams.rightMargin = this.dpToPx(6);
        noteView.setLayoutParams(noteParams);
        this.checklistContainer.addView(noteView);
    }

    private void addFooterHint() {
        TextView hintView = new TextView(this);
        hintView.setText("随时可以从「菜单 → 开工前自检」再看一遍");
        hintView.setTextSize(11.0F);
        hintView.setTextColor(0xFFAEB5BF);
        hintView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        hintParams.topMargin = this.dpToPx(16);
        this.checklistContainer.addView(hintView, hintParams);
    }

    /**
     * Returns without doing anything when no rows exist. Otherwise it repaints every row from its
     * current state and counts rows in state 1. A second pass counts rows in state 2 for the
     * summary.
     */
    private void refreshStatuses() {
        if (!this.items.isEmpty()) {
            int unknown = 0;
            int missing = 0;
            for (SettingItem settingItem : this.items) {
                // Each row queries the system live, for example a permission check or the Wi-Fi
                // state, so a refresh always reflects the current settings.
                int state = this.getItemState(settingItem.actionId);
                if (state == 1) {
                    missing++;
                }
                switch (state) {
                    case 0:
                        settingItem.indicatorView.setBackgroundResource(DrawableRes.dot_on);
                        settingItem.statusView.setText("已开启");
                        settingItem.statusView.setTextColor(0xFF8A919E);
                        // Ready rows are dimmed to 75% opacity so rows that still need action
                        // stand out at full opacity.
                        settingItem.statusView.setAlpha(0.75F);
                        break;
                    case 1:
                        settingItem.indicatorView.setBackgroundResource(DrawableRes.dot_off);
                        settingItem.statusView.setText("去开启");
                        settingItem.statusView.setTextColor(0xFF16181D);
                        settingItem.statusView.setAlpha(1.0F);
                        break;
                    case 2:
                        settingItem.indicatorView.setBackgroundResource(DrawableRes.dot_unknown);
                        settingItem.statusView.setText("去设置");
                        settingItem.statusView.setTextColor(0xFF16181D);
                        settingItem.statusView.setAlpha(1.0F);
                        break;
                }
            }
            if (this.summaryView != null) {
                for (SettingItem item : this.items) {
                    // Queries each setting a second time just to count rows that cannot be read.
                    if (this.getItemState(item.actionId) == 2) {  // unknown
                        unknown++;
                    }
                }
                // Missing rows take priority. For example, with location denied and Wi-Fi on,
                // missing is 2 and the summary reads "2 项未开启" even though gray rows exist. With
                // the rows built here, ids 0 and 7 always return 2, so once missing is 0 the gray
                // branch runs with a count of 2.
                if (missing > 0) {
                    this.summaryView.setText("开工前自检 · " + missing + " 项未开启");
                    this.summaryView.setTextColor(0xFFD9822B);
                } else if (unknown > 0) {
                    this.summaryView.setText("开工前自检 · 黄点已清 · 灰点 " + unknown + " 项需自己确认");
                    this.summaryView.setTextColor(0xFF8A919E);
                } else {
                    this.summaryView.setText("开工前自检 · 已就绪");
                    this.summaryView.setTextColor(0xFF8A919E);
                }
            }
        }
    }

    /** Returns 0 when the setting is ready, 1 when it still needs action, 2 when it cannot be read. */
    private int getItemState(int actionId) {
        // Ids 0, 6 and 7, and any id not listed, return 2 without checking anything.
        switch (actionId) {
            case 0:
                return 2;
            case 1:
                // Only fine location counts as ready; a coarse-only grant reports 1.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    return 0;
                } else {
                    return 1;
                }
            case 2:
                return Settings.canDrawOverlays(this) ? 0 : 1;
            case 3:
                return NotificationManagerCompat.from(this).areNotificationsEnabled() ? 0 : 1;
            case 4:
                PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
                // A missing PowerManager is treated as not whitelisted.
                if (pm != null && pm.isIgnoringBatteryOptimizations(this.getPackageName())) {
                    return 0;
                } else {
                    return 1;
                }
            case 5:
                // This check is inverted: Wi-Fi enabled is the state that needs action. A missing
                // WifiManager counts as ready.
                WifiManager wifi = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifi != null && wifi.isWifiEnabled()) {
                    return 1;  // on, needs to be off
                } else {
                    return 0;
                }
            case 6:
            default:
                return 2;  // unknown
            case 7:
                return 2;  // unknown
        }
    }

    /**
     * Maps an action id to a system settings screen, or to a runtime permission request for id 1.
     * Any exception from launching is caught, logged with the id, and shown to the user as a
     * message asking them to open settings by hand.
     */
    private void openSettingsFor(int actionId) {
        try {
            switch (actionId) {
                case 0:
                    this.startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
                    break;
                case 1:
                    // Skips the request when fine location is already granted, so tapping "已开启" on
                    // this row does nothing.
                    if (getItemState(actionId) == 0) break;  // no need
                    // Request code 2001 must match the check in onRequestPermissionsResult, or the
                    // row will not refresh after the dialog closes.
                    requestPermissions(new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION},
                            2001);
                    break;
                case 2:
                    this.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + this.getPackageName())));
                    break;
                case 3:
                    this.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, this.getPackageName()));
                    break;
                case 4:
                    // The direct request dialog is tried first. If launching it throws, the
                    // general battery optimization list is opened instead, and a failure there
                    // reaches the outer catch.
                    try {
                        this.startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                                Uri.parse("package:" + this.getPackageName())));
                    } catch (Exception requestError) {
                        this.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
                    }
                    break;
                case 5:
                    this.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    break;
                case 6:
                default:
                    this.startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
                    break;
                // Opens this app's own details page.
                case 7:
                    this.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + this.getPackageName())));
            }
        } catch (Exception e) {
            Logger.log("ERROR: open setting " + actionId);
            NetworkUtils.showMessage(this, "打不开系统设置，请手动到设置里开启");
        }

    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] grants) {
        super.onRequestPermissionsResult(code, perms, grants);
        // Other request codes are ignored. This refresh covers the case where the permission
        // dialog closes without onResume running again.
        if (code == 2001) {
            refreshStatuses();
        }
    }

    /**
     * Converts dp to pixels using the screen density, rounded to the nearest pixel; for example,
     * 7dp at density 2.75 gives 19.25, which rounds to 19px.
     */
    private int dpToPx(int dp) {
        return Math.round(dp * this.getResources().getDisplayMetrics().density);
    }

    /**
     * Per-row handles kept after the row is built, so refreshStatuses can find the id to query and
     * the two views to repaint.
     */
    private static class SettingItem {
        int actionId;
        View indicatorView;
        String titleText;
        TextView statusView;
    }
}
