/*
 * Builds the tutorial screen in code and marks it as seen. onCreate loads the layout, hides the
 * action bar and finds the content container. populateContent then appends views to that container
 * in a fixed order: the intro card, one numbered card per entry in steps, a single FAQ card, a
 * dismiss button and a footer hint. All text comes from the two static arrays. Every size goes
 * through dpToPx, so spacing scales with screen density.
 */
package com.map.pocket;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.prefs.Prefs;
import res.DrawableRes;
import res.IdRes;
import res.LayoutRes;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class TutorialActivity extends AppCompatActivity{
    /**
     * Each inner array is read as {heading, body}. Only indexes 0 and 1 are used, so extra
     * elements are ignored, but an entry with fewer than two elements throws
     * ArrayIndexOutOfBoundsException while the screen is built. The order here is the order of the
     * cards, and each card's badge number comes from its position.
     */
    private static final String[][] steps={{"选择位置","地图上单击落点；长按会顺便查地址；也可以点顶部搜索卡片，输入地名或经纬度。想落得准，先把地图放大到 17~18 级再点（超过 18 级没有图源，会出现灰格）。落点后底部状态胶囊会变成蓝点「已选点 · 坐标」。"},{"复用常去的点","菜单 → 历史记录：点任意一条，位置会直接落到地图并回到主界面，不用重新搜索。点条目右侧的星标可以直接收藏，收藏的会排在列表最前；长按条目会展开操作行，里面有重命名、收藏、复制坐标、删除。记录只保留「设置 → 历史记录有效期」里的天数，默认 7 天。模拟运行中，也能在悬浮层的「历史」页签里直接选点，不必切回本应用。"},{"输入坐标先选对坐标系","坐标输入弹窗里有三档：高德 / 百度 / WGS84。原则是「坐标从哪复制就选哪个」——高德地图复制的选高德，百度地图选的选百度，GPS 工具或开发者接口给的原始坐标选 WGS84。选错会偏几百米，这是「明明输了坐标却不在点上」最常见的原因。"},{"开工前自检","第一次用先走一遍「菜单 → 开工前自检」：定位权限、悬浮窗、通知、电池优化这几项带黄点的先开完。「模拟位置应用」和「自启动」两项系统不提供读取接口，固定是灰点，自己进设置确认一眼就行，灰点不代表没开。之后每次只是换个地方，就不用重复这一步。"},{"开始模拟","点操作坞中间的「开始模拟」。按钮文案会变成「正在模拟 · 点击停止」，状态胶囊变绿点并实时显示正在注入的坐标。运行时不要清理本应用的后台、通知权限保持开启，否则容易被系统掐断；被掐断后回前台会自动恢复并提示。长时间模拟耗电和发热会明显上升，属于正常现象。"},{"用摇杆走动","模拟启动后屏幕上会出现悬浮层：中间是摇杆，按住拖动控制方向、松手即停；顶部是速度胶囊，点一下在「步行 / 跑步 / 骑行 / 自由」之间切换，默认 1.2 / 3.6 / 10 米每秒，可在设置里改；摇杆上方一排四颗图标，从左到右是返回主界面、历史记录、回到所选位置、切换摇杆类型。把设置里的「摇杆类型」换成按键式，会变成八方向按钮 + 一个锁定键（锁定后松手继续朝该方向走）。不想挡住屏幕就把整块拖到屏幕边缘，它会自动贴边并收成一颗小球，点小球即可展开。"},{"沿路线匀速走","菜单 → 路线模拟：把地图缩到能看到全程，依次点几个途经点（长按地图也能加点），下方面板会实时显示总长度和已走距离，选好速度后点开始，位置会沿折线匀速走完全程。路线走完会停在终点；中途推一下摇杆就自动交给手动控制，不会再抢坐标。"},{"先去地图确认","切到高德地图，看蓝点是不是落在目标位置。没落对，回来重新选点再启动一次。这一步能挡掉绝大多数「定位不准」的疑问。"},{"停止模拟","回到本应用，点同一个按钮即可停止。模拟立刻失效，蓝点回到真实位置（系统有缓存，可能差几秒才刷新）。卸载或换手机前记得先停止模拟。"}};
    /**
     * Each string becomes one row in the FAQ card, shown after a bullet prefix. Rows appear in
     * array order.
     */
    private static final String[] faqs={"定位没生效或突然回到真实位置：先看状态胶囊是不是绿的。灰/蓝都代表没在模拟，重新选点启动即可。","系统提示「后台被中断」：这是心跳守护发现服务被系统清理后自动拉起，不需要额外操作，确认坐标正确就继续用。","地图一片灰格：缩放超过 18 级就没有图源了，点右侧的「缩小」往回降到 18 级以内。","应用被清理后再打开显示「未选择位置」：上一次已经停止，重新选点再启动。","输进去的坐标落点偏了几百米：多半是坐标系选错。高德用 GCJ02、百度用 BD09、原始数据用 WGS84，按来源选。","开了「随机偏移」后每次落点都差几米：这是有意为之，只在点历史记录时生效，浮动范围是设置里「纬度/经度最大偏移」，默认各 10 米。不想要就把开关关掉。","点了停止，蓝点还停在原地：系统位置有缓存，等几秒；着急就打开一次地图应用触发刷新。","摇杆拖了人不走，或者松手还在走：圆盘摇杆是松手即停；按键式有个锁定键，亮色表示锁定方向，再点一下解锁。","为什么有项目一直是灰点：「模拟位置应用」和「自启动 / 后台限制」都没有可读接口，灰点只代表读不到，不代表没开。前者点「去设置」进开发者选项看选没选中「位置助手」，后者到手机管家看自启动。","换别的品牌手机，自检项和位置对不上：只有「忽略电池优化」是 Android 标准开关，各家一致；自启动、后台限制是厂商私有功能，没有统一入口也读不到状态，需要到手机自带「手机管家 / 应用管理」里手动开。","个别应用开了模拟也不跟随（腾讯地图这类）：它们会拿卫星原始数据与位置结果对账，属于应用自带的防伪检测，本应用在系统允许的范围内改不了这一层，换用高德地图确认效果即可。"};
    private SharedPreferences prefs;
    /**
     * Every add method appends to this container, so it must be assigned before populateContent
     * runs.
     */
    private LinearLayout contentLayout;
    @Override protected void onCreate(Bundle b){
        super.onCreate(b);
        getWindow().setStatusBarColor(0xFFF4F5F7);
        setContentView(LayoutRes.activityTutorial);
        ActionBar ab=getSupportActionBar();
        if(ab!=null)ab.hide();
        prefs=Prefs.get(this);
        // This lookup has to come before populateContent. Otherwise each add method would call
        // addView on a null field.
        contentLayout=findViewById(IdRes.tutorialContent);
        // The back control and the dismiss button both just finish the activity. Neither of them
        // writes state.
        findViewById(IdRes.tutorialBack).setOnClickListener(v->finish());
        populateContent();
        // The seen flag is written on every onCreate, including recreation, once the content is
        // built, so opening the screen is enough to set it without tapping anything. apply() saves
        // in the background and does not report failure.
        prefs.edit().putBoolean("tutorial_seen",true).apply();
    }
    private void populateContent(){
        addIntroCard();
        // Badge numbers are 1-based (i+1), so with nine entries the cards read 1 to 9. The last
        // argument is true only when i equals steps.length-1.
        for(int i=0;i<steps.length;i++)addStepCard(i+1,steps[i][0],steps[i][1],i==steps.length-1);
        addFaqSection();
        addDismissButton();
        addFooterHint();
    }
    private void addIntroCard(){
        LinearLayout c=new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setBackgroundResource(DrawableRes.heroBackground);
        c.setPadding(dpToPx(20),dpToPx(18),dpToPx(18),dpToPx(18));
        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT);
        p.topMargin=dpToPx(6);
        c.setLayoutParams(p);
        TextView pill=new TextView(this);
        // The step count in this label is literal text and is not computed from steps.length. It
        // matches the nine entries only while the two are edited together.
        pill.setText("9 步 · 约 3 分钟");
        pill.setTextSize(11.5f);
        pill.setLetterSpacing(0.16f);
        pill.setTextColor(0x80FFFFFF);
        c.addView(pill);
        TextView t=new TextView(this);
        t.setText("从选点到稳定生效");
        t.setTextSize(23);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setTextColor(0xFFFFFFFF);
        LinearLayout.LayoutParams tp=new LinearLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT);
        tp.topMargin=dpToPx(6);
        c.addView(t,tp);
        TextView d=new TextView(this);
        d.setText("全部操作在手机上完成，不需要电脑。权限和状态检查在「菜单 → 开工前自检」里，这一页只讲怎么点。");
        d.setTextSize(12.5f);
        d.setTextColor(0x99FFFFFF);
        // The first argument is extra spacing in pixels added to each line, and the multiplier 1f
        // keeps the font's normal line height. At density 3, dpToPx(3) adds 9px per line.
        d.setLineSpacing(dpToPx(3),1f);
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT);
        lp.topMargin=dpToPx(8);
        c.addView(d,lp);
        contentLayout.addView(c);
    }
    private void addStepCard(int num,String head,String body,boolean last){
        LinearLayout row=new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setBackgroundResource(DrawableRes.cardBackground);
        row.setElevation(dpToPx(1));
        row.setPadding(dpToPx(16),dpToPx(15),dpToPx(16),dpToPx(15));
        LinearLayout.LayoutParams rp=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT);
        rp.topMargin=dpToPx(10);
        row.setLayoutParams(rp);
        TextView badge=new TextView(this);
        badge.setText(String.valueOf(num));
        badge.setTextSize(13);
        badge.setTypeface(Typeface.DEFAULT_BOLD);
        badge.setTextColor(0xFFFFFFFF);
        badge.setGravity(Gravity.CENTER);
        GradientDrawable gd=new GradientDrawable();
        gd.setShape(GradientDrawable.OVAL);
        gd.setColor(0xFF16181D);
        badge.setBackground(gd);
        // A fixed 26dp square combined with the OVAL drawable gives a circle, and CENTER gravity
        // keeps the one- or two-digit number in its middle.
        LinearLayout.LayoutParams bp=new LinearLayout.LayoutParams(dpToPx(26),dpToPx(26));
        badge.setLayoutParams(bp);
        row.addView(badge);
        LinearLayout text=new LinearLayout(this);
        text.setOrientation(LinearLayout.VERTICAL);
        // Width 0 with weight 1 makes the text column take all the width left after the badge and
        // its 12dp margin. Long bodies therefore wrap inside the card instead of pushing past its
        // edge.
        LinearLayout.LayoutParams tp=new LinearLayout.LayoutParams(0,WRAP_CONTENT,1);
        tp.leftMargin=dpToPx(12);
        row.addView(text,tp);
        TextView h=new TextView(this);
        h.setText(head);
        h.setTextSize(15);
        h.setTypeface(Typeface.DEFAULT_BOLD);
        h.setTextColor(0xFF16181D);
        text.addView(h);
        TextView c=new TextView(this);
        c.setText(body);
        c.setTextSize(13);
        c.setTextColor(0xFF6F7681);
        c.setLineSpacing(dpToPx(4),1f);
        LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT);
        cp.topMargin=dpToPx(6);
        text.addView(c,cp);
        contentLayout.addView(row);
    }
    private void addFaqSection(){
        TextView title=new TextView(this);
        title.setText("常见问题");
        title.setTextSize(12.5f);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setLetterSpacing(0.1f);
        title.setTextColor(0xFF8A919E);
        LinearLayout.LayoutParams tp=new LinearLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT);
        tp.topMargin=dpToPx(26);
        tp.bottomMargin=dpToPx(9);
        tp.leftMargin=dpToPx(6);
        // The title is added to contentLayout directly, not to the card, so it sits above the card
        // with its own margins.
        contentLayout.addView(title,tp);
        LinearLayout card=new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(DrawableRes.cardBackground);
        card.setElevation(dpToPx(1));
        LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT);
        card.setLayoutParams(cp);
        for(int i=0;i<faqs.length;i++){
            // A divider goes only before rows after the first, so n questions get n-1 dividers:
            // the current 11 entries give 10. Dividers are inset 16dp on each side to line up with
            // the row padding.
            if(i>0){
                View div=new View(this);
                div.setBackgroundColor(0x0D000000);
                LinearLayout.LayoutParams dp=new LinearLayout.LayoutParams(MATCH_PARENT,dpToPx(1));
                dp.leftMargin=dpToPx(16);
                dp.rightMargin=dpToPx(16);
                card.addView(div,dp);
            }
            TextView q=new TextView(this);
            q.setText("·  "+faqs[i]);
            q.setTextSize(13);
            q.setTextColor(0xFF6F7681);
            q.setLineSpacing(dpToPx(4),1f);
            q.setPadding(dpToPx(16),dpToPx(13),dpToPx(16),dpToPx(13));
            card.addView(q);
        }
        contentLayout.addView(card);
    }
    private void addDismissButton(){
        TextView b=new TextView(this);
        b.setText("知道了");
        b.setTextSize(15);
        b.setTextColor(0xFFFFFFFF);
        b.setGravity(Gravity.CENTER);
        b.setBackgroundResource(DrawableRes.buttonPrimary);
        // The height is fixed at 50dp, unlike the other views here, which wrap their content.
        // CENTER gravity centres the label vertically within that height.
        LinearLayout.LayoutParams bp=new LinearLayout.LayoutParams(MATCH_PARENT,dpToPx(50));
        bp.topMargin=dpToPx(22);
        b.setLayoutParams(bp);
        // This only closes the screen. The seen flag was already stored in onCreate.
        b.setOnClickListener(v->finish());
        contentLayout.addView(b);
    }
    private void addFooterHint(){
        TextView hint=new TextView(this);
        hint.setText("随时可以从「菜单 → 使用教程」再看一遍");
        hint.setTextSize(11);
        hint.setTextColor(0xFFAEB5BF);
        hint.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams hp=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT);
        hp.topMargin=dpToPx(14);
        // As the last view appended, the hint always sits below the dismiss button.
        contentLayout.addView(hint,hp);
    }
    private int dpToPx(int dp){
        // Multiplies by the display density and rounds to the nearest pixel. For example, 18dp at
        // density 2.75 is 49.5, which rounds to 50, and 1dp at density 2.625 gives 3. Because it
        // rounds rather than truncates, one-dp dividers and elevations at common densities stay at
        // least one pixel.
        return Math.round(dp*getResources().getDisplayMetrics().density);
    }
}
