/*
 * Base screen for the app's native activities: it builds the shared chrome (brand bar, scrolling
 * content column, five-tab bottom bar), offers small view factories, and runs background jobs.
 * onCreate records the session generation and customer id, opens a SecureStore scoped to that
 * account (or "guest") and generation, and registers identityChanged with AuthSessionStore so a
 * sign-in change tears the screen down. layout() must run before any helper that adds to content
 * (title, note, panel, action, field, progress, accountChoices), because content stays null until
 * then. task() runs a Job on CtcApi.IO while busy blocks taps, then hands the result to Done on
 * the UI thread only if the activity is alive and the generation is unchanged.
 */
package cd.ctccinema.kin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

abstract class NativeActivity extends Activity {
    /**
     * Job runs on a CtcApi.IO thread inside task; Done receives its result back on the UI thread.
     */
    interface Job { JSONObject call() throws Exception; }
    interface Done { void accept(JSONObject response) throws Exception; }

    protected final CtcApi api = new CtcApi();
    protected SecureStore store;
    /**
     * Set by task while a job is in flight; nav tabs, actions and account options ignore taps
     * while it is true, and actions or fields built during that time are drawn disabled.
     */
    protected boolean busy;
    /**
     * Session generation captured at creation and passed to SecureStore, so the stored data is
     * tied to that generation.
     */
    protected long identityEpoch;
    protected String accountOwner = "";
    static final int BG = Color.rgb(11,12,18), PANEL = Color.rgb(26,29,39), WHITE=Color.rgb(249,246,244), MUTED=Color.rgb(175,184,197), RED=Color.rgb(204,28,47), GOLD=Color.rgb(230,185,91);
    /**
     * Set in onDestroy; message and task's UI callback check it so nothing touches a destroyed
     * activity.
     */
    private boolean destroyed;
    /**
     * Kept in a field so that unlisten in onDestroy receives the same instance that listen
     * registered.
     */
    private final Runnable identityListener = this::identityChanged;
    protected LinearLayout root, content;

    /** Clears and closes the screen when the signed-in identity changes. */
    protected void identityChanged() {
        if (root != null) root.removeAllViews();
        finish();
    }

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        identityEpoch = AuthSessionStore.generation();
        accountOwner = new AuthSessionStore(this).customerId();
        // An empty customer id selects the "guest" store; otherwise the name is "account-" plus
        // the id, e.g. id 42 gives "account-42".
        store = new SecureStore(this, accountOwner.isEmpty() ? "guest" : "account-" + accountOwner, identityEpoch);
        // FLAG_SECURE blocks screenshots and screen recording of this window.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
        AuthSessionStore.listen(identityListener);
        getWindow().setStatusBarColor(BG); getWindow().setNavigationBarColor(BG);
    }

    protected void layout(int active) {
        // Each call builds a fresh tree and repoints root and content at it, so later helper calls
        // add to the new screen; calling it again is how a screen redraws.
        root = column(); root.setBackgroundColor(BG); root.setFitsSystemWindows(true); setContentView(root);
        LinearLayout bar = row(); pad(bar,17,10,10); ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.ctc_official_logo); logo.setScaleType(ImageView.ScaleType.FIT_CENTER); bar.addView(logo,new LinearLayout.LayoutParams(dp(55),dp(55)));
        LinearLayout brand=column(); brand.setPadding(dp(8),0,0,0); brand.addView(text("CTC CINÉMA",18,GOLD,true)); brand.addView(text("KIN RDC",12,WHITE,true)); bar.addView(brand,new LinearLayout.LayoutParams(0,-2,1)); TextView version=text("V4",10,MUTED,true);bar.addView(version);
        root.addView(bar);
        // Height 0 with weight 1 makes the scroll area take all the space between the brand bar
        // and the bottom bar.
        ScrollView scroll=new ScrollView(this); scroll.setFillViewport(true); content=column(); pad(content,16,15,20); scroll.addView(content); root.addView(scroll,new LinearLayout.LayoutParams(-1,0,1));
        // Tab index i is sent as the "tab" extra; the tab equal to active gets a red icon and a
        // bold white label, and index 2 is drawn as a round red button.
        LinearLayout nav=row(); nav.setBackgroundColor(Color.rgb(15,17,24)); pad(nav,3,10,10); String[] labels={"Accueil","Films","VÉRIFIER","Billets","Compte"}, icons={"⌂","▣","▦","▤","●"};
        // Taps are ignored while busy; otherwise beforeNavigate runs, then MainActivity is started
        // with CLEAR_TOP and SINGLE_TOP so an existing instance is reused and the activities above
        // it are cleared, and this screen finishes.
        for(int i=0;i<5;i++){int tab=i;LinearLayout item=column();item.setGravity(Gravity.CENTER);item.setContentDescription(labels[i]);TextView icon=text(icons[i],i==2?28:23,i==active?RED:MUTED,true);icon.setGravity(Gravity.CENTER);if(i==2){icon.setTextColor(WHITE);icon.setBackground(shape(RED,40));item.addView(icon,new LinearLayout.LayoutParams(dp(46),dp(46)));}else item.addView(icon,new LinearLayout.LayoutParams(-1,dp(46)));TextView label=text(labels[i],i==2?10:11,i==active?WHITE:MUTED,i==active);label.setGravity(Gravity.CENTER);item.addView(label); item.setOnClickListener(v->{if(busy)return;beforeNavigate();Intent t=new Intent(this,MainActivity.class);t.putExtra("tab",tab);t.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);startActivity(t);finish();}); nav.addView(item,new LinearLayout.LayoutParams(0,-2,1));}
        root.addView(nav);
    }
    /**
     * Hook called just before a bottom-bar tab leaves this screen; empty by default.
     */
    protected void beforeNavigate(){}
    /**
     * Rounds to the nearest pixel, e.g. 55 dp at density 2.625 is 144.375, and adding 0.5 before
     * truncating gives 144.
     */
    protected int dp(float input){return(int)(input*getResources().getDisplayMetrics().density+.5f);}
    protected LinearLayout column(){LinearLayout v=new LinearLayout(this);v.setOrientation(LinearLayout.VERTICAL);return v;}
    protected LinearLayout row(){LinearLayout v=new LinearLayout(this);v.setOrientation(LinearLayout.HORIZONTAL);v.setGravity(Gravity.CENTER_VERTICAL);return v;}
    /**
     * x sets both left and right padding, y the top and z the bottom, all in dp.
     */
    protected void pad(View v,int x,int y,int z){v.setPadding(dp(x),dp(y),dp(x),dp(z));}
    protected GradientDrawable shape(int color,int radius){GradientDrawable d=new GradientDrawable();d.setColor(color);d.setCornerRadius(dp(radius));return d;}
    /**
     * The ripple is white at alpha 76 of 255 (about 30%) over a rounded fill with a 1.5 dp stroke.
     */
    protected Drawable tappable(int background, int stroke, int radius){GradientDrawable d=shape(background,radius);d.setStroke(dp(1.5f),stroke);return new RippleDrawable(ColorStateList.valueOf(Color.argb(76,255,255,255)),d,null);}
    /**
     * Appends a panel to content and returns no handle, so the indicator disappears only when the
     * screen is rebuilt.
     */
    protected void progress(String label){LinearLayout box=panel();box.setBackground(shape(Color.rgb(33,31,38),14));box.addView(text("●  "+label,15,WHITE,true),gap(-1,-2,12));ProgressBar bar=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal);bar.setIndeterminate(true);bar.setIndeterminateTintList(ColorStateList.valueOf(GOLD));box.addView(bar,new LinearLayout.LayoutParams(-1,dp(6)));box.addView(text("Veuillez patienter et ne pas effectuer un deuxième transfert.",12,MUTED,false),gap(-1,-2,7));}

    /** Lists Mobile Money accounts; tapping an unselected one hands it to onChoose. */
    protected void accountChoices(JSONArray accounts, String currentKey, Consumer<JSONObject> onChoose){
        // An empty list shows a note and adds no options; null entries inside the list are skipped
        // below.
        if(accounts.length()==0){note("Aucun compte Mobile Money n’est actuellement disponible.");return;}
        for(int i=0;i<accounts.length();i++){
            JSONObject account=accounts.optJSONObject(i);
            if(account==null)continue;
            boolean selected=account.optString("key").equals(currentKey);
            LinearLayout option=row();option.setGravity(Gravity.CENTER_VERTICAL);
            option.setBackground(tappable(selected?Color.rgb(53,39,34):PANEL,selected?GOLD:Color.rgb(85,89,102),14));
            pad(option,12,12,12);
            String logoUrl=account.optString("logo");
            if(!logoUrl.isEmpty()){
                // The "MM" text sits under the ImageView and stays visible until PaymentLogo sets
                // a bitmap, which never happens for a non-https URL or a failed download.
                FrameLayout logoBox=new FrameLayout(this);
                logoBox.setBackground(shape(Color.rgb(46,40,34),10));
                TextView backup=text("MM",12,GOLD,true);backup.setGravity(Gravity.CENTER);
                logoBox.addView(backup,new FrameLayout.LayoutParams(-1,-1));
                ImageView icon=new ImageView(this);icon.setScaleType(ImageView.ScaleType.FIT_CENTER);icon.setPadding(dp(5),dp(5),dp(5),dp(5));
                logoBox.addView(icon,new FrameLayout.LayoutParams(-1,-1));
                option.addView(logoBox,new LinearLayout.LayoutParams(dp(48),dp(48)));
                PaymentLogo.load(this,icon,logoUrl);
            }else {
                TextView fallback=text("MM",12,GOLD,true);fallback.setGravity(Gravity.CENTER);
                fallback.setBackground(shape(Color.rgb(46,40,34),10));
                option.addView(fallback,new LinearLayout.LayoutParams(dp(48),dp(48)));
            }
            LinearLayout details=column();details.setPadding(dp(12),0,dp(5),0);
            details.addView(text(account.optString("label"),16,WHITE,true));
            details.addView(text(account.optString("number"),13,MUTED,false));
            option.addView(details,new LinearLayout.LayoutParams(0,-2,1));
            TextView indicator=text(selected?"✓":"○",24,selected?GOLD:MUTED,true);indicator.setGravity(Gravity.CENTER);
            option.addView(indicator,new LinearLayout.LayoutParams(dp(30),dp(44)));
            option.setContentDescription(account.optString("label")+", "+account.optString("number")+(selected?", sélectionné":""));
            option.setClickable(true);option.setFocusable(true);
            // A tap on the already selected account does nothing, so onChoose fires only on a real
            // change.
            option.setOnClickListener(v->{if(!busy&&!selected)onChoose.accept(account);});
            content.addView(option,gap(-1,-2,10));
        }
    }
    protected LinearLayout.LayoutParams gap(int width,int height,int bottom){LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(width,height);p.bottomMargin=dp(bottom);return p;}
    protected TextView text(String v,int size,int color,boolean semibold){TextView t=new TextView(this);t.setText(v);t.setTextSize(size);t.setTextColor(color);if(semibold)t.setTypeface(Typeface.DEFAULT,Typeface.BOLD);return t;}
    protected void title(String v){content.addView(text(v,23,WHITE,true),gap(-1,-2,12));}
    protected void note(String v){content.addView(text(v,14,MUTED,false),gap(-1,-2,16));}
    protected void section(String v){content.addView(text(v,18,WHITE,true),gap(-1,-2,12));}
    protected LinearLayout panel(){LinearLayout p=column();p.setBackground(shape(PANEL,16));pad(p,16,17,17);content.addView(p,gap(-1,-2,14));return p;}
    protected void line(LinearLayout p,String a,String b){p.addView(text(a,17,WHITE,true),gap(-1,-2,7));p.addView(text(b,14,MUTED,false));}
    /**
     * Enabled state and alpha are fixed from busy when the button is built, so the click handler
     * checks busy again in case the screen was not rebuilt after busy changed.
     */
    protected TextView action(String label,boolean primary,Runnable run){TextView b=text(label,15,primary?WHITE:GOLD,true);b.setGravity(Gravity.CENTER);pad(b,13,14,14);b.setMinHeight(dp(52));b.setBackground(tappable(primary?RED:PANEL,primary?Color.rgb(238,78,91):GOLD,13));b.setElevation(dp(2));b.setClickable(true);b.setFocusable(true);b.setEnabled(!busy);b.setAlpha(busy?.5f:1f);b.setOnClickListener(v->{if(!busy)run.run();});content.addView(b,gap(-1,-2,12));return b;}
    /**
     * setImportantForAutofill exists only from API 26, hence the version check.
     */
    protected EditText field(String label,String value,int type){content.addView(text(label,13,MUTED,true),gap(-1,-2,5));EditText e=new EditText(this);e.setInputType(type);e.setSingleLine(true);e.setTextColor(WHITE);e.setHintTextColor(MUTED);e.setTextSize(16);e.setBackground(shape(PANEL,10));pad(e,14,11,11);e.setText(value);e.setEnabled(!busy);if(Build.VERSION.SDK_INT>=26)e.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);content.addView(e,gap(-1,dp(52),14));return e;}
    protected void message(String v){if(destroyed||isFinishing())return;new AlertDialog.Builder(this).setTitle("CTC CINÉMA").setMessage(v).setPositiveButton("OK",null).show();}
    /**
     * Locale.FRANCE uses a comma decimal separator, e.g. 1500.5 and "CDF" give "1500,50 CDF".
     */
    protected String money(double amount,String currency){return String.format(Locale.FRANCE,"%.2f %s",amount,currency);}
    /**
     * Returns at once if a job is already running, so each screen runs one job at a time. On the
     * IO thread, AuthSessionStore.require is checked against the captured generation before the
     * job, and REQUEST_EPOCH is set for the job's duration and cleared in finally because pool
     * threads are reused. Back on the UI thread the result is dropped if the activity is gone or
     * the generation changed, and busy then stays set. A failure clears busy, runs redraw and
     * shows the exception text or a default message. On success only done runs, so done must
     * redraw; if it throws, a storage-failure message is shown.
     */
    protected void task(Job job,Done done,Runnable redraw){if(busy)return;long requestEpoch=AuthSessionStore.generation();busy=true;if(redraw!=null)redraw.run();CtcApi.IO.execute(()->{JSONObject out=null;Exception err=null;try{AuthSessionStore.require(requestEpoch);CtcApi.REQUEST_EPOCH.set(requestEpoch);out=job.call();}catch(Exception e){err=e;}finally{CtcApi.REQUEST_EPOCH.remove();}JSONObject result=out;Exception failure=err;runOnUiThread(()->{if(destroyed||isFinishing()||requestEpoch!=AuthSessionStore.generation())return;busy=false;if(failure!=null){if(redraw!=null)redraw.run();message(failure.getMessage()==null?"Connexion indisponible. Réessayez.":failure.getMessage());}else try{done.accept(result);}catch(Exception ignored){message("Le dossier n’a pas pu être enregistré sur cet appareil. Utilisez votre lien personnel pour le retrouver.");}});});}
    /**
     * destroyed is set first so pending task callbacks and dialogs stop, then the identity
     * listener is removed.
     */
    @Override protected void onDestroy(){destroyed=true;AuthSessionStore.unlisten(identityListener);if(root!=null)root.removeAllViews();super.onDestroy();}
}
