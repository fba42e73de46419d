/*
 * Builds the whole payments app UI in code and drives it from a handful of shared fields. render()
 * throws away the view tree and rebuilds the header, the page for the current tab and the bottom
 * bar from state such as tab, snapshot, the history filters and the loaded flags. Secondary
 * screens are Dialogs made by sheet() and tracked in screens, so tab changes, back presses and
 * theme changes can close them. Every network call goes through task(), which allows one job at a
 * time on a single-thread executor and hands results back on the UI thread. A payment runs
 * loadService, chooseProduct, chooseType, choosePlan, orderForm, confirm and then sendOriginal,
 * and is saved to the vault before it is sent.
 */
package net.garberex.mobile;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Single activity that owns all screen state. The helper objects below receive this activity in
 * their constructors and call back into its fields and methods.
 */
public final class MainActivity extends Activity {
    /**
     * Fixed violet used as the fill of primary buttons, so it stays the same in night mode, unlike
     * PURPLE, which applyAppearance swaps.
     */
    static final int BRAND=0xff5b21b6;
    static final boolean LIVE_PAYMENTS=true;
    /**
     * Mutable palette that applyAppearance overwrites. Views keep the colors they were built with,
     * so a theme change only shows after everything is rebuilt, which is why appearance() closes
     * all sheets and calls render().
     */
    static int PURPLE=BRAND, INK=0xff251c31, MUTED=0xff776d84, BG=0xfff8f7fb, LINE=0xffebe5f0, SOFT=0xfff0e9fc, SURFACE=0xffffffff; static boolean night=false;
    final PhoneAlerts alerts=new PhoneAlerts(this);
    final CustomerScreens customer=new CustomerScreens(this); final AdvancedScreens advanced=new AdvancedScreens(this);
    /**
     * The executor has one thread, and the busy flag in task() means at most one job is submitted
     * at a time anyway.
     */
    final ApiClient api=new ApiClient(); final ExecutorService io=Executors.newSingleThreadExecutor();
    /**
     * orders holds the payment responses saved on this device, matched by their "reference" in
     * displayValue and lookupReceipt and persisted through vault.save. screens lists the open
     * sheets in the order they were opened: sheet() adds each one, its dismiss listener removes
     * it, and onBackPressed closes the last one.
     */
    final ArrayList<JSONObject> orders=new ArrayList<>(); final ArrayList<Dialog> screens=new ArrayList<>();
    /**
     * tab is one of "Home", "Services", "Activity" or "Account"; render() shows the home page for
     * any other value. pendingKey mirrors the idempotency_key of pendingRequest and is empty when
     * nothing is pending. busy is true from the start of a task() job until its result is handled
     * on the UI thread.
     */
    OrderVault vault; LinearLayout root, body, nav, loadingHost; TextView balanceLabel; FrameLayout headerAvatar; LinearLayout headerGreeting; String tab="Home", pendingKey=""; boolean hidden=false, busy=false;
    ObjectAnimator loadingRotation; Dialog loadingDialog;
    /**
     * pendingRequest is non-null while a payment body has been saved but no response with a
     * reference has come back. While it is set, confirm refuses new payments and activityPage
     * offers to resume it.
     */
    JSONObject snapshot=new JSONObject(), pendingRequest, selectedPlan; JSONArray products=new JSONArray();
    /**
     * The history filters are empty strings when unused. historyFrom and historyTo are ISO local
     * dates, historyPage is 1-based, and historyPages is kept at least 1. The two loaded flags
     * make render() start a lazy fetch when a page is first shown or after they are reset.
     */
    JSONArray historyRows=new JSONArray(); boolean recentLoaded=false; JSONArray recentRows=new JSONArray(); boolean historyLoaded=false; int historyPage=1, historyPages=1; String historyQuery="", historyStatus="", historyCategory="", historyFrom="", historyTo="", historyRange="All time"; String currentProvider=""; String service="data";
    /**
     * Parallel arrays, all indexed the same way by serviceGrid. Indexes 6 and 7 take a different
     * route from the first six.
     */
    final String[] labels={"Airtime","Data","Electricity","Cable TV","Education","Betting","eSIM","Gift cards"}, types={"airtime","data","electricity","cable","education","betting","esim","giftcards"}, glyphs={"phone","wifi","bolt","tv","book","ball","sim","gift"};

    /**
     * The appearance is applied before render() so that the palette and theme are set before any
     * view is built. FLAG_SECURE is set here, but render() clears it again while signed out.
     */
    @Override public void onCreate(Bundle b){ super.onCreate(b); applyAppearance(); alerts.setup(); getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,WindowManager.LayoutParams.FLAG_SECURE); render(); }
    /**
     * The stored mode is "system", "light" or "dark". With "system", night follows the
     * configuration's night bits; for example, a device in dark mode with the default "system"
     * setting gives night == true. Light status and navigation bar icons are requested only in
     * light mode, so the icons stay readable on the bar colors set just before.
     */
    void applyAppearance(){ SharedPreferences p=getSharedPreferences("appearance",MODE_PRIVATE); String mode=p.getString("mode","system"); night=mode.equals("dark")||(mode.equals("system")&&(getResources().getConfiguration().uiMode&android.content.res.Configuration.UI_MODE_NIGHT_MASK)==android.content.res.Configuration.UI_MODE_NIGHT_YES); PURPLE=night?0xffc4a2fa:BRAND; INK=night?0xfff3edf8:0xff251c31; MUTED=night?0xffb6a9c5:0xff776d84; BG=night?0xff15101e:0xfff8f7fb; SURFACE=night?0xff22182e:0xffffffff; LINE=night?0xff3b2c4c:0xffebe5f0; SOFT=night?0xff342345:0xfff0e9fc; setTheme(night?R.style.AppTheme_Dark:R.style.AppTheme); getWindow().setStatusBarColor(BG); getWindow().setNavigationBarColor(SURFACE); getWindow().getDecorView().setSystemUiVisibility(night?0:View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR|View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR); }
    /**
     * Tapping a row stores its mode, closes every open sheet and rebuilds everything with the new
     * palette. The loop walks a copy of screens because each dismiss listener removes its dialog
     * from the list. The current mode gets a tick.
     */
    void appearance(){ LinearLayout c=column(); pad(c,18); c.addView(text("Appearance",22,INK,true)); gap(c,18); final SharedPreferences p=getSharedPreferences("appearance",MODE_PRIVATE); String current=p.getString("mode","system"); String[] names={"Use device setting","Light","Dark"}; String[] values={"system","light","dark"}; for(int i=0;i<3;i++){ final String mode=values[i]; LinearLayout row=card(c); row.addView(text(names[i]+(current.equals(mode)?"  ✓":""),16,INK,true)); row.setOnClickListener(v->{ p.edit().putString("mode",mode).apply(); for(Dialog screen:new ArrayList<>(screens)) screen.dismiss(); applyAppearance(); render(); }); } sheet("Appearance",c); }
    @Override protected void onResume(){ super.onResume(); alerts.resume(); }
    @Override protected void onPause(){ alerts.pause(); super.onPause(); }
    /**
     * setIntent makes later getIntent calls see this intent. The "notifications" extra opens the
     * notification list, which itself asks for sign-in first when needed.
     */
    @Override protected void onNewIntent(Intent intent){ super.onNewIntent(intent); setIntent(intent); if(intent.getBooleanExtra("notifications",false)) notifications(); }
    /**
     * Converts dp to whole pixels, rounding to the nearest pixel. For example, at density 2.75,
     * dp(16) gives 44.
     */
    int dp(float v){ return Math.round(v*getResources().getDisplayMetrics().density); }
    /**
     * Pure opaque white works as a marker for a "surface card". It is drawn with SURFACE, which is
     * dark in night mode, and gets a 1dp LINE border. Any other color is drawn as given, with no
     * border.
     */
    GradientDrawable box(int color,int radius){ GradientDrawable d=new GradientDrawable(); d.setColor(color==0xffffffff?SURFACE:color); d.setCornerRadius(dp(radius)); if(color==0xffffffff) d.setStroke(dp(1),LINE); return d; }
    /**
     * The tnum font feature gives tabular digits, so amounts in lists line up. The size is in sp.
     */
    TextView text(String s,float size,int color,boolean medium){ TextView t=new TextView(this); t.setText(s); t.setTextSize(size); t.setTextColor(color); t.setFontFeatureSettings("tnum"); t.setIncludeFontPadding(false); if(medium) t.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL)); t.setLineSpacing(dp(2),1); return t; }
    LinearLayout column(){ LinearLayout l=new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l; } LinearLayout row(){ LinearLayout l=new LinearLayout(this); l.setGravity(Gravity.CENTER_VERTICAL); return l; }
    /**
     * grow gives a child zero width and weight 1 so it takes the row's leftover space; -2 is
     * WRAP_CONTENT. gap adds a 1px-wide Space of the given height.
     */
    void gap(LinearLayout p,int h){ p.addView(new Space(this),new LinearLayout.LayoutParams(1,dp(h))); } void pad(View v,int p){ v.setPadding(dp(p),dp(p),dp(p),dp(p)); } void grow(LinearLayout p,View v){ p.addView(v,new LinearLayout.LayoutParams(0,-2,1)); }
    /**
     * The ripple mask reuses the rounded shape. The touch listener only animates (shrink and fade
     * on down, restore on up or cancel) and returns false, so normal click handling still runs.
     */
    void ripple(View v,int color,int radius){ v.setBackground(new RippleDrawable(ColorStateList.valueOf(0x228955ca),box(color,radius),box(0xffffffff,radius))); v.setClickable(true); v.setFocusable(true); v.setOnTouchListener((view,event)->{ if(event.getAction()==MotionEvent.ACTION_DOWN) view.animate().scaleX(.97f).scaleY(.97f).alpha(.8f).setDuration(80).start(); else if(event.getAction()==MotionEvent.ACTION_UP||event.getAction()==MotionEvent.ACTION_CANCEL) view.animate().scaleX(1).scaleY(1).alpha(1).setDuration(120).start(); return false; }); }
    /**
     * Cards pass the white marker to box, so they pick up SURFACE and the border. Each card is
     * full width with a 12dp bottom margin.
     */
    LinearLayout card(LinearLayout parent){ LinearLayout c=column(); pad(c,18); c.setBackground(box(0xffffffff,20)); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2); p.bottomMargin=dp(12); parent.addView(c,p); return c; }
    /**
     * Primary buttons are a BRAND fill with white text; secondary ones are a SOFT fill with PURPLE
     * text. The click runs r directly.
     */
    TextView button(String t,boolean primary,Runnable r){ TextView b=text(t,15,primary?0xffffffff:PURPLE,true); b.setGravity(Gravity.CENTER); b.setMinHeight(dp(50)); b.setLetterSpacing(.01f); pad(b,12); ripple(b,primary?BRAND:SOFT,16); b.setOnClickListener(v->r.run()); return b; }
    /**
     * Maps site paths to native screens. The exact eSIM and gift card paths are tested before the
     * general "/services/" prefix, whose 10 characters are cut off, so "/services/data" calls
     * loadService("data"). Any other path shows an error.
     */
    void openSite(String path){ if(path.equals("/profile")) customer.personal(); else if(path.equals("/wallet")) customer.wallet(); else if(path.equals("/register")) customer.register(); else if(path.equals("/forgot-password")) customer.forgot(); else if(path.equals("/services/esim")) advanced.start("esim"); else if(path.equals("/services/giftcards")) advanced.start("giftcards"); else if(path.equals("/dashboard")) advanced.start("international-airtime"); else if(path.startsWith("/services/")) loadService(path.substring(10)); else error("This action is not available."); }
    /**
     * Job runs on the background thread and Done runs on the UI thread with Job's result. Either
     * may throw, and both kinds of failure end in error().
     */
    interface Job{Object run() throws Exception;} interface Done{void run(Object x) throws Exception;}
    /**
     * A call made while busy is dropped with a toast, not queued. busy is cleared on the UI thread
     * before done runs, so done may start another task. When the activity is already destroyed,
     * busy is still reset but no UI is touched. Failures in the job or in done show the exception
     * message.
     */
    void task(Job job,Done done){ if(busy){toast("Please wait for the current request.");return;} busy=true; showNetworkActivity(true); io.execute(()->{ try{Object x=job.run();runOnUiThread(()->{busy=false;if(isDestroyed())return;showNetworkActivity(false);try{done.run(x);}catch(Exception e){error(e.getMessage());}});}catch(Exception e){runOnUiThread(()->{busy=false;if(!isDestroyed()){showNetworkActivity(false);error(e.getMessage());}});}}); }
    /** The payment progress sheet while a payment is sent. */
    Dialog operationDialog;
    /**
     * Shows a small spinning brand mark while a request is running. Hiding also closes
     * operationDialog, so the "Processing payment" sheet goes away as soon as its task finishes,
     * whatever the outcome.
     */
    void showNetworkActivity(boolean visible) {
        if (!visible) {
            if (loadingRotation != null) {
                loadingRotation.cancel();
                loadingRotation = null;
            }
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
            if (operationDialog != null) {
                operationDialog.dismiss();
                operationDialog = null;
            }
            return;
        }
        // No spinner is stacked on top of the payment progress sheet or of a spinner that is
        // already showing.
        if (operationDialog != null || loadingDialog != null) return;
        Dialog d = new Dialog(this);
        LinearLayout content = column();
        content.setGravity(Gravity.CENTER);
        content.setBackground(box(SOFT, 32));
        TextView mark = text("r", 34, PURPLE, true);
        mark.setTypeface(Typeface.create("sans-serif-black", Typeface.NORMAL));
        mark.setGravity(Gravity.CENTER);
        mark.setContentDescription("Loading");
        content.addView(mark, new LinearLayout.LayoutParams(dp(44), dp(44)));
        d.setContentView(content);
        // The spinner cannot be dismissed by back or by an outside tap; only
        // showNetworkActivity(false) closes it.
        d.setCancelable(false);
        Window w = d.getWindow();
        if (w != null) {
            w.setBackgroundDrawableResource(android.R.color.transparent);
            w.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            w.setDimAmount(0f);
            w.getDecorView().setElevation(0f);
        }
        loadingDialog = d;
        d.show();
        // The window is sized after show() so the 64dp square applies to the displayed window.
        if (w != null) w.setLayout(dp(64), dp(64));
        // One full turn every 1100 ms, repeated forever at a constant speed until the hide path
        // cancels it.
        loadingRotation = ObjectAnimator.ofFloat(mark, "rotation", 0f, 360f);
        loadingRotation.setDuration(1100);
        loadingRotation.setRepeatCount(ValueAnimator.INFINITE);
        loadingRotation.setInterpolator(new LinearInterpolator());
        loadingRotation.start();
    }
    /**
     * Runs on a pull gesture in PullScroll. Nothing happens while a request runs. What is reloaded
     * depends on the tab, and every branch ends in render().
     */
    void pullRefresh() {
        if (busy) return;
        if (!api.authenticated) { toast("Sign in to refresh your account."); return; }
        if (tab.equals("Activity")) { loadHistory(); return; }
        // Clearing the cached profile and wallet before requireProfile lets the account page be
        // rebuilt by render once the callback runs.
        if (tab.equals("Account")) {
            customer.profile = null;
            customer.wallet = null;
            customer.requireProfile(this::render);
            return;
        }
        // Home and Services fetch the snapshot and the first unfiltered history page in one job,
        // wrapped in one JSONObject so a single task carries both results.
        task(() -> new JSONObject().put("snapshot", api.snapshot()).put("recent", api.history("", "", "", "", "", 1)), r -> {
            JSONObject data = (JSONObject) r;
            snapshot = data.getJSONObject("snapshot");
            recentRows = data.getJSONObject("recent").getJSONArray("items");
            recentLoaded = true;
            render();
        });
    }
    /**
     * A null or blank message becomes a generic prompt. The "Got it" button is added after sheet()
     * returns because its lambda needs the dialog d.
     */
    void toast(String m){Toast.makeText(this,m,Toast.LENGTH_SHORT).show();} void error(String s){ LinearLayout c=column(); pad(c,22); c.addView(text(s==null||s.trim().isEmpty()?"Please try again.":s,14,INK,false)); gap(c,20); Dialog d=sheet("Unable to complete",c); c.addView(button("Got it",true,()->d.dismiss())); }
    /**
     * Without a session, sign-in is shown instead of fetching.
     */
    void refresh(){ if(!api.authenticated){ login(); return; } task(()->api.snapshot(),r->{snapshot=(JSONObject)r; render();}); }

    /**
     * Rebuilds the whole screen from state every time. FLAG_SECURE is kept on while signed in and
     * cleared while signed out.
     */
    void render(){ root=column(); root.setBackgroundColor(BG); setContentView(root); if(api.authenticated) getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE); else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // System bar insets become root padding, so the header and the bottom bar stay clear of
        // the status and navigation bars.
        root.setOnApplyWindowInsetsListener((v,i)->{root.setPadding(i.getSystemWindowInsetLeft(),i.getSystemWindowInsetTop(),i.getSystemWindowInsetRight(),i.getSystemWindowInsetBottom());return i;});
        LinearLayout top=row(); top.setPadding(dp(16),dp(8),dp(16),dp(8)); top.setBackgroundColor(BG);
        headerAvatar=new FrameLayout(this); headerAvatar.setContentDescription("Profile");
        top.addView(headerAvatar,new LinearLayout.LayoutParams(dp(42),dp(42))); headerAvatar.setOnClickListener(v->{ tab="Account"; render(); });
        // bindIdentity runs only after both the avatar frame and the greeting column exist,
        // because it returns early when either is null.
        headerGreeting=column(); headerGreeting.setPadding(dp(10),0,0,0); grow(top,headerGreeting); bindIdentity();
        Icon notify=new Icon("bell",INK); pad(notify,11); ripple(notify,0x00ffffff,22); top.addView(notify,new LinearLayout.LayoutParams(dp(44),dp(44))); notify.setContentDescription("Notifications"); notify.setOnClickListener(v->notifications());
        root.addView(top);
        // The scroll area has zero height and weight 1, so it fills the space between the header
        // and the bottom bar. The switch fills body for the current tab.
        ScrollView scroll=new PullScroll(this); scroll.setFillViewport(true); scroll.setClipToPadding(false); body=column(); body.setPadding(dp(16),dp(14),dp(16),dp(18)); scroll.addView(body); root.addView(scroll,new LinearLayout.LayoutParams(-1,0,1)); switch(tab){case"Services":servicesPage();break;case"Activity":activityPage();break;case"Account":accountPage();break;default:home();} root.addView(bottomNavigation()); }
    /**
     * The profile avatar is shown only when signed in and a profile is loaded; otherwise a generic
     * user glyph is shown. The greeting uses the first whitespace-separated word of the trimmed
     * name, so a two-word name gives "Hi, " plus its first word. An empty name adds no greeting.
     */
    void bindIdentity(){ if(headerAvatar==null||headerGreeting==null) return; headerAvatar.removeAllViews(); View avatar; if(api.authenticated&&customer.profile!=null) avatar=customer.avatar(42); else { Icon user=new Icon("user",PURPLE); avatar=user; user.setBackground(box(SOFT,24)); pad(user,11); } headerAvatar.addView(avatar,new FrameLayout.LayoutParams(-1,-1)); headerGreeting.removeAllViews(); if(api.authenticated&&customer.profile!=null){ String name=clean(customer.profile,"name").trim(); if(!name.isEmpty()) headerGreeting.addView(text("Hi, "+name.split("\\s+")[0],15,INK,true)); } }
    LinearLayout bottomNavigation(){ LinearLayout n=row(); n.setPadding(dp(6),dp(6),dp(6),dp(6)); n.setBackgroundColor(SURFACE); n.setElevation(dp(1));
        String[] names={"Home","Services","Activity","Account"}, icons={"home","grid","history","user"};
        // Switching tabs is refused while a request runs. Otherwise every open sheet is closed and
        // the screen is rebuilt. The selected item is drawn in PURPLE with medium text, the others
        // in MUTED.
        for(int i=0;i<names.length;i++){ final String item=names[i]; boolean selected=tab.equals(item); LinearLayout cell=column(); cell.setGravity(Gravity.CENTER); ripple(cell,0x00ffffff,12); pad(cell,7); cell.addView(new Icon(icons[i],selected?PURPLE:MUTED),new LinearLayout.LayoutParams(dp(22),dp(22))); TextView t=text(item,10,selected?PURPLE:MUTED,selected); t.setGravity(Gravity.CENTER); cell.addView(t); n.addView(cell,new LinearLayout.LayoutParams(0,-2,1)); cell.setContentDescription(item); cell.setOnClickListener(v->{ if(busy){ toast("Please wait for the current request."); return; } for(Dialog dialog:new ArrayList<>(screens)) dialog.dismiss(); tab=item; render(); }); }
        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,dp(62)); p.setMargins(0,dp(1),0,0); n.setLayoutParams(p); return n; }
    /**
     * The detail line and its 6dp gap are added only when detail is not empty.
     */
    void heading(String eyebrow,String title,String detail){ TextView h=text(title,22,INK,true); body.addView(h); if(!detail.isEmpty()){gap(body,6);body.addView(text(detail,12,MUTED,false));} gap(body,18); }
    void home(){
        LinearLayout hero=column(); pad(hero,22); GradientDrawable heroBg=new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{BRAND,0xff3b0764}); heroBg.setCornerRadius(dp(24)); hero.setBackground(heroBg);
        LinearLayout head=row(); grow(head,text("Available balance",12,0xffe5d5ff,false));
        // The eye toggles hidden and rebuilds the whole screen, not just the balance label.
        Icon eye=new Icon(hidden?"eye-off":"eye",0xffffffff); eye.setContentDescription(hidden?"Show balance":"Hide balance"); pad(eye,10); ripple(eye,0x228955ca,12); head.addView(eye,new LinearLayout.LayoutParams(dp(44),dp(44))); eye.setOnClickListener(v->{hidden=!hidden;render();}); hero.addView(head);
        gap(hero,5);
        // The balance shows six bullets while hidden, otherwise walletBalance formatted by
        // ApiClient.money, with 0 when the key is missing. Signed out, a prompt replaces it.
        balanceLabel = text(api.authenticated?(hidden?"••••••":ApiClient.money(snapshot.optDouble("walletBalance",0))):"Sign in to view",34,0xffffffff,true);
        balanceLabel.setSingleLine(true);
        // Autosize shrinks the text from 34 down to 20 sp in steps of 1, so long amounts stay on
        // one line.
        balanceLabel.setAutoSizeTextTypeUniformWithConfiguration(20,34,1,TypedValue.COMPLEX_UNIT_SP);
        hero.addView(balanceLabel,new LinearLayout.LayoutParams(-1,dp(48)));
        // The add-money button is given the white marker background again, so it shows as a
        // bordered surface pill on the gradient.
        gap(hero,20); LinearLayout actions=row(); TextView add=button("+ Add money",false,()->{if(api.authenticated)customer.wallet();else login();}); add.setTextSize(13); ripple(add,0xffffffff,14); actions.addView(add,new LinearLayout.LayoutParams(-1,dp(44))); hero.addView(actions); body.addView(hero); gap(body,14);
        // Signed out, the page shows a sign-in card. Signed in, it shows a "View all" link to
        // Activity and at most five recent rows.
        serviceGrid(false); if(!api.authenticated){LinearLayout login=card(body); LinearLayout l=row(); LinearLayout copy=column(); copy.addView(text("Your Examplepay account",14,INK,true)); gap(copy,5); copy.addView(text("Sign in to pay and view your balance.",11,MUTED,false)); grow(l,copy); TextView btn=button("Sign in",true,()->login()); btn.setTextSize(12); btn.setMinHeight(dp(42)); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(dp(80),dp(44)); p.leftMargin=dp(10); l.addView(btn,p); login.addView(l);} else{ LinearLayout recentHead=row(); grow(recentHead,text("Recent transactions",15,INK,true)); TextView view=text("View all",11,PURPLE,true); recentHead.addView(view); view.setOnClickListener(v->{tab="Activity";render();}); body.addView(recentHead); gap(body,12); recentOrders(5); }
    }
    /**
     * Lays out the eight service tiles four per row, or all eight in one row on screens at least
     * 600dp wide. accent and soft are parallel to labels.
     */
    void serviceGrid(boolean detailed){ LinearLayout group=card(body); group.setPadding(dp(7),dp(10),dp(7),dp(10)); int accent[]={PURPLE,0xff337fd1,0xffd79316,0xff17a38a,0xffd2617d,0xff4771ba,0xff8855d7,0xffdb8132}; int soft[]={SOFT,0xffe9f3ff,0xfffff5de,0xffe5f8f2,0xffffedf2,0xffedf2ff,0xfff0eaff,0xfffff0e2}; boolean wide=getResources().getConfiguration().screenWidthDp>=600; int columns=wide?8:4;
        // Tiles 6 and 7 need a session and go through openSite, for example "/services/esim". The
        // others go to loadService, which asks for sign-in itself when needed.
        for(int r=0;r<labels.length;r+=columns){ LinearLayout lineRow=row(); for(int c=0;c<columns;c++){ int i=r+c; if(i>=labels.length) break; LinearLayout tile=column(); tile.setGravity(Gravity.CENTER); ripple(tile,0x00ffffff,12); Icon ic=new Icon(glyphs[i],accent[i]); ic.setBackground(box(soft[i],14)); pad(ic,10); tile.addView(ic,new LinearLayout.LayoutParams(dp(42),dp(42))); gap(tile,8); TextView lab=text(labels[i],10.5f,INK,false); lab.setSingleLine(true); lab.setGravity(Gravity.CENTER); lab.setAutoSizeTextTypeUniformWithConfiguration(9,11,1,TypedValue.COMPLEX_UNIT_SP); tile.addView(lab,new LinearLayout.LayoutParams(-1,dp(18))); lineRow.addView(tile,new LinearLayout.LayoutParams(0,dp(84),1)); tile.setContentDescription(labels[i]+" payment"); tile.setOnClickListener(v->{ if(i>=6) { if(!api.authenticated) login(); else openSite("/services/"+types[i]); } else loadService(types[i]); }); } group.addView(lineRow); } }
    /**
     * The international card reaches advanced.start through the "/dashboard" path.
     */
    void servicesPage(){ heading("","Services","Choose a payment service."); serviceGrid(true); LinearLayout local=card(body); local.addView(text("International services",18,INK,true)); gap(local,8); local.addView(text("International top-ups, eSIM and gift cards are available on Examplepay.",13,MUTED,false)); gap(local,16); TextView s=button("Explore international services",false,()->openSite("/dashboard")); local.addView(s); }
    /**
     * Builds the sections in order: the header with Refresh, a sign-in card when signed out, the
     * pending-order card, the search bar, a filter summary, then the rows or a loading or empty
     * card, and the pagination.
     */
    void activityPage(){ LinearLayout head=row(); grow(head,text("Transactions",22,INK,true)); TextView refresh=text("Refresh",12,PURPLE,true); refresh.setMinHeight(dp(44)); refresh.setGravity(Gravity.CENTER); head.addView(refresh); refresh.setOnClickListener(v->loadHistory()); body.addView(head); gap(body,12);
        if(!api.authenticated){ LinearLayout login=card(body); login.addView(text("Sign in to view transactions",16,INK,true)); gap(login,10); login.addView(button("Sign in",true,()->login())); return; }
        // Shown whenever a saved payment is still waiting for its reference, so it can be resent
        // with the same body and key.
        if(pendingRequest!=null){ LinearLayout pending=card(body); pending.addView(text("Payment confirmation needed",15,INK,true)); gap(pending,6); pending.addView(text("Resume your original order before making another payment.",12,MUTED,false)); gap(pending,12); pending.addView(button("Resume original order",true,()->resumeOrder())); }
        // Typed text becomes historyQuery only on the keyboard search action, which also resets to
        // page 1. The filter button passes the current text along, so choosing a filter applies it
        // too.
        LinearLayout controls=row(); controls.setBackground(box(0xffffffff,14)); controls.setPadding(dp(12),0,dp(4),0); controls.addView(new Icon("search",MUTED),new LinearLayout.LayoutParams(dp(19),dp(19))); EditText search=new EditText(this); search.setText(historyQuery); search.setHint("Search transactions"); search.setContentDescription("Search transactions"); search.setSingleLine(true); search.setTextSize(14); search.setTextColor(INK); search.setHintTextColor(MUTED); search.setInputType(InputType.TYPE_CLASS_TEXT); search.setPadding(dp(10),dp(10),dp(6),dp(10)); search.setBackgroundColor(0); search.setImeOptions(EditorInfo.IME_ACTION_SEARCH); controls.addView(search,new LinearLayout.LayoutParams(0,dp(48),1)); Runnable doSearch=()->{ historyQuery=search.getText().toString().trim(); historyPage=1; ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(search.getWindowToken(),0); loadHistory(); }; View sep=new View(this); sep.setBackgroundColor(LINE); controls.addView(sep,new LinearLayout.LayoutParams(dp(1),dp(22))); Icon filters=new Icon("filters",PURPLE); pad(filters,12); ripple(filters,0x00ffffff,12); filters.setContentDescription("Transaction filters"); controls.addView(filters,new LinearLayout.LayoutParams(dp(44),dp(44))); filters.setOnClickListener(v->{ ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(search.getWindowToken(),0); historyFilters(search.getText().toString().trim()); }); body.addView(controls,new LinearLayout.LayoutParams(-1,dp(50))); search.setOnEditorActionListener((v,action,event)->{ if(action==EditorInfo.IME_ACTION_SEARCH){doSearch.run();return true;} return false;}); gap(body,12);
        // The summary appears only when a status, category or start date is set; a search query
        // alone does not trigger it.
        if(!historyStatus.isEmpty()||!historyCategory.isEmpty()||!historyFrom.isEmpty()){ body.addView(text(historyRange+(historyCategory.isEmpty()?"":" · "+historyCategory)+(historyStatus.isEmpty()?"":" · "+historyStatus),11,MUTED,false)); gap(body,14);}
        // The fetch is posted rather than run during the build. The re-check inside the post skips
        // it when a request started or data arrived in the meantime.
        if(!historyLoaded){ LinearLayout loading=card(body); loading.addView(text("Loading transactions…",13,MUTED,false)); body.post(()->{ if(!busy&&!historyLoaded) loadHistory(); }); return; }
        if(historyRows.length()==0){ LinearLayout empty=card(body); empty.addView(text("No matching transactions",16,INK,true)); gap(empty,7); empty.addView(text("Try a different search or date range.",12,MUTED,false)); }
        else {
            String currentGroup = "";
            // Only consecutive rows are grouped: a date heading is added whenever a row's group
            // differs from the row before it, so the order of the server list decides the
            // headings.
            for(int i=0;i<historyRows.length();i++){ JSONObject order=historyRows.optJSONObject(i); if(order==null)continue; String group=dateGroup(order.optString("date")); if(!group.equals(currentGroup)){ currentGroup=group; TextView heading=text(group,12,MUTED,true); body.addView(heading); gap(body,10); } transactionRow(body,order); }
        }
        // Previous and Next are dimmed and disabled at the ends, and the lambdas check the bounds
        // again. Tapping the page counter opens jumpHistory.
        LinearLayout pagination=row(); TextView prev=button("Previous",false,()->{ if(historyPage>1){historyPage--;loadHistory();}}); prev.setEnabled(historyPage>1); prev.setAlpha(historyPage>1?1f:.4f); prev.setTextSize(11); grow(pagination,prev); TextView pageLabel=text(historyPage+" / "+historyPages,12,INK,true); pageLabel.setGravity(Gravity.CENTER); pageLabel.setMinWidth(dp(70)); pagination.addView(pageLabel); pageLabel.setOnClickListener(v->jumpHistory()); TextView next=button("Next",false,()->{ if(historyPage<historyPages){historyPage++;loadHistory();}}); next.setTextSize(11); next.setEnabled(historyPage<historyPages); next.setAlpha(historyPage<historyPages?1f:.4f); grow(pagination,next); body.addView(pagination);
    }
    /**
     * query carries the search text typed but not yet submitted. Each choice stores it in
     * historyQuery, closes this sheet and then picks a value or reloads.
     */
    void historyFilters(String query){
        LinearLayout content=column(); pad(content,18); content.addView(text("Filter transactions",19,INK,true)); gap(content,18); Dialog dialog=sheet("Filters",content);
        // labels and values are parallel; "All transactions" maps to an empty status, which
        // removes that filter. Any choice returns to page 1.
        TextView status=button("Status: "+(historyStatus.isEmpty()?"All transactions":historyStatus),false,()->{ dialog.dismiss(); String[] labels={"All transactions","Successful","Pending","Failed","Reversed"}, values={"","successful","pending","failed","reversed"}; new AlertDialog.Builder(this).setTitle("Transaction status").setItems(labels,(d,i)->{ historyQuery=query; historyStatus=values[i]; historyPage=1; loadHistory();}).show(); }); status.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT); content.addView(status); gap(content,10);
        TextView date=button("Date: "+historyRange,false,()->{ historyQuery=query; dialog.dismiss(); chooseHistoryDate(); }); date.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT); content.addView(date); gap(content,10);
        TextView service=button("Service: "+(historyCategory.isEmpty()?"All services":historyCategory),false,()->{ historyQuery=query; dialog.dismiss(); chooseHistoryService(); }); service.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT); content.addView(service); gap(content,18);
        // Reset returns every filter to its default, including "All time", and goes back to page
        // 1.
        content.addView(button("Reset filters",true,()->{ historyQuery=""; historyStatus=""; historyCategory=""; historyFrom=""; historyTo=""; historyRange="All time"; historyPage=1; dialog.dismiss(); loadHistory(); }));
    }
    /**
     * Fetches one history page for the filters as they are when the call starts.
     */
    void loadHistory() {
        if (!api.authenticated) { login(); return; }
        String q=historyQuery,s=historyStatus,c=historyCategory,f=historyFrom,t=historyTo;int p=historyPage;
        task(() -> api.history(q,s,c,f,t,p), r -> {
            // The result is used only if no filter or page changed while the request ran.
            // Otherwise historyLoaded is set to false, so the next render of Activity fetches
            // again with the current filters. pages is never allowed below 1.
            if(q.equals(historyQuery)&&s.equals(historyStatus)&&c.equals(historyCategory)&&f.equals(historyFrom)&&t.equals(historyTo)&&p==historyPage){JSONObject data=(JSONObject)r;historyRows=data.getJSONArray("items");historyPage=data.optInt("page",1);historyPages=Math.max(1,data.optInt("pages",1));historyLoaded=true;} else historyLoaded=false;
            render();
        });
    }
    /**
     * Converts an offset timestamp to a local date in the Africa/Lagos zone and compares it with
     * today in the same zone. It returns "Today" or "Yesterday", otherwise "dd MMM yyyy" with
     * English month names. Any parse failure gives "Transactions".
     */
    String dateGroup(String value){ try{ java.time.ZoneId z=java.time.ZoneId.of("Africa/Lagos"); java.time.LocalDate d=java.time.OffsetDateTime.parse(value).atZoneSameInstant(z).toLocalDate(); java.time.LocalDate t=java.time.LocalDate.now(z); if(d.equals(t))return"Today"; if(d.equals(t.minusDays(1)))return"Yesterday"; return d.format(java.time.format.DateTimeFormatter.ofPattern("dd MMM yyyy",Locale.ENGLISH)); }catch(Exception e){return"Transactions";} }
    /**
     * Formats the timestamp as a 12-hour clock time in the same zone. Callers use the empty result
     * to detect a timestamp that could not be parsed.
     */
    String transactionTime(String value){
        try{
            return java.time.OffsetDateTime.parse(value)
                    .atZoneSameInstant(java.time.ZoneId.of("Africa/Lagos"))
                    .format(java.time.format.DateTimeFormatter.ofPattern(
                            "h:mm a",Locale.ENGLISH));
        }catch(Exception e){
            return"";
        }
    }
    /**
     * Finds the locally saved order with the same reference to add device-side details. Orders
     * that ReceiptFacts.airtime does not accept show "amount", falling back to "_display_value"
     * and then 0.
     */
    double displayValue(JSONObject order) {
        String reference = order.optString("reference");
        JSONObject local = null;
        for (JSONObject saved : orders) {
            if (reference.equals(saved.optString("reference"))) { local = saved; break; }
        }
        String category = order.optString("category_code");
        String item = order.optString("title");
        String savedService = local == null ? "" : local.optString("_display_service");
        if (!ReceiptFacts.airtime(category, item, savedService)) return order.optDouble("amount", order.optDouble("_display_value", 0));
        // For orders that ReceiptFacts.airtime accepts, ReceiptFacts.face combines the server
        // face_value with the locally saved value; a positive result wins, otherwise the amount
        // fallback is used.
        double face = ReceiptFacts.face(order.optDouble("face_value", 0), local == null ? 0 : local.optDouble("_display_value", 0));
        return face > 0 ? face : order.optDouble("amount", order.optDouble("_display_value", 0));
    }
    /**
     * The title falls back from "title" to "_display_label" to a generic label, and the recipient
     * from "recipient" to "_display_recipient". Any status other than successful, failed or
     * reversed shows as Pending. A reference longer than 12 characters is shortened to "…" plus
     * its last 10, so a 20-character reference shows only characters 11 to 20. When the time
     * cannot be parsed, the footer reads "View receipt". A tap opens the receipt.
     */
    void transactionRow(LinearLayout parent,JSONObject order){ LinearLayout item=card(parent); ripple(item,0xffffffff,18); pad(item,16); String title=clean(order,"title"); if(title.isEmpty())title=clean(order,"_display_label"); if(title.isEmpty())title="Examplepay payment"; String recipient=clean(order,"recipient"); if(recipient.isEmpty())recipient=clean(order,"_display_recipient"); String status=order.optString("status","pending"); String reference=clean(order,"reference"); LinearLayout header=row(); header.addView(networkBadge(title,"history",38),new LinearLayout.LayoutParams(dp(38),dp(38))); LinearLayout main=column(); main.setPadding(dp(12),0,dp(6),0); TextView titleView=text(title,14,INK,true); titleView.setMaxLines(2); main.addView(titleView); gap(main,5); main.addView(text(recipient.isEmpty()?"View transaction details":recipient,12,MUTED,false)); grow(header,main); item.addView(header); gap(item,14); LinearLayout amountRow=row(); TextView value=text(ApiClient.money(displayValue(order)),18,INK,true); value.setSingleLine(true); value.setAutoSizeTextTypeUniformWithConfiguration(12,18,1,TypedValue.COMPLEX_UNIT_SP); grow(amountRow,value); int color=status.equals("successful")?0xff148661:status.equals("failed")?0xffc43b4d:PURPLE; TextView chip=text(status.equals("successful")?"Successful":status.equals("failed")?"Failed":status.equals("reversed")?"Reversed":"Pending",10,color,true); chip.setPadding(dp(9),dp(5),dp(9),dp(5)); chip.setBackground(box(status.equals("successful")?0xffe9f8ef:status.equals("failed")?0xffffedf0:SOFT,9)); amountRow.addView(chip); item.addView(amountRow); gap(item,12); View divider=new View(this); divider.setBackgroundColor(LINE); item.addView(divider,new LinearLayout.LayoutParams(-1,dp(1))); gap(item,10); LinearLayout meta=row(); String txTime=order.optString("date"); String transactionClock=transactionTime(txTime); grow(meta,text(transactionClock.isEmpty()?"View receipt":dateGroup(txTime)+" · "+transactionClock,10,MUTED,false)); meta.addView(text(reference.length()>12?"…"+reference.substring(reference.length()-10):reference,10,MUTED,false)); item.addView(meta); item.setContentDescription(title+", "+recipient+", "+status+", view receipt"); item.setOnClickListener(v->lookupReceipt(reference)); }
    /**
     * Compact row for the home list. Status is read through clean, so a missing status becomes ""
     * and shows as Pending. The amount is drawn in a fixed 90dp by 18dp box that autosizes from 12
     * down to 9.
     */
    void recentRow(LinearLayout parent,JSONObject order){ LinearLayout line=row(); line.setPadding(dp(12),dp(12),dp(12),dp(12)); ripple(line,0xffffffff,14); String title=clean(order,"title"); String recipient=clean(order,"recipient"); line.addView(networkBadge(title,"history",32),new LinearLayout.LayoutParams(dp(32),dp(32))); LinearLayout main=column(); main.setPadding(dp(10),0,dp(8),0); TextView name=text(title,12,INK,true); name.setMaxLines(1); name.setEllipsize(TextUtils.TruncateAt.END); main.addView(name); gap(main,5); main.addView(text(recipient+" · "+transactionTime(order.optString("date")),10,MUTED,false)); grow(line,main); LinearLayout money=column(); money.setGravity(Gravity.RIGHT); TextView value=text(ApiClient.money(displayValue(order)),12,INK,true); value.setSingleLine(); value.setAutoSizeTextTypeUniformWithConfiguration(9,12,1,TypedValue.COMPLEX_UNIT_SP); money.addView(value,new LinearLayout.LayoutParams(dp(90),dp(18))); gap(money,4); String status=clean(order,"status"); int statusColor=status.equals("successful")?0xff148661:status.equals("failed")?0xffc43b4d:PURPLE; money.addView(text(status.equals("successful")?"Successful":status.equals("failed")?"Failed":status.equals("reversed")?"Reversed":"Pending",9,statusColor,false)); line.addView(money); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2); p.bottomMargin=dp(8); parent.addView(line,p); line.setOnClickListener(v->lookupReceipt(order.optString("reference"))); }
    /**
     * The first render starts the fetch from a posted runnable, which checks the session, busy and
     * the loaded flag again. It re-renders only if the user is still on Home. At most maximum rows
     * are shown, and null entries are skipped.
     */
    void recentOrders(int maximum){ if(!recentLoaded){ LinearLayout loading=card(body); loading.addView(text("Loading recent activity…",13,MUTED,false)); body.post(()->{ if(api.authenticated&&!busy&&!recentLoaded) task(()->api.history("","","","","",1),r->{recentRows=((JSONObject)r).getJSONArray("items"); recentLoaded=true; if(tab.equals("Home")) render();}); }); return; } if(recentRows.length()==0){ LinearLayout empty=card(body); empty.addView(text("No transactions yet",15,INK,true)); gap(empty,6); empty.addView(text("Your account payments will appear here.",12,MUTED,false)); return; } for(int i=0;i<Math.min(maximum,recentRows.length());i++){ JSONObject item=recentRows.optJSONObject(i); if(item!=null) recentRow(body,item); } }
    /**
     * labels and values are parallel; index 0 clears the category filter. Any choice returns to
     * page 1.
     */
    void chooseHistoryService(){ String[] labels={"All services","Airtime","Data","Electricity","Cable","Education","Betting","eSIM","Gift cards"}, values={"","airtime","data","electricity","cable","education","betting","esim","giftcards"}; new AlertDialog.Builder(this).setTitle("Filter service").setItems(labels,(d,i)->{historyCategory=values[i];historyPage=1;loadHistory();}).setNegativeButton("Cancel",null).show(); }
    /**
     * All ranges end today in the Africa/Lagos zone and include both ends. "Last 7 days" starts
     * six days back, and "Last 30 days" starts 29 days back. "Last month" runs from the first to
     * the last day of the previous calendar month. "All time" clears both dates. Index 7 opens the
     * pickers instead.
     */
    void chooseHistoryDate(){ String[] labels={"All time","Today","Yesterday","Last 7 days","This month","Last 30 days","Last month","Custom range"}; new AlertDialog.Builder(this).setTitle("Date range").setItems(labels,(d,i)->{ if(i==7){chooseCustomDates();return;} java.time.LocalDate today=java.time.LocalDate.now(java.time.ZoneId.of("Africa/Lagos")), from=i==0?null:today, to=today; if(i==2){from=today.minusDays(1);to=from;} else if(i==3)from=today.minusDays(6); else if(i==4)from=today.withDayOfMonth(1); else if(i==5)from=today.minusDays(29); else if(i==6){to=today.withDayOfMonth(1).minusDays(1);from=to.withDayOfMonth(1);} historyFrom=from==null?"":from.toString(); historyTo=from==null?"":to.toString(); historyRange=labels[i]; historyPage=1; loadHistory(); }).setNegativeButton("Cancel",null).show(); }
    /**
     * Picks the start date, then the end date, with the second picker opening on the start date.
     * DatePickerDialog months are 0-based, hence m+1 and getMonthValue()-1. An end date equal to
     * the start date is accepted; an earlier one shows an error and keeps the old range.
     */
    void chooseCustomDates(){ java.time.LocalDate today=java.time.LocalDate.now(java.time.ZoneId.of("Africa/Lagos")); new DatePickerDialog(this,(v,y,m,dd)->{ java.time.LocalDate from=java.time.LocalDate.of(y,m+1,dd); new DatePickerDialog(this,(av,ay,am,ad)->{ java.time.LocalDate to=java.time.LocalDate.of(ay,am+1,ad); if(to.isBefore(from))error("End date must be after the start date."); else{historyFrom=from.toString();historyTo=to.toString();historyRange="Custom range";historyPage=1;loadHistory();}},y,m,dd).show(); },today.getYear(),today.getMonthValue()-1,today.getDayOfMonth()).show(); }
    /**
     * Input that is not a number or falls outside 1 to historyPages reaches the same catch, which
     * shows a toast and leaves the sheet open.
     */
    void jumpHistory(){ LinearLayout c=column(); pad(c,20); EditText page=field(c,"Page number","1 to "+historyPages,InputType.TYPE_CLASS_NUMBER); Dialog d=sheet("Jump to page",c); c.addView(button("Go",true,()->{ try{int value=Integer.parseInt(page.getText().toString()); if(value<1||value>historyPages)throw new Exception(); historyPage=value; d.dismiss(); loadHistory(); }catch(Exception e){toast("Enter a page between 1 and "+historyPages);}})); }
    /**
     * linkRow adds a tappable card that passes its path to openSite.
     */
    void accountPage(){ customer.account(); } void linkRow(String title,String path){ LinearLayout card=card(body); LinearLayout row=row(); grow(row,text(title,14,INK,true)); row.addView(new Icon("arrow",MUTED),new LinearLayout.LayoutParams(dp(20),dp(20))); card.addView(row); card.setOnClickListener(v->openSite(path)); }
    /**
     * Adds a label, an input with a 1dp LINE border on the page background, and 16dp of space
     * below it. Returns the input so callers can read it later.
     */
    EditText field(LinearLayout parent,String label,String hint,int type){ parent.addView(text(label,12,INK,true)); gap(parent,7); EditText edit=new EditText(this); edit.setTextSize(15); edit.setTextColor(INK); edit.setHintTextColor(MUTED); edit.setHint(hint); edit.setInputType(type); edit.setSingleLine(true); edit.setPadding(dp(14),dp(12),dp(14),dp(12)); GradientDrawable field=box(BG,14); field.setStroke(dp(1),LINE); edit.setBackground(field); edit.setMinHeight(dp(52)); parent.addView(edit,new LinearLayout.LayoutParams(-1,-2)); gap(parent,16); return edit; }
    /**
     * The exact title decides the style, so renaming one of these titles changes how that sheet
     * looks. Modal sheets sit at the bottom, are rounded, have a close icon and are capped at 66%
     * of screen height. The others fill the screen, have a back icon and their own bottom bar.
     * Sheets turn FLAG_SECURE on, and dismissing one clears it only when signed out.
     */
    Dialog sheet(String title,LinearLayout content){ getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE); boolean modal=title.equals("Filters")||title.equals("Loading")||title.equals("Confirm payment")||title.equals("Order recovery")||title.equals("Payment update")||title.equals("Processing payment")||title.equals("Unable to complete"); Dialog d=new Dialog(this,night?R.style.AppTheme_Dark:R.style.AppTheme); LinearLayout frame=column(); frame.setBackground(box(modal?0xffffffff:BG,modal?24:0)); LinearLayout top=row(); top.setPadding(dp(14),dp(9),dp(16),dp(9)); Icon close=new Icon(modal?"close":"back",INK); close.setContentDescription(modal?"Close":"Back"); pad(close,12); ripple(close,BG,14); top.addView(close,new LinearLayout.LayoutParams(dp(44),dp(44))); TextView heading=text(title,16,INK,true); heading.setGravity(Gravity.CENTER); grow(top,heading); top.addView(new Space(this),new LinearLayout.LayoutParams(dp(44),dp(44))); close.setOnClickListener(v->d.dismiss()); frame.addView(top); View line=new View(this); line.setBackgroundColor(LINE); frame.addView(line,new LinearLayout.LayoutParams(-1,dp(1))); ScrollView scroll=new ScrollView(this){@Override protected void onMeasure(int wSpec,int hSpec){if(modal){int max=(int)(getResources().getDisplayMetrics().heightPixels*0.66f);int mode=MeasureSpec.getMode(hSpec);int available=mode==MeasureSpec.UNSPECIFIED||MeasureSpec.getSize(hSpec)<=0?max:Math.min(max,MeasureSpec.getSize(hSpec));hSpec=MeasureSpec.makeMeasureSpec(available,MeasureSpec.AT_MOST);}super.onMeasure(wSpec,hSpec);}}; scroll.setFillViewport(!modal); scroll.addView(content); frame.addView(scroll,new LinearLayout.LayoutParams(-1,modal?-2:0,modal?0:1)); if(!modal) frame.addView(bottomNavigation()); d.setContentView(frame); screens.add(d); Window w=d.getWindow(); if(w!=null){w.setBackgroundDrawableResource(android.R.color.transparent);w.addFlags(WindowManager.LayoutParams.FLAG_SECURE);w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);} d.setOnDismissListener(v->{screens.remove(d);if(!api.authenticated)getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);});
        d.show();
        // The layout is set after show() so it applies. For modal sheets the top inset is ignored
        // because the sheet is anchored to the bottom; full-screen sheets pad for all four system
        // bars.
        if(w!=null){w.setLayout(-1,modal?-2:-1);w.setGravity(modal?Gravity.BOTTOM:Gravity.CENTER);w.getDecorView().setOnApplyWindowInsetsListener((v,i)->{frame.setPadding(i.getSystemWindowInsetLeft(),modal?0:i.getSystemWindowInsetTop(),i.getSystemWindowInsetRight(),i.getSystemWindowInsetBottom());return i;});w.getDecorView().requestApplyInsets();} return d; }
    /**
     * Opens a vault for this email and loads its saved orders and any pending payment, so a
     * payment left unfinished on this device can be resumed after sign-in. Cached lists, history,
     * profile and wallet are reset, so the next render fetches fresh data. A vault read failure
     * throws into task's error path.
     */
    void finishSignIn(String email,JSONObject snapshot)throws Exception{vault=new OrderVault(this,email);JSONObject stored=vault.load();orders.clear();JSONArray old=stored.optJSONArray("orders");if(old!=null){for(int i=0;i<old.length();i++)orders.add(old.getJSONObject(i));}pendingRequest=stored.optJSONObject("pending");pendingKey=pendingRequest==null?"":pendingRequest.optString("idempotency_key");this.snapshot=snapshot;recentLoaded=false;recentRows=new JSONArray();historyLoaded=false;historyRows=new JSONArray();historyPage=1; customer.profile=null;customer.avatar=null;customer.wallet=null;customer.pendingEmail=email;alerts.begin(email,snapshot);customer.loadHeader();render(); }
    /**
     * Both fields must be filled. The password field is cleared on the UI thread in a finally
     * block, whether sign-in succeeds or fails. When the API reports a second factor, a "_mfa"
     * marker is returned instead of a snapshot, and done routes to customer.mfa. The sheet closes
     * only on success.
     */
    void login(){ LinearLayout c=column(); pad(c,22); c.addView(text("Sign in to Examplepay",24,INK,true)); gap(c,8); c.addView(text("Access your wallet and everyday payments.",13,MUTED,false)); gap(c,22); EditText email=field(c,"Email address","you@example.com",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS); EditText pass=field(c,"Password","",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD); pass.setTransformationMethod(PasswordTransformationMethod.getInstance()); Dialog d=sheet("Sign in",c); c.addView(button("Sign in securely",true,()->{ String e=email.getText().toString().trim(), p=pass.getText().toString(); if(e.isEmpty()||p.isEmpty()){toast("Enter your email and password.");return;} task(()->{try{api.login(e,p);return api.mfaPending?new JSONObject().put("_mfa",true):api.snapshot();}finally{runOnUiThread(()->pass.setText(""));}},r->{d.dismiss();JSONObject j=(JSONObject)r;if(j.optBoolean("_mfa"))customer.mfa(e);else finishSignIn(e,j);});})); gap(c,10); c.addView(button("Forgot password?",false,()->customer.forgot())); gap(c,10); c.addView(button("Create account",false,()->{d.dismiss();customer.register();})); }
    /**
     * Fetches a fresh snapshot, updates the cached one, feeds it to alerts.ingest and lists its
     * "items" array.
     */
    void notifications(){ if(!api.authenticated){login();return;} task(()->api.snapshot(),r->{snapshot=(JSONObject)r;alerts.ingest(snapshot);showNotifications(snapshot.optJSONArray("items"));}); }
    /**
     * Shows at most 50 entries, skipping nulls. The message falls back from "message" to "body",
     * and the time from "created_at" to "timestamp". A time that parses is shown as a date group
     * and a clock time; otherwise the raw value is shown.
     */
    void showNotifications(JSONArray items){ LinearLayout c=column(); pad(c,18); if(items==null||items.length()==0){
        LinearLayout empty=column();
        empty.setGravity(Gravity.CENTER);
        empty.setPadding(dp(24),dp(70),dp(24),dp(50));
        Icon bell=new Icon("bell",PURPLE);
        bell.setBackground(box(SOFT,26));pad(bell,14);
        empty.addView(bell,new LinearLayout.LayoutParams(dp(64),dp(64)));
        gap(empty,20);empty.addView(text("You're all caught up",20,INK,true));gap(empty,9);
        TextView detail=text("Your payment and account updates will appear here.",13,MUTED,false);detail.setGravity(Gravity.CENTER);empty.addView(detail);
        c.addView(empty);
    } else{
        c.addView(text("Your updates",21,INK,true));gap(c,8);c.addView(text("Payments and account activity",12,MUTED,false));gap(c,20);
        for(int i=0;i<Math.min(50,items.length());i++){JSONObject n=items.optJSONObject(i);if(n==null)continue;
            LinearLayout row=card(c);
            LinearLayout top=row();
            Icon ic=new Icon("bell",PURPLE);ic.setBackground(box(SOFT,12));pad(ic,9);
            top.addView(ic,new LinearLayout.LayoutParams(dp(36),dp(36)));
            LinearLayout text=column();text.setPadding(dp(12),0,0,0);text.addView(text(n.optString("title","Account update"),14,INK,true));
            String message=clean(n,"message");if(message.isEmpty())message=clean(n,"body");
            if(!message.isEmpty()){gap(text,8);text.addView(text(message,12,MUTED,false));}
            String when=clean(n,"created_at");if(when.isEmpty())when=clean(n,"timestamp");
            if(!when.isEmpty()){gap(text,10);String time=transactionTime(when);if(!time.isEmpty())when=dateGroup(when)+" · "+time;text.addView(text(when,10,MUTED,false));}
            grow(top,text);
            // An entry counts as unread only if the key is present: "read" set to false, or
            // "read_at" set to JSON null. A missing key gets no dot.
            if((n.has("read")&&!n.optBoolean("read"))||(n.has("read_at")&&n.isNull("read_at"))){
                View unread=new View(this);unread.setBackground(box(PURPLE,4));top.addView(unread,new LinearLayout.LayoutParams(dp(7),dp(7)));
            }
            row.addView(top);
        }
    } sheet("Notifications",c); }
    /**
     * Flattens the categories' "products" arrays into products. Each product is copied through its
     * string form, so adding "_category" leaves the fetched data untouched. Categories without a
     * name fall back to "Available plans". An empty result only shows a toast.
     */
    void loadService(String key){ if(!api.authenticated){login();return;}service=key; task(()->api.catalogue(key),r->{JSONArray cats=(JSONArray)r;products=new JSONArray();for(int i=0;i<cats.length();i++){JSONArray inner=cats.getJSONObject(i).optJSONArray("products");if(inner!=null)for(int j=0;j<inner.length();j++){JSONObject p=new JSONObject(inner.getJSONObject(j).toString());p.put("_category",cats.getJSONObject(i).optString("name","Available plans"));products.put(p);}} if(products.length()==0)toast("No available plans right now.");else chooseProduct();}); }
    /**
     * Lower-cases the name and searches it for known network and provider keywords to choose a
     * logo. A later match replaces an earlier one. With no match, image stays 0 and the fallback
     * glyph is used.
     */
    View networkBadge(String value,String fallback,int pixels){
        String name=value==null?"":value.toLowerCase(Locale.ROOT);
        // The third network keyword is matched only as a whole word by the regex, not as part of a
        // longer word.
        int image=name.contains("mtn")?R.drawable.network_mtn:name.contains("airtel")?R.drawable.network_airtel:name.matches(".*\\bglo\\b.*")?R.drawable.network_glo:(name.contains("t2")||name.contains("9mobile")||name.contains("etisalat"))?R.drawable.network_t2:0;
        // Electricity and cable provider logos take precedence over a network match.
        if(name.contains("aba")) image=R.drawable.provider_aba_electric;
        if(name.contains("abuja")) image=R.drawable.provider_abuja_electric;
        if(name.contains("benin")) image=R.drawable.provider_benin_electric;
        if(name.contains("eko")) image=R.drawable.provider_eko_electric;
        if(name.contains("enugu")) image=R.drawable.provider_enugu_electric;
        if(name.contains("ibadan")) image=R.drawable.provider_ibadan_electric;
        if(name.contains("ikeja")) image=R.drawable.provider_ikeja_electric;
        if(name.contains("jos")) image=R.drawable.provider_jos_electric;
        if(name.contains("kaduna")) image=R.drawable.provider_kaduna_electric;
        if(name.contains("kano")) image=R.drawable.provider_kano_electric;
        if(name.contains("port harcourt")||name.contains("port-harcourt")) image=R.drawable.provider_port_harcourt_electric;
        if(name.contains("yola")) image=R.drawable.provider_yola_electric;
        // The TV provider checks come last, so they win over every earlier match.
        if(name.contains("dstv")) image=R.drawable.provider_dstv;
        if(name.contains("gotv")) image=R.drawable.provider_gotv;
        if(name.contains("startimes")) image=R.drawable.provider_startimes;
        // No logo: the fallback glyph on a rounded SOFT tile, the same shape as the logo tiles.
        if(image==0){ Icon icon=new Icon(fallback,PURPLE); icon.setBackground(box(SOFT,13)); pad(icon,10); return icon; }
        ImageView logo=new ImageView(this); logo.setImageResource(image); logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // One logo gets a colored backing and the rest get white. Padding differs per logo so they
        // fill the tile evenly.
        GradientDrawable shape=new GradientDrawable(); shape.setColor(image==R.drawable.network_mtn?0xffffcb05:0xffffffff); shape.setCornerRadius(dp(13)); logo.setBackground(shape);
        logo.setClipToOutline(true); pad(logo,image==R.drawable.network_t2?0:image==R.drawable.network_mtn?5:4); logo.setContentDescription(value+" logo"); return logo;
    }
    /**
     * Groups products by "network", or by "name" when network is empty, keeping first-seen order.
     * Groups are then sorted by the "rank" of their first product, with a missing rank counting as
     * 999 so it sorts last; equal ranks keep their original order. Tapping a group opens
     * chooseType with that group's products.
     */
    void chooseProduct(){
        LinkedHashMap<String,ArrayList<JSONObject>> groups=new LinkedHashMap<>();
        for(int i=0;i<products.length();i++){ JSONObject p=products.optJSONObject(i); if(p==null)continue; String key=p.optString("network",""); if(key.isEmpty())key=p.optString("name"); groups.computeIfAbsent(key,k->new ArrayList<>()).add(p); }
        ArrayList<String> names=new ArrayList<>(groups.keySet()); names.sort((a,b)->Integer.compare(groups.get(a).get(0).optInt("rank",999),groups.get(b).get(0).optInt("rank",999)));
        LinearLayout c=column(); c.setPadding(dp(16),dp(12),dp(16),dp(20)); c.addView(text((service.equals("data")||service.equals("airtime"))?"Select your network":"Select your provider",12,MUTED,false)); gap(c,10);
        // One column on phones and two on screens at least 600dp wide.
        boolean grid=getResources().getConfiguration().screenWidthDp>=600; int columns=grid?2:1;
        for(int row=0;row<names.size();row+=columns){ LinearLayout line=row(); for(int column=0;column<columns;column++){ int i=row+column; if(i>=names.size())break; String name=names.get(i); String label=groups.get(name).get(0).optString("label",name);
            LinearLayout item=column(); LinearLayout d=row(); d.setPadding(dp(8),dp(14),dp(8),dp(14)); ripple(d,0x00ffffff,12); d.addView(networkBadge(label,"phone",40),new LinearLayout.LayoutParams(dp(60),dp(40))); TextView t=text(label,15,INK,true); t.setPadding(dp(16),0,dp(12),0); t.setMaxLines(2); grow(d,t); Icon chev=new Icon("back",MUTED); chev.setRotation(180); d.addView(chev,new LinearLayout.LayoutParams(dp(18),dp(18))); item.addView(d,new LinearLayout.LayoutParams(-1,-2)); View divider=new View(this); divider.setBackgroundColor(LINE); LinearLayout.LayoutParams dp2=new LinearLayout.LayoutParams(-1,dp(1)); dp2.leftMargin=dp(84); item.addView(divider,dp2); LinearLayout.LayoutParams ip=new LinearLayout.LayoutParams(0,-2,1); if(columns>1)ip.setMargins(0,0,dp(16),0); line.addView(item,ip); d.setContentDescription("Select "+label); d.setOnClickListener(v->chooseType(label,groups.get(name))); }
            // Short final rows are padded with weighted Spaces, so the last item keeps the same
            // width as those above.
            while(line.getChildCount()<columns) line.addView(new Space(this),new LinearLayout.LayoutParams(0,1,1)); c.addView(line); }
        // The sheet title follows service; any other service gets "Choose provider".
        sheet(service.equals("data")?"Buy data":service.equals("airtime")?"Buy airtime":service.equals("cable")?"Cable TV":service.equals("electricity")?"Electricity":service.equals("education")?"Education":"Choose provider",c);
    }
    /**
     * A group with a single product skips this step. The bundle title is "_category" with a
     * leading "Data " removed, falling back to the product name. The count is taken from the
     * product's "variations".
     */
    void chooseType(String network,ArrayList<JSONObject> choices){ if(choices.size()==1){choosePlan(choices.get(0));return;} LinearLayout c=column();pad(c,18); LinearLayout h=row(); h.addView(networkBadge(network,"wifi",44),new LinearLayout.LayoutParams(dp(44),dp(44))); LinearLayout name=column(); name.setPadding(dp(12),0,0,0); name.addView(text(network+" data",21,INK,true)); gap(name,6); name.addView(text("Choose your bundle type",12,MUTED,false)); grow(h,name); c.addView(h); gap(c,22); for(JSONObject p:choices){LinearLayout row=card(c);ripple(row,0xffffffff,18);LinearLayout r=row();Icon ic=new Icon("wifi",PURPLE);ic.setBackground(box(SOFT,12));pad(ic,9);r.addView(ic,new LinearLayout.LayoutParams(dp(36),dp(36)));LinearLayout text=column();text.setPadding(dp(12),0,dp(8),0);text.addView(text(p.optString("_category",p.optString("name")).replaceFirst("^Data ",""),16,INK,true));JSONArray vars=p.optJSONArray("variations");gap(text,6);text.addView(text(vars==null?"View bundles":vars.length()+" available bundles",11,MUTED,false));grow(r,text);Icon chev=new Icon("back",MUTED);chev.setRotation(180);r.addView(chev,new LinearLayout.LayoutParams(dp(18),dp(18)));row.addView(r);row.setOnClickListener(v->choosePlan(p));} sheet("Bundle type",c);}
    /**
     * Sets currentProvider, which confirm and sendOriginal use later. A single variation without
     * options goes straight to the form. Otherwise every variation gets a card. The search hides
     * cards whose lower-cased name does not contain the typed text; cards and labels share the
     * same index.
     */
    void choosePlan(JSONObject provider){ currentProvider=provider.optString("name",""); JSONArray vars=provider.optJSONArray("variations"); if(vars==null||vars.length()==0){toast("No available plans.");return;} if(vars.length()==1){JSONObject v=vars.optJSONObject(0);if(v!=null&&(v.optJSONArray("options")==null||v.optJSONArray("options").length()==0)){selectedPlan=v;orderForm(provider);return;}} LinearLayout c=column();pad(c,18); LinearLayout selected=card(c); LinearLayout r=row(); r.addView(networkBadge(currentProvider,"wifi",38),new LinearLayout.LayoutParams(dp(38),dp(38))); TextView networkName=text(currentProvider,16,INK,true); networkName.setPadding(dp(12),0,0,0); grow(r,networkName); selected.addView(r); gap(selected,10); selected.addView(text(provider.optString("_category","Select a plan"),12,MUTED,false)); EditText search=field(c,"Find a plan","Search size or validity",InputType.TYPE_CLASS_TEXT); LinearLayout list=column(); c.addView(list); ArrayList<View> cards=new ArrayList<>(); ArrayList<String> labels=new ArrayList<>(); for(int i=0;i<vars.length();i++){JSONObject v=vars.optJSONObject(i);if(v==null)continue;LinearLayout card=card(list);ripple(card,0xffffffff,16);LinearLayout rr=row();TextView nameText=text(v.optString("name"),14,INK,true);nameText.setMaxLines(2);grow(rr,nameText);TextView price=text(ApiClient.money(v.optDouble("price")),14,PURPLE,true);price.setPadding(dp(10),0,0,0);rr.addView(price);card.addView(rr);card.setOnClickListener(x->{selectedPlan=v;orderForm(provider);});cards.add(card);labels.add(v.optString("name").toLowerCase(Locale.ROOT));} search.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int cc){}public void onTextChanged(CharSequence s,int a,int b,int cc){String q=s.toString().toLowerCase(Locale.ROOT);for(int i=0;i<cards.size();i++)cards.get(i).setVisibility(labels.get(i).contains(q)?View.VISIBLE:View.GONE);}public void afterTextChanged(Editable s){}}); sheet("Select plan",c); }
    /**
     * The recipient label depends on service. Airtime, electricity and betting are variable-price
     * and get an amount input with live thousands grouping.
     */
    void orderForm(JSONObject provider){ LinearLayout c=column(); pad(c,20); LinearLayout h=row(); h.addView(networkBadge(provider.optString("name"),"phone",42),new LinearLayout.LayoutParams(dp(42),dp(42))); LinearLayout n=column(); n.setPadding(dp(12),0,0,0); n.addView(text(provider.optString("name"),15,INK,true)); gap(n,5); n.addView(text(selectedPlan.optString("name"),12,MUTED,false)); grow(h,n); c.addView(h); gap(c,22); EditText recipient=field(c,service.equals("electricity")?"Meter number":service.equals("cable")?"Smartcard / IUC":service.equals("betting")?"Betting account ID":"Phone number","Enter recipient",InputType.TYPE_CLASS_PHONE); EditText amount=null; boolean variablePrice=service.equals("airtime")||service.equals("electricity")||service.equals("betting"); if(variablePrice){ amount=field(c,"Amount (NGN)","e.g. 1,000",InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL); formatAmount(amount); }
        // The meter spinner is added to the screen only for electricity, but it is always read,
        // and its default position 0 means prepaid. Option labels start with "No additional
        // option", so spinner position i maps to options[i-1].
        Spinner meter=new Spinner(this); if(service.equals("electricity")){meter.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,new String[]{"Prepaid","Postpaid"}));c.addView(meter);gap(c,15);} JSONArray options=selectedPlan.optJSONArray("options"); Spinner option=new Spinner(this); ArrayList<String> labels=new ArrayList<>(); labels.add("No additional option"); if(options!=null)for(int i=0;i<options.length();i++){JSONObject o=options.optJSONObject(i);if(o!=null)labels.add(o.optString("name")+" · "+ApiClient.money(o.optDouble("price")));} if(options!=null&&options.length()>0){c.addView(text("Additional option",12,INK,true));option.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,labels));c.addView(option,new LinearLayout.LayoutParams(-1,dp(50)));gap(c,16);} EditText amountField=amount; sheet("Payment details",c);
        // Checks the phone number (a 0 followed by ten digits for airtime and data), then a
        // non-empty recipient, then a finite positive amount with commas removed, so "1,500.5"
        // becomes 1500.5. Fixed-price plans round price plus option to cents; a 1000 price with a
        // 99.999 option gives 1100.0. Variable prices go through NativeOrder.price. The body keeps
        // the typed amount, not the final one. Cable, electricity and betting are verified through
        // /api/validate first, and the verified name is shown in confirm.
        c.addView(button("Review payment",true,()->{try{String value=recipient.getText().toString().trim(); if((service.equals("airtime")||service.equals("data"))&&!value.matches("0[0-9]{10}")) throw new Exception("Enter an eleven digit Nigerian number."); if(value.isEmpty()) throw new Exception("Enter the recipient."); double typed=variablePrice?Double.parseDouble(amountField.getText().toString().replace(",","")):selectedPlan.optDouble("price"); if(!Double.isFinite(typed)||typed<=0) throw new Exception("Enter a valid amount."); int selectedIndex=option.getSelectedItemPosition(); JSONObject opt=selectedIndex<=0||options==null?null:options.getJSONObject(selectedIndex-1); double add=opt==null?0:opt.optDouble("price",0); double finalAmount=variablePrice?NativeOrder.price(typed,selectedPlan.optJSONObject("pricing_rules"),add):Math.round((typed+add)*100.0)/100.0; JSONObject base=new JSONObject().put("option_id",opt==null?0:opt.optInt("id")).put("plan_id",selectedPlan.get("id")).put("recipient",value).put("amount",typed).put("meter_type",meter.getSelectedItemPosition()==1?"postpaid":"prepaid").put("subscription_type","change"); if(service.equals("cable")||service.equals("electricity")||service.equals("betting")){ task(()->new JSONObject(api.request("POST","/api/validate",base)),r->{JSONObject j=(JSONObject)r;if(!j.optBoolean("verified"))error(j.optString("message","Account could not be verified."));else confirm(base,finalAmount,j.optString("name","Verified account")); }); } else confirm(base,finalAmount,value); }catch(Exception e){error(e.getMessage());}})); }
    /**
     * The inner busy flag stops setText from re-entering this watcher. Commas are removed and the
     * whole part is regrouped, so "1234567.5" becomes "1,234,567.5", and the cursor moves to the
     * end. Text with more than one dot or more than nine whole digits is left as typed, and parse
     * errors are ignored.
     */
    void formatAmount(EditText field){ field.addTextChangedListener(new TextWatcher(){boolean busy;public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void onTextChanged(CharSequence s,int a,int b,int c){}public void afterTextChanged(Editable e){ if(busy)return; String raw=e.toString().replace(",",""); if(raw.isEmpty())return; try{ String[] parts=raw.split("\\.",-1); if(parts.length>2||parts[0].length()>9)return; long whole=Long.parseLong(parts[0]); String formatted=String.format(Locale.US,"%,d",whole)+(parts.length==2?"."+parts[1]:""); if(!formatted.equals(e.toString())){ busy=true; field.setText(formatted); field.setSelection(formatted.length()); busy=false; } }catch(Exception ignored){ busy=false; } }}); }
    /**
     * Rejects a value that is not finite or not positive, tags the body with its native path and
     * value, and calls NativeOrder.endpoint on it. selectedPlan becomes a stub holding only a
     * name, and currentProvider is cleared, so confirm shows no provider header.
     */
    void specialCheckout(String path,JSONObject body,double value,String plan,String recipient)throws Exception{ if(!Double.isFinite(value)||value<=0)throw new Exception("This service needs a valid price."); body.put("_native_path",path).put("_native_value",value); NativeOrder.endpoint(body); selectedPlan=new JSONObject().put("name",plan); currentProvider=""; confirm(body,value,recipient); }
    /**
     * Pay is refused while a request runs or another payment is pending. A new UUID is used as
     * both idempotency_key and request_ref, and a copy of the body is saved to the vault before
     * sending, so resumeOrder can resend the same body and key if no result arrives. If the save
     * or the setup fails, the pending state is cleared again. The body object passed in is changed
     * in place.
     */
    void confirm(JSONObject body,double value,String recipient){ LinearLayout c=column(); pad(c,22); if(!currentProvider.isEmpty()){LinearLayout p=row();p.addView(networkBadge(currentProvider,"phone",36),new LinearLayout.LayoutParams(dp(36),dp(36)));TextView pn=text(currentProvider,14,INK,true);pn.setPadding(dp(10),0,0,0);grow(p,pn);c.addView(p);gap(c,18);} c.addView(text(ApiClient.money(value),30,INK,true)); gap(c,10); c.addView(text(selectedPlan.optString("name"),17,INK,true)); gap(c,5); c.addView(text(recipient,14,MUTED,false)); gap(c,20); EditText pin=field(c,"Transaction PIN","Required if enabled on your account",InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD); pin.setTransformationMethod(PasswordTransformationMethod.getInstance()); c.addView(text("Check the recipient and value before confirming. Your Examplepay account price applies.",12,MUTED,false)); gap(c,16); Dialog d=sheet("Confirm payment",c); c.addView(button("Pay "+ApiClient.money(value),true,()->{ if(busy){toast("Please wait for the current request.");return;} if(pendingRequest!=null){error("An earlier order needs confirmation. Resume it from Activity before starting another payment.");return;} try{ if(vault==null)throw new Exception("Sign in again before paying."); pendingKey=UUID.randomUUID().toString(); body.put("idempotency_key",pendingKey).put("request_ref",pendingKey); pendingRequest=new JSONObject(body.toString()); vault.save(pendingRequest,orders); sendOriginal(pin,d);}catch(Exception e){pendingRequest=null;pendingKey="";error(e.getMessage());}})); }
    /**
     * Resends pendingRequest exactly as saved, asking only for the PIN again.
     */
    void resumeOrder(){ if(!api.authenticated||vault==null){login();return;} LinearLayout c=column(); pad(c,22); c.addView(text("Resume the original request",20,INK,true)); gap(c,10); c.addView(text("The exact saved recipient, plan, amount and order key are reused. Examplepay’s idempotency check returns an accepted order instead of debiting it twice.",13,MUTED,false)); gap(c,16); EditText pin=field(c,"Transaction PIN","Re-enter your PIN if enabled",InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD); pin.setTransformationMethod(PasswordTransformationMethod.getInstance()); Dialog d=sheet("Order recovery",c); c.addView(button("Confirm original order",true,()->sendOriginal(pin,d))); }
    /**
     * Works on a copy of the saved request, so the PIN goes only into the copy and never reaches
     * the vault. The PIN input is emptied and the confirm sheet closed before sending. The
     * progress sheet is kept in operationDialog so showNetworkActivity(false) closes it when the
     * task ends.
     */
    void sendOriginal(EditText pin,Dialog d){ if(busy){toast("Please wait for the current request.");return;} if(pendingRequest==null||vault==null){error("No saved order to resume.");return;} try{ JSONObject body=new JSONObject(pendingRequest.toString()); body.put("pin",pin.getText().toString()); pin.setText(""); d.dismiss(); LinearLayout progress=column(); pad(progress,24); progress.addView(new ProgressBar(this),new LinearLayout.LayoutParams(dp(40),dp(40))); gap(progress,18); progress.addView(text("Confirming your payment",20,INK,true)); gap(progress,10); progress.addView(text("Your request has been sent. Wait for the result before paying again.",13,MUTED,false)); operationDialog=sheet("Processing payment",progress);
        // The finally blocks remove the PIN from both request objects whatever happens. A response
        // with a reference is added to orders once (duplicates by reference are skipped), and the
        // pending request is cleared and saved away. A response without a reference leaves it
        // pending for a later resume. Caches are then reset, the view moves to Activity, all
        // sheets close, and the result sheet opens.
        task(()->{try{JSONObject special=NativeOrder.body(body);try{return new JSONObject(api.request("POST",NativeOrder.endpoint(body),special));}finally{special.remove("pin");}}finally{body.remove("pin");}},r->{JSONObject response=(JSONObject)r;response.put("_display_recipient",NativeOrder.recipient(body)).put("_display_value",NativeOrder.value(body)).put("_display_network",currentProvider).put("_display_service",service).put("_display_label",selectedPlan!=null?selectedPlan.optString("name","Examplepay payment"):"Examplepay payment");String reference=response.optString("reference"); if(!reference.isEmpty()){boolean known=false;for(JSONObject order:orders)if(order.optString("reference").equals(reference))known=true;if(!known)orders.add(response);pendingRequest=null;pendingKey="";vault.save(null,orders);} if(response.has("walletBalance"))snapshot.put("walletBalance",response.optDouble("walletBalance")); d.dismiss(); recentLoaded=false; historyLoaded=false; historyPage=1; tab="Activity"; for(Dialog other:new ArrayList<>(screens)) other.dismiss(); render(); paymentResult(response); });
    }catch(Exception e){error(e.getMessage());}}
    /**
     * Returns "" for a missing key, JSON null or the literal text "null" in any case; other values
     * are turned into trimmed strings.
     */
    String clean(JSONObject j,String name){Object v=j.opt(name);if(v==null||v==JSONObject.NULL)return"";String s=String.valueOf(v).trim();return s.equalsIgnoreCase("null")?"":s;}
    void copyReference(String value){ClipboardManager clipboard=(ClipboardManager)getSystemService(CLIPBOARD_SERVICE);clipboard.setPrimaryClip(ClipData.newPlainText("Examplepay reference",value));toast("Reference copied");}
    /**
     * "successful" and "failed" get their own icon and title, and every other status reads as
     * processing. The server message is shown unless the payment succeeded. The receipt and copy
     * buttons appear only when there is a reference. They are added after sheet() returns because
     * their lambdas need d.
     */
    void paymentResult(JSONObject object){String status=clean(object,"status");String reference=clean(object,"reference");LinearLayout c=column();pad(c,24);boolean success=status.equals("successful");boolean failed=status.equals("failed");Icon icon=new Icon(success?"check":failed?"cross":"history",success?0xff14966d:failed?0xffc43b4d:PURPLE);icon.setBackground(box(success?0xffe5f7ee:SOFT,30));pad(icon,15);LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(dp(64),dp(64));p.gravity=Gravity.CENTER;c.addView(icon,p);gap(c,18);TextView title=text(success?"Payment successful":failed?"Payment failed":"Payment processing",23,INK,true);title.setGravity(Gravity.CENTER);c.addView(title);gap(c,10);String recipient=clean(object,"_display_recipient");if(!recipient.isEmpty()){TextView person=text(recipient,15,MUTED,false);person.setGravity(Gravity.CENTER);c.addView(person);gap(c,16);}if(object.optDouble("_display_value",0)>0){TextView amount=text(ApiClient.money(object.optDouble("_display_value")),29,INK,true);amount.setGravity(Gravity.CENTER);c.addView(amount);gap(c,18);}if(!success){c.addView(text(clean(object,"message"),13,MUTED,false));gap(c,14);}Dialog d=sheet("Payment update",c);if(!reference.isEmpty()){c.addView(button("View receipt",true,()->{d.dismiss();lookupReceipt(reference);}));gap(c,10);c.addView(button("Copy reference",false,()->copyReference(reference)));}gap(c,12);c.addView(button("Done",false,()->{d.dismiss();tab="Activity";render();}));}
    /**
     * The reference must be 1 to 190 letters, digits, underscores or hyphens before it is put into
     * the URL path. A receipt counts only when "ok" is true and "data" is present. The new status
     * is copied onto the matching local orders, which are saved along with the current pending
     * request, and the matched order is passed to the receipt view.
     */
    void lookupReceipt(String reference){ if(!api.authenticated){login();return;} if(!reference.matches("[A-Za-z0-9_-]{1,190}")){toast("Enter a valid transaction reference.");return;} task(()->new JSONObject(api.request("GET","/api/transactions/"+reference+"/receipt",null)),r->{JSONObject receipt=(JSONObject)r;JSONObject data=receipt.optJSONObject("data");if(!receipt.optBoolean("ok")||data==null){error(receipt.optString("message","Receipt unavailable."));return;}JSONObject local=null;for(JSONObject o:orders)if(reference.equals(o.optString("reference"))){o.put("status",data.optString("status","pending"));local=o;}if(vault!=null)vault.save(pendingRequest,orders);new ReceiptView(this).show(reference,data,local);}); }
    /**
     * Skips blank values and the literal "null", so receipts omit missing fields instead of
     * showing empty labels.
     */
    void receiptField(LinearLayout c,String label,String value){ if(value==null||value.trim().isEmpty()||value.trim().equalsIgnoreCase("null"))return; c.addView(text(label.toUpperCase(Locale.US),10,MUTED,true)); gap(c,4); TextView valueView=text(value,14,INK,false); valueView.setTextIsSelectable(true); c.addView(valueView); gap(c,16); }
    /**
     * Only request 601 with RESULT_OK and data is handled; its URI goes to customer.photoSelected.
     */
    @Override protected void onActivityResult(int request,int result,Intent data){ super.onActivityResult(request,result,data); if(request==601&&result==RESULT_OK&&data!=null)customer.photoSelected(data.getData()); }
    /**
     * Back closes the topmost sheet first, then returns to Home from another tab, and only on Home
     * leaves the activity.
     */
    @Override public void onBackPressed(){ if(!screens.isEmpty()){screens.get(screens.size()-1).dismiss();return;} if(!tab.equals("Home")){tab="Home";render();}else super.onBackPressed(); }
    /**
     * Hides the spinner and closes the sheets before the executors are shut down, then calls
     * api.clear. A job still running is interrupted by shutdownNow, and any callback it posts
     * skips UI work because isDestroyed() is true.
     */
    @Override protected void onDestroy(){alerts.close();showNetworkActivity(false);for(Dialog d:new ArrayList<>(screens))d.dismiss();super.onDestroy();customer.identityIo.shutdownNow();io.shutdownNow();api.clear();}
    /**
     * Stroke icons drawn on a 24-unit grid scaled to the content box. For example, a 44dp view
     * with 11dp padding draws the 24 units across 22dp. Any type not listed, such as "arrow",
     * draws the default right-pointing arrow.
     */
    final class Icon extends View { final String type;final int color;final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG); Icon(String t,int c){super(MainActivity.this);type=t;color=c;} @Override protected void onDraw(Canvas canvas){super.onDraw(canvas); canvas.save(); canvas.translate(getPaddingLeft(),getPaddingTop()); canvas.scale((getWidth()-getPaddingLeft()-getPaddingRight())/24f,(getHeight()-getPaddingTop()-getPaddingBottom())/24f); paint.setColor(color); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.8f); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND); Path p=new Path();
        // Outlined icons drawn on a shared 24×24 grid and scaled to the view's content area.
        switch(type){
            // The brand mark is the only filled shape: a rounded square with a white letter on it.
            case"brand":{paint.setStyle(Paint.Style.FILL);canvas.drawRoundRect(0,0,24,24,7,7,paint);paint.setColor(0xffffffff);paint.setTypeface(Typeface.create("sans-serif-black",Typeface.NORMAL));paint.setTextSize(18);canvas.drawText("r",7,19,paint);}break;
            case"wallet":canvas.drawRoundRect(3,5,21,20,3,3,paint);canvas.drawRoundRect(14,10,22,16,2,2,paint);canvas.drawCircle(17,13,.7f,paint);break;
            // "eye-off" draws the same eye with a diagonal slash over it.
            case"eye":case"eye-off":p.moveTo(2,12);p.cubicTo(7,3,17,3,22,12);p.cubicTo(17,21,7,21,2,12);canvas.drawPath(p,paint);canvas.drawCircle(12,12,3,paint);if(type.equals("eye-off"))canvas.drawLine(3,3,21,21,paint);break;
            case"search":canvas.drawCircle(10,10,6,paint);canvas.drawLine(15,15,21,21,paint);break;
            case"filters":canvas.drawLine(3,6,21,6,paint);canvas.drawLine(3,12,21,12,paint);canvas.drawLine(3,18,21,18,paint);canvas.drawCircle(8,6,2,paint);canvas.drawCircle(16,12,2,paint);canvas.drawCircle(10,18,2,paint);break;
            case"refresh":canvas.drawArc(4,4,20,20,35,290,false,paint);canvas.drawLine(20,5,20,10,paint);canvas.drawLine(20,10,15,10,paint);break;
            case"sim":canvas.drawRoundRect(5,2,19,22,3,3,paint);canvas.drawRoundRect(8,10,16,18,1,1,paint);canvas.drawLine(12,10,12,18,paint);canvas.drawLine(8,14,16,14,paint);break;
            case"gift":canvas.drawRect(3,8,21,12,paint);canvas.drawRect(5,12,19,21,paint);canvas.drawLine(12,8,12,21,paint);canvas.drawOval(6,2,12,8,paint);canvas.drawOval(12,2,18,8,paint);break;
            case"check":canvas.drawCircle(12,12,9,paint);canvas.drawLine(7,12,10.5f,16,paint);canvas.drawLine(10.5f,16,17,8,paint);break;
            case"back":canvas.drawLine(17,12,7,12,paint);canvas.drawLine(7,12,12,7,paint);canvas.drawLine(7,12,12,17,paint);break;
            case"close":canvas.drawLine(7,7,17,17,paint);canvas.drawLine(17,7,7,17,paint);break;
            case"cross":canvas.drawCircle(12,12,9,paint);canvas.drawLine(8,8,16,16,paint);canvas.drawLine(16,8,8,16,paint);break;
            case"home":p.moveTo(3,11);p.lineTo(12,3);p.lineTo(21,11);p.moveTo(5,10);p.lineTo(5,21);p.lineTo(10,21);p.lineTo(10,15);p.lineTo(14,15);p.lineTo(14,21);p.lineTo(19,21);p.lineTo(19,10);canvas.drawPath(p,paint);break;
            // The loops visit x and y values of 3 and 14, drawing four 7-unit rounded squares.
            case"grid":for(int x=3;x<=14;x+=11)for(int y=3;y<=14;y+=11)canvas.drawRoundRect(x,y,x+7,y+7,2,2,paint);break;
            case"history":canvas.drawCircle(12,12,9,paint);canvas.drawLine(12,6,12,12,paint);canvas.drawLine(12,12,16,14,paint);break;
            case"user":canvas.drawCircle(12,7,4,paint);canvas.drawArc(4,13,20,28,185,170,false,paint);break;
            case"wifi":canvas.drawArc(2,5,22,23,218,104,false,paint);canvas.drawArc(6,10,18,23,218,104,false,paint);canvas.drawCircle(12,19,1,paint);break;
            case"phone":canvas.drawRoundRect(6,2,18,22,3,3,paint);canvas.drawLine(10,18,14,18,paint);break;
            case"bolt":p.moveTo(14,2);p.lineTo(5,14);p.lineTo(11,14);p.lineTo(10,22);p.lineTo(20,9);p.lineTo(13,9);p.close();canvas.drawPath(p,paint);break;
            case"tv":canvas.drawRoundRect(2,6,22,20,3,3,paint);canvas.drawLine(8,2,12,6,paint);canvas.drawLine(16,2,12,6,paint);break;
            case"book":canvas.drawRoundRect(4,3,20,21,2,2,paint);canvas.drawLine(8,3,8,21,paint);canvas.drawLine(12,8,17,8,paint);canvas.drawLine(12,12,17,12,paint);break;
            case"ball":canvas.drawCircle(12,12,9,paint);canvas.drawCircle(12,12,3,paint);canvas.drawLine(12,3,12,9,paint);canvas.drawLine(12,15,12,21,paint);canvas.drawLine(3,12,9,12,paint);canvas.drawLine(15,12,21,12,paint);break;
            case"shield":p.moveTo(12,2);p.lineTo(21,6);p.lineTo(19,16);p.lineTo(12,22);p.lineTo(5,16);p.lineTo(3,6);p.close();canvas.drawPath(p,paint);canvas.drawLine(8,12,11,15,paint);canvas.drawLine(11,15,16,9,paint);break;
            case"bell":canvas.drawArc(6,3,18,16,180,180,false,paint);canvas.drawLine(6,9,5,18,paint);canvas.drawLine(5,18,19,18,paint);canvas.drawLine(19,18,18,9,paint);canvas.drawArc(10,19,14,23,0,180,false,paint);break;
            // Fallback for unknown types: a right-pointing arrow.
            default:canvas.drawLine(5,12,19,12,paint);canvas.drawLine(14,7,19,12,paint);canvas.drawLine(14,17,19,12,paint);break;
        } canvas.restore(); } }

    /**
     * Pull-to-refresh for the main page. A gesture counts only if it starts while scrolled to the
     * very top and no request is running. It becomes a pull after more than 44dp of downward
     * movement with less than 48dp of sideways drift, and the refresh fires on release.
     */
    final class PullScroll extends ScrollView {
        final Runnable onRefresh;
        float downX, downY;
        boolean eligible, pulling;
        /**
         * The main screen's scroll view refreshes through pullRefresh.
         */
        PullScroll(Context context){this(context,()->pullRefresh());}
        PullScroll(Context context, Runnable refresh){super(context); onRefresh=refresh;}
        void begin(MotionEvent event) {
            downX = event.getX();
            downY = event.getY();
            // Eligibility is fixed when the finger goes down; scrolling to the top during the same
            // gesture does not make it eligible.
            eligible = getScrollY() == 0 && !busy;
            pulling = false;
        }
        boolean downward(MotionEvent event) {
            float dx = event.getX() - downX;
            return eligible && (event.getY() - downY) > dp(44) && Math.abs(dx) < dp(48);
        }
        /**
         * While a downward, mostly vertical move is in progress at the top, the parent's
         * interception is skipped. Events are taken from the children only once the threshold is
         * passed, so taps and small movements still reach the rows.
         */
        @Override public boolean onInterceptTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) begin(event);
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE && eligible && (event.getY() - downY) > 0
                    && Math.abs(event.getX() - downX) < dp(48)) {
                if (downward(event)) pulling = true;
                return pulling;
            }
            return super.onInterceptTouchEvent(event);
        }
        /**
         * The pull keeps consuming events until ACTION_UP, which gives haptic feedback and runs
         * the refresh once. Clearing eligible stops the same gesture from firing twice, and
         * ACTION_CANCEL abandons the pull without refreshing.
         */
        @Override public boolean onTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) begin(event);
            if (action == MotionEvent.ACTION_MOVE && downward(event)) pulling = true;
            if (pulling) {
                if (action == MotionEvent.ACTION_UP) {
                    pulling = false; eligible = false;
                    performHapticFeedback(HapticFeedbackConstants.CONFIRM);
                    onRefresh.run();
                } else if (action == MotionEvent.ACTION_CANCEL) { pulling = false; eligible = false; }
                return true;
            }
            return super.onTouchEvent(event);
        }
    }
}
