/*
 * Main screen of the cinema app: a single activity that rebuilds its whole view tree in code for
 * five bottom tabs (home, films, ticket check, tickets, account), plus a movie detail view that
 * can replace the first two. Three background loads (catalog, advertising feed, communications
 * feed) write their results into fields on the UI thread. Each one re-renders only when the
 * visible tab shows that data. On first launch a launch overlay covers the home screen until the
 * catalog answers or a deadline passes, and a home popup that asks to appear meanwhile waits for
 * the overlay to close. Push and deep-link intents become tab and movie selection, and other
 * screens are started through intents whose extras carry ids and display labels.
 */
package cd.ctccinema.kin;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.onesignal.Continue;
import com.onesignal.OneSignal;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Both endpoints are read with a 1 MiB body cap. ADS_API feeds the popup ads and the home
     * carousel, and CATALOG_API feeds the movies and their sessions.
     */
    private static final String ADS_API = "https://api.example/wp-json/ctc-cinema/v1/mobile/ads";
    private static final String CATALOG_API = "https://api.example/wp-json/ctc-cinema/v1/mobile/catalog";
    private static final int BG = Color.rgb(11,12,18); private static final int PANEL = Color.rgb(26,29,39); private static final int WHITE = Color.rgb(249,246,244); private static final int MUTED = Color.rgb(175,184,197); private static final int RED = Color.rgb(204,28,47); private static final int GOLD = Color.rgb(230,185,91);
    /**
     * NAMES and ICONS are indexed in parallel by tab number 0..4. render and addNavigation assume
     * both hold exactly five entries and that index 2 is the ticket check tab, drawn as the raised
     * centre button.
     */
    private static final String[] NAMES = {"Accueil","Films","VÉRIFIER","Billets","Compte"}; private static final String[] ICONS = {"⌂","▣","▦","▤","●"};
    /**
     * adsFetchedAt and commsFetchedAt are wall-clock stamps that gate refetching in onResume.
     * launchStarted uses uptimeMillis, so the minimum overlay time ignores wall-clock changes.
     * serverOffset holds server time minus device time in milliseconds.
     */
    private long adsFetchedAt, commsFetchedAt, serverOffset, launchStarted;
    /**
     * tab is kept within 0..4, and sessionsShown starts at 5 and is restored no lower. posters has
     * a budget of 24*1024, and each entry costs its byte count in KiB (at least 1), so about 24
     * MiB: a bitmap reporting 6,000,000 bytes counts 5859, and four such posters fit before the
     * least recently used one is evicted. Access is synchronized because poster threads write to
     * it.
     */
    private int tab = 0, sessionsShown = 5; private LinearLayout root, content, navigation; private final Map<String,Ad> ads = new HashMap<>(); private final List<Movie> movies = new ArrayList<>(); private final LruCache<String,Bitmap> posters = new LruCache<String,Bitmap>(24*1024){ @Override protected int sizeOf(String k, Bitmap v){ return Math.max(1, v.getByteCount()/1024); } };
    /**
     * catalogError doubles as the status text shown while loading or after a failure, and a
     * successful load empties it. homeAdId carries the carousel's current ad across renders and
     * recreation. These flags are all changed on the UI thread; background work reaches them
     * through runOnUiThread.
     */
    private String catalogError = "Chargement des films officiels…", homeAdId = ""; private SharedPreferences prefs; private Movie selectedMovie; private boolean catalogLoaded = false, guestTicketsRevealed, customerBusy, updateDialogShowing, openedFromPush, homePopupPending, resumed, adsLoading, commsLoading;
    /**
     * adsFeed keeps the full ads response for AdCarousel, while ads holds only popup placements.
     * publishedRelease is null until the communications feed answers, and pendingPushNotice holds
     * a push announcement waiting for resolvePendingPush.
     */
    private SecureStore customerStore; private AuthSessionStore auth; private AdCarousel homeCarousel; private JSONObject adsFeed = new JSONObject(); private JSONArray announcements = new JSONArray(); private JSONObject publishedRelease, pendingPushNotice;
    private FrameLayout launchHost; private CtcLaunchOverlay launchOverlay;
    /**
     * The same Runnable instance is both posted and removed, so removeCallbacks in finishLaunch
     * and onDestroy can cancel a pending deadline.
     */
    private final Runnable launchDeadline = this::finishLaunch;
    /**
     * Runs whenever AuthSessionStore reports an identity change. It hides guest tickets again,
     * drops the import busy flag and any pending push notice, and moves to the account tab. The
     * root check skips rendering before the view tree exists.
     */
    private final Runnable identityListener = () -> { guestTicketsRevealed = false; customerBusy = false; pendingPushNotice = null; if (root != null) { tab = 4; render(); } };

    /**
     * The order matters. prefs and the stores must exist before render reads them, and root must
     * sit inside launchHost before the overlay is layered on top. The first tab comes from the
     * intent, clamped to 0..4 (an extra of 9 becomes 4, -1 becomes 0), unless saved state
     * overrides it. The overlay appears only on a fresh start to home with no deep-link extra,
     * with a 6500 ms deadline in case the catalog never answers. navigateFromIntent then reapplies
     * the intent's tab and extras and renders again before the network loads start.
     */
    @Override public void onCreate(Bundle s) { setTheme(R.style.AppTheme); super.onCreate(s); getWindow().setStatusBarColor(BG); getWindow().setNavigationBarColor(BG); prefs = getSharedPreferences("ctc_mobile_ads", MODE_PRIVATE); AppUpdater.cleanupIfCurrent(this); customerStore = new SecureStore(this); auth = new AuthSessionStore(this); AuthSessionStore.listen(identityListener); root = vertical(); root.setBackgroundColor(BG); root.setFitsSystemWindows(true); launchHost = new FrameLayout(this); launchHost.addView(root, new FrameLayout.LayoutParams(-1,-1)); setContentView(launchHost); tab = Math.max(0, Math.min(4, getIntent().getIntExtra("tab",0))); if (s != null) { tab=Math.max(0,Math.min(4,s.getInt("tab",0))); sessionsShown = Math.max(5, s.getInt("sessionsShown", 5)); homeAdId=s.getString("homeAdId",""); } render(); boolean deep=getIntent().hasExtra("announcement_title")||getIntent().hasExtra("movie_id")||getIntent().hasExtra("session_id"); if (s==null && tab==0 && !deep) { launchStarted=SystemClock.uptimeMillis(); launchOverlay=CtcLaunchOverlay.show(this, launchHost); launchHost.postDelayed(launchDeadline, 6500L); } navigateFromIntent(getIntent()); requestNativeNotificationPermission(); calibrateClock(); fetchAds(); fetchCatalog(); fetchCommunications(); CtcInstallAnalytics.onAppOpened(this); }
    /**
     * Dismisses the launch overlay only once, whether the deadline or a catalog response triggers
     * it; later calls stop at the null check. A home popup held back while the overlay showed is
     * shown here, but only if the user is still on home with no movie selected.
     */
    private void finishLaunch() {
        if (launchOverlay == null) return;
        // The launch overlay stays visible for at least 850 ms.
        long elapsed=SystemClock.uptimeMillis()-launchStarted;
        // Example: if the catalog answers 300 ms after launch, the deadline is posted again for
        // 550 ms. The original 6500 ms post stays queued until the next line clears it.
        if (elapsed<850L) { launchHost.postDelayed(launchDeadline, 850L-elapsed); return; }
        // removeCallbacks drops any leftover deadline post so finishLaunch does not run again.
        // launchOverlay is nulled before the popup check so that maybeShowPopup no longer defers.
        launchHost.removeCallbacks(launchDeadline); launchOverlay.dismiss(); launchOverlay=null; if (homePopupPending) { homePopupPending=false; if (tab==0&&selectedMovie==null&&!isFinishing()) maybeShowPopup("popup_home"); }
    }
    /**
     * The carousel's live id is preferred over homeAdId because homeAdId is only refreshed when
     * render discards the carousel.
     */
    @Override protected void onSaveInstanceState(Bundle out){ super.onSaveInstanceState(out); out.putInt("tab",tab); out.putInt("sessionsShown",sessionsShown); out.putString("homeAdId",homeCarousel==null?homeAdId:homeCarousel.currentId()); }
    /**
     * setIntent keeps getIntent in step, so later reads see the new extras rather than the launch
     * intent.
     */
    @Override protected void onNewIntent(Intent intent){ super.onNewIntent(intent); setIntent(intent); navigateFromIntent(intent); }
    /**
     * Tickets and account are re-rendered on return because sign-in state and local tickets may
     * have changed in another activity. Ads are refetched when more than 60 s have passed since
     * the last fetch started, and communications likewise or when they were never fetched. The
     * update prompt is skipped whenever AppUpdater.resumePending returns true.
     */
    @Override protected void onResume(){ super.onResume(); resumed=true; boolean installed=AppUpdater.resumePending(this); if (root!=null&&(tab==3||tab==4)) render(); if(homeCarousel!=null)homeCarousel.setActive(true); if(auth!=null)auth.flushRevocations(); if(prefs!=null&&System.currentTimeMillis()-adsFetchedAt>60_000)fetchAds(); if(commsFetchedAt==0||System.currentTimeMillis()-commsFetchedAt>60_000)fetchCommunications(); if(!installed)maybePromptAppUpdate(); CtcInstallAnalytics.onAppOpened(this); }
    /**
     * Resetting guestTicketsRevealed hides guest tickets on a shared phone again whenever the
     * activity leaves the foreground. resumed=false stops maybePromptAppUpdate from showing
     * dialogs while paused.
     */
    @Override protected void onPause(){ resumed=false; if(homeCarousel!=null)homeCarousel.setActive(false); guestTicketsRevealed=false; super.onPause(); }
    /**
     * Cancels the deadline and the overlay before teardown, and unregisters identityListener so
     * identity changes no longer reach this destroyed activity.
     */
    @Override protected void onDestroy(){ if(launchHost!=null)launchHost.removeCallbacks(launchDeadline); if(launchOverlay!=null){launchOverlay.dismiss();launchOverlay=null;} AuthSessionStore.unlisten(identityListener); if(homeCarousel!=null)homeCarousel.setActive(false); super.onDestroy(); }
    /**
     * server_time is read as seconds and converted to milliseconds. A server value of 1000 s with
     * a device clock at 1,005,000 ms gives an offset of -5000. Failures are ignored and leave the
     * offset at 0, and home re-renders only once the catalog has loaded.
     */
    private void calibrateClock(){ CtcApi.IO.execute(()->{ try{ long v=new CtcApi().get("bootstrap").getLong("server_time"); long off=v*1000L-System.currentTimeMillis(); runOnUiThread(()->{ if(isFinishing()||isDestroyed())return; serverOffset=off; if(tab==0&&catalogLoaded)render(); }); }catch(Exception ignored){} }); }

    /**
     * Converts density-independent pixels to pixels, rounded by adding 0.5 before the cast. At
     * density 2.75, dp(1.5f) is 4.125 + 0.5 = 4.625, which becomes 4.
     */
    private int dp(float v){ return (int)(getResources().getDisplayMetrics().density*v+.5f); }
    private LinearLayout vertical(){LinearLayout l=new LinearLayout(this);l.setOrientation(LinearLayout.VERTICAL);return l;}
    private LinearLayout horizontal(){LinearLayout l=new LinearLayout(this);l.setOrientation(LinearLayout.HORIZONTAL);l.setGravity(Gravity.CENTER_VERTICAL);return l;}
    private void pad(View v,int h,int t,int b){v.setPadding(dp(h),dp(t),dp(h),dp(b));}
    private GradientDrawable shape(int fill,int radius){GradientDrawable d=new GradientDrawable();d.setColor(fill);d.setCornerRadius(dp(radius));return d;}
    /**
     * Wraps the rounded, stroked shape in a ripple with a translucent white highlight; with no
     * mask, the content drawable bounds the ripple.
     */
    private Drawable tappable(int fill,int stroke,int radius){GradientDrawable d=shape(fill,radius);d.setStroke(dp(1.5f),stroke);return new RippleDrawable(ColorStateList.valueOf(Color.argb(80,255,255,255)),d,null);}
    private TextView text(String s,int sp,int color,boolean bold){TextView t=new TextView(this);t.setText(s);t.setTextSize(sp);t.setTextColor(color);t.setGravity(Gravity.CENTER_VERTICAL);if(bold)t.setTypeface(Typeface.DEFAULT,Typeface.BOLD);return t;}
    private LinearLayout.LayoutParams margin(int w,int h,int b){LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(w,h);p.bottomMargin=dp(b);return p;}
    /**
     * title, subtitle, spacer, section, action and panel all append to content. They may only run
     * while render builds a screen, because after the next render content points to a new layout.
     */
    private TextView title(String s){TextView t=text(s,23,WHITE,true);content.addView(t,margin(-1,-2,12));return t;}
    private void subtitle(String s){content.addView(text(s,14,MUTED,false),margin(-1,-2,18));}
    private void spacer(int h){View v=new View(this);content.addView(v,new LinearLayout.LayoutParams(1,dp(h)));}
    private void section(String s){TextView t=text(s,18,WHITE,true);content.addView(t,margin(-1,-2,12));}
    /**
     * A null Runnable produces a button that cannot be clicked or focused; account uses this for
     * its disabled "up to date" label.
     */
    private TextView action(String label,boolean primary,Runnable run){TextView b=text(label,15,primary?WHITE:GOLD,true);b.setGravity(Gravity.CENTER);pad(b,13,14,14);b.setMinHeight(dp(52));b.setBackground(tappable(primary?RED:PANEL,primary?Color.rgb(238,78,91):GOLD,13));b.setElevation(dp(2));b.setClickable(run!=null);b.setFocusable(run!=null);if(run!=null)b.setOnClickListener(v->run.run());content.addView(b,margin(-1,-2,12));return b;}
    private LinearLayout panel(){LinearLayout p=vertical();p.setBackground(shape(PANEL,16));pad(p,16,17,17);content.addView(p,margin(-1,-2,14));return p;}
    private void line(LinearLayout host,String main,String info){host.addView(text(main,17,WHITE,true),margin(-1,-2,7));host.addView(text(info,14,MUTED,false));}

    /**
     * Discards the current home carousel first, saving its ad id so the next banner call resumes
     * on the same ad, and deactivating it.
     */
    private void render(){ if(homeCarousel!=null){homeAdId=homeCarousel.currentId();homeCarousel.setActive(false);homeCarousel=null;}
        // Ticket and account screens are protected from screenshots.
        if(tab==3||tab==4)getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // The whole tree is rebuilt on every render, so anything not kept in fields, such as
        // scroll position or search text, is lost.
        root.removeAllViews(); LinearLayout bar=horizontal(); pad(bar,17,10,10);
        ImageView logo=new ImageView(this);logo.setImageResource(R.drawable.ctc_official_logo);logo.setScaleType(ImageView.ScaleType.FIT_CENTER);bar.addView(logo,new LinearLayout.LayoutParams(dp(55),dp(55)));LinearLayout brand=vertical();brand.setPadding(dp(8),0,0,0);brand.addView(text("ÉCRAN NOVA",18,GOLD,true));brand.addView(text("KIN RDC",12,WHITE,true));bar.addView(brand,new LinearLayout.LayoutParams(0,-2,1));TextView version=text("V4",10,MUTED,true);bar.addView(version);root.addView(bar);
        // Weight 1 gives the scroll view all remaining height, leaving the header at its natural
        // height above and the navigation bar below.
        ScrollView scroll=new ScrollView(this);scroll.setFillViewport(true);scroll.setClipToPadding(false);content=vertical();pad(content,16,15,20);scroll.addView(content);root.addView(scroll,new LinearLayout.LayoutParams(-1,0,1));
        // A selected movie takes precedence only on tabs 0 and 1; on other tabs it stays set but
        // is ignored. Navigation is added last so it sits below the scroll view.
        if(selectedMovie!=null&&(tab==0||tab==1))movieDetail(selectedMovie); else if(tab==0)home();else if(tab==1)films();else if(tab==2)verify();else if(tab==3)tickets();else account();addNavigation();
    }
    /**
     * Tapping an item clears any selected movie, re-renders, then asks for that tab's popup ad.
     * The centre tab maps to an empty placement, which maybeShowPopup ignores. Tapping the current
     * tab re-renders and asks for the popup again, which the 24-hour gate usually suppresses.
     */
    private void addNavigation(){navigation=horizontal();navigation.setBackgroundColor(Color.rgb(15,17,24));pad(navigation,3,10,10);for(int i=0;i<5;i++){final int index=i;LinearLayout item=vertical();item.setGravity(Gravity.CENTER);TextView icon=text(ICONS[i],i==2?28:23,i==tab?RED:MUTED,true);icon.setGravity(Gravity.CENTER);if(i==2){icon.setTextColor(WHITE);icon.setBackground(shape(RED,40));item.addView(icon,new LinearLayout.LayoutParams(dp(46),dp(46)));}else item.addView(icon,new LinearLayout.LayoutParams(-1,dp(46)));TextView label=text(NAMES[i],i==2?10:11,i==tab?WHITE:MUTED,i==tab);label.setGravity(Gravity.CENTER);item.addView(label);item.setOnClickListener(v->{tab=index;selectedMovie=null;render();String p="";if(index==0)p="popup_home";else if(index==1)p="popup_films";else if(index==3)p="popup_tickets";else if(index==4)p="popup_account";maybeShowPopup(p);});navigation.addView(item,new LinearLayout.LayoutParams(0,-2,1));}root.addView(navigation);}

    /**
     * Home shows a status panel until the catalog loads, and an empty panel if it loaded with no
     * movies. Otherwise it shows a hero card for the first movie, a horizontal strip and the
     * upcoming sessions.
     */
    private void home(){title("Votre émotion, notre passion");subtitle("Le cinéma à Kinshasa, tout près de vous.");
        // The strip lists movies currently showing. Only when none is showing does it list every
        // movie instead, so the strip is never empty once movies exist.
        if(!catalogLoaded){LinearLayout p=panel();line(p,"Programme officiel",catalogError);}else if(movies.isEmpty()){LinearLayout p=panel();line(p,"Aucun film disponible","Actualisez pour consulter la programmation officielle.");}else{Movie m=movies.get(0);LinearLayout hero=panel();hero.setBackground(shape(Color.rgb(35,24,22),16));hero.addView(poster(m,dp(250)),margin(-1,dp(245),12));hero.addView(text(m.title,23,WHITE,true),margin(-1,-2,6));hero.addView(text(m.upcoming?"Prochainement":"À l'affiche",13,GOLD,true));hero.setOnClickListener(v->openMovie(m));HorizontalScrollView carouselScroll=new HorizontalScrollView(this);carouselScroll.setHorizontalScrollBarEnabled(false);LinearLayout carouselRow=horizontal();carouselRow.setGravity(Gravity.TOP);boolean any=false;for(Movie other:movies)if(!other.upcoming){movieTile(carouselRow,other);any=true;}if(!any)for(Movie other:movies)movieTile(carouselRow,other);
            LinearLayout carouselHeader=horizontal();TextView carouselTitle=text("Films à l'affiche",18,WHITE,true);carouselHeader.addView(carouselTitle,new LinearLayout.LayoutParams(0,-2,1));TextView left=text("‹",28,GOLD,true),right=text("›",28,GOLD,true);left.setGravity(Gravity.CENTER);right.setGravity(Gravity.CENTER);left.setContentDescription("Film précédent");right.setContentDescription("Film suivant");for(TextView arrow:new TextView[]{left,right}){arrow.setFocusable(true);arrow.setClickable(true);carouselHeader.addView(arrow,new LinearLayout.LayoutParams(dp(48),dp(48)));}
            content.addView(carouselHeader,margin(-1,-2,8));carouselScroll.addView(carouselRow);content.addView(carouselScroll,margin(-1,-2,16));
            // syncCarousel enables an arrow only when scrolling that way is possible. With a 900
            // px row in a 360 px viewport, max is 540, so the left arrow dims at x=0 and the right
            // one at x=540. It runs on scroll, on layout and once via post, because widths are
            // zero before the first layout. Each tap scrolls 145 dp, one 133 dp tile plus its 12
            // dp padding.
            Runnable syncCarousel=()->{int max=Math.max(0,carouselRow.getWidth()-carouselScroll.getWidth());left.setEnabled(carouselScroll.getScrollX()>0);right.setEnabled(carouselScroll.getScrollX()<max);left.setAlpha(left.isEnabled()?1f:.25f);right.setAlpha(right.isEnabled()?1f:.25f);};left.setOnClickListener(v->carouselScroll.smoothScrollBy(-dp(145),0));right.setOnClickListener(v->carouselScroll.smoothScrollBy(dp(145),0));carouselScroll.setOnScrollChangeListener((v,x,y,ox,oy)->syncCarousel.run());carouselScroll.addOnLayoutChangeListener((v,l,t,r,b,ol,ot,orr,ob)->syncCarousel.run());carouselScroll.post(syncCarousel);section("Prochaines séances");LinearLayout upcoming=vertical();content.addView(upcoming);drawUpcoming(upcoming);}
        // The banner and the refresh action appear in every home state, including loading and
        // failure.
        banner(); action("Actualiser les films",false,this::fetchCatalog); }
    /**
     * Tile width is fixed at 133 dp, and titles are capped at two lines with a minimum height so
     * tiles in the strip line up.
     */
    private void movieTile(LinearLayout host,Movie movie){LinearLayout tile=vertical();tile.setPadding(0,0,dp(12),0);ImageView img=poster(movie,dp(170));tile.addView(img,new LinearLayout.LayoutParams(dp(133),dp(184)));TextView name=text(movie.title,13,WHITE,true);name.setMaxLines(2);name.setMinHeight(dp(42));tile.addView(name,new LinearLayout.LayoutParams(dp(132),-2));host.addView(tile);tile.setOnClickListener(v->openMovie(movie));}
    private void openMovie(Movie movie){selectedMovie=movie;tab=1;render();}
    private String sessionLabel(Session se){return se.date+"  •  "+se.time+"  •  "+se.language;}
    /**
     * Only https poster URLs are loaded; anything else keeps the placeholder shape. A cache hit
     * sets the bitmap at once. A miss starts its own thread, caches the result and sets it on the
     * UI thread, so two views missing the same URL each download it. A failed load leaves the
     * placeholder until the next render.
     */
    private ImageView poster(Movie movie,int height){ImageView poster=new ImageView(this);poster.setScaleType(ImageView.ScaleType.CENTER_CROP);poster.setBackground(shape(Color.rgb(47,39,37),14));if(movie.posterUrl==null||!movie.posterUrl.startsWith("https://"))return poster;Bitmap cached;synchronized(posters){cached=posters.get(movie.posterUrl);}if(cached!=null)poster.setImageBitmap(cached);else new Thread(()->{Bitmap loaded=loadBitmap(movie.posterUrl);if(loaded!=null){synchronized(posters){posters.put(movie.posterUrl,loaded);}runOnUiThread(()->poster.setImageBitmap(loaded));}}).start();return poster;}
    /**
     * Collects every session of every movie with its id and start time, and lets
     * SessionOrder.serverVisible choose which appear and in what order; at most sessionsShown of
     * them are drawn. A full session opens the movie detail instead of checkout. "Voir plus" takes
     * its new limit from SessionTime.nextLimit and redraws only this host, not the screen, and
     * "Voir moins" returns to 5.
     */
    private void drawUpcoming(LinearLayout host){host.removeAllViews();final class Entry{Movie movie;Session session;Entry(Movie m,Session s){movie=m;session=s;}}List<SessionOrder.Item<Entry>> items=new ArrayList<>();for(Movie m:movies)for(Session se:m.sessions)items.add(new SessionOrder.Item<>(se.id,se.startsAt,new Entry(m,se)));List<Entry> visible=SessionOrder.serverVisible(items);if(visible.isEmpty()){host.addView(text("Programme en préparation. Les prochaines séances apparaîtront ici.",14,MUTED,false),margin(-1,-2,12));return;}for(int i=0;i<Math.min(sessionsShown,visible.size());i++){Entry e=visible.get(i);LinearLayout row=vertical();row.setBackground(tappable(PANEL,GOLD,14));pad(row,16,17,17);line(row,e.movie.title,sessionLabel(e.session)+(e.session.full?" · Complet":""));row.setFocusable(true);row.setOnClickListener(v->{if(e.session.full)openMovie(e.movie);else openSession(e.movie,e.session);});host.addView(row,margin(-1,-2,14));}if(sessionsShown<visible.size()){TextView more=text("Voir plus de séances",15,GOLD,true);more.setGravity(Gravity.CENTER);pad(more,13,14,14);more.setMinHeight(dp(52));more.setBackground(tappable(PANEL,GOLD,13));more.setFocusable(true);more.setOnClickListener(v->{sessionsShown=SessionTime.nextLimit(sessionsShown,visible.size());drawUpcoming(host);});host.addView(more,margin(-1,-2,12));}if(sessionsShown>5){TextView less=text("Voir moins",14,MUTED,false);less.setMinHeight(dp(48));less.setFocusable(true);less.setOnClickListener(v->{sessionsShown=5;drawUpcoming(host);});host.addView(less);}}
    /**
     * CheckoutActivity receives the session, movie and premiere ids plus display labels.
     * movieDetail and openAnnouncement build the same extras inline, so any change here must be
     * repeated there.
     */
    private void openSession(Movie m,Session se){Intent i=new Intent(this,CheckoutActivity.class);i.putExtra("session_id",se.id);i.putExtra("movie_id",m.id);i.putExtra("premiere_id",se.premiereId);i.putExtra("movie_title",m.title);i.putExtra("session_label",sessionLabel(se));startActivity(i);}
    /**
     * The carousel restores the previously shown ad id before receiving the latest feed, and is
     * active only while the activity is resumed.
     */
    private void banner(){homeCarousel=new AdCarousel(this,"home_banner");homeCarousel.restoreId(homeAdId);content.addView(homeCarousel,margin(-1,-2,14));homeCarousel.update(adsFeed);homeCarousel.setActive(resumed);}

    /**
     * The query and titles are both lower-cased with Locale.ROOT, giving a case-insensitive
     * substring match. An empty query matches every movie because contains of an empty string is
     * true. Each keystroke rebuilds the results. With no match, the text reads "Aucun film trouvé"
     * after a successful load, or shows the loading or error text otherwise.
     */
    private void films(){title("Films disponibles");subtitle("Tous nos films, sans catégories ni filtres par genre.");EditText search=new EditText(this);search.setSingleLine(true);search.setTextColor(WHITE);search.setHintTextColor(MUTED);search.setHint("Rechercher un film…");search.setBackground(shape(PANEL,10));pad(search,15,9,9);content.addView(search,margin(-1,dp(52),17));LinearLayout results=vertical();content.addView(results);Runnable draw=()->{results.removeAllViews();int shown=0;String q=search.getText().toString().trim().toLowerCase(Locale.ROOT);for(Movie m:movies){if(!m.title.toLowerCase(Locale.ROOT).contains(q))continue;shown++;LinearLayout item=horizontal();item.setBackground(shape(PANEL,14));pad(item,9,9,9);item.addView(poster(m,dp(120)),new LinearLayout.LayoutParams(dp(77),dp(112)));LinearLayout details=vertical();details.setPadding(dp(13),0,0,0);details.addView(text(m.title,17,WHITE,true),margin(-1,-2,9));details.addView(text(m.upcoming?"Prochainement":"À l'affiche",13,GOLD,true),margin(-1,-2,6));details.addView(text(m.sessions.isEmpty()?"Séances à venir":m.sessions.size()+" séance(s) disponible(s)",12,MUTED,false));item.addView(details,new LinearLayout.LayoutParams(0,-2,1));results.addView(item,margin(-1,-2,12));item.setOnClickListener(v->openMovie(m));}if(shown==0){LinearLayout p=vertical();pad(p,13,15,15);p.addView(text(catalogLoaded?"Aucun film trouvé":catalogError,15,MUTED,false));results.addView(p);}};search.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void onTextChanged(CharSequence s,int a,int b,int c){draw.run();}public void afterTextChanged(Editable e){}});draw.run();action("Actualiser le catalogue",false,this::fetchCatalog);}

    /**
     * The back action always returns to the films list, even when the detail was opened from home.
     * Full sessions are dimmed to 55% opacity, cannot be focused and get no click listener. The
     * trailer button appears only for https URLs.
     */
    private void movieDetail(Movie m){action("‹  Films disponibles",false,()->{selectedMovie=null;tab=1;render();});ImageView poster=poster(m,dp(280));content.addView(poster,margin(-1,dp(270),15));title(m.title);subtitle(m.upcoming?"Prochainement":"À l'affiche");if(m.description!=null&&!m.description.isEmpty()){TextView description=text(m.description,15,WHITE,false);content.addView(description,margin(-1,-2,20));}if(m.releaseDate!=null&&!m.releaseDate.isEmpty())subtitle("Sortie : "+m.releaseDate);if(m.trailerUrl!=null&&m.trailerUrl.startsWith("https://"))action("▶  Voir la bande-annonce",false,()->playTrailer(m));section("Séances disponibles");if(m.sessions.isEmpty()){LinearLayout p=panel();line(p,"Séances à confirmer","La réservation ouvrira lorsque le cinéma publiera une séance.");}else for(Session se:m.sessions){LinearLayout p=panel();line(p,sessionLabel(se),se.full?"Complet":"Réserver cette séance  ›");p.setBackground(se.full?shape(PANEL,14):tappable(PANEL,GOLD,14));p.setAlpha(se.full?.55f:1f);p.setFocusable(!se.full);if(!se.full)p.setOnClickListener(v->{Intent i=new Intent(this,CheckoutActivity.class);i.putExtra("session_id",se.id);i.putExtra("movie_id",m.id);i.putExtra("premiere_id",se.premiereId);i.putExtra("movie_title",m.title);i.putExtra("session_label",sessionLabel(se));startActivity(i);});}}

    /**
     * Scanning uses request code 81, which onActivityResult matches. A typed reference goes
     * straight to verifyReference.
     */
    private void verify(){title("Vérification de billet");subtitle("Scannez le QR ou saisissez la référence de votre billet.");LinearLayout p=panel();p.setGravity(Gravity.CENTER);TextView qr=text("▦",92,WHITE,true);qr.setGravity(Gravity.CENTER);p.addView(qr,margin(-1,dp(165),6));TextView helper=text("Consultation du billet",14,MUTED,false);helper.setGravity(Gravity.CENTER);p.addView(helper);action("Scanner un billet",true,()->startActivityForResult(new Intent(this,ScanActivity.class),81));section("Ou saisir votre référence");EditText input=new EditText(this);input.setTextColor(WHITE);input.setHintTextColor(MUTED);input.setHint("Référence ou code du ticket");input.setSingleLine(true);input.setBackground(shape(PANEL,12));pad(input,14,10,10);content.addView(input,margin(-1,dp(58),10));action("Vérifier le billet",true,()->verifyReference(input.getText().toString().trim()));subtitle("La vérification n’enregistre aucune entrée en salle.");}
    /**
     * Tickets has three states. Signed in with guest tickets hidden shows account entry points,
     * signed out and hidden shows a gate, and revealed lists the guest tickets stored locally.
     * Revealing is a per-visit choice that onPause and identity changes undo.
     */
    private void tickets(){
        if(auth.signedIn()&&!guestTicketsRevealed){
            title("Mes billets du compte");subtitle("Historique synchronisé et contrôlé par le cinéma.");
            action("Mes prochains billets",true,()->startActivity(new Intent(this,AccountTicketsActivity.class).putExtra("scope","upcoming")));
            action("Historique de mes achats",false,()->startActivity(new Intent(this,AccountTicketsActivity.class)));
            action("Mes pré-réservations",false,()->startActivity(new Intent(this,AccountTicketsActivity.class).putExtra("scope","presales")));
            subtitle("Les billets invités conservés sur cet appareil restent séparés. Pour les ajouter à votre compte, importez leur lien personnel.");
            // On a signed-in phone, guest tickets appear only after a confirmation dialog, because
            // they may belong to another user of the device.
            action("Consulter les billets invités de cet appareil",false,()->new AlertDialog.Builder(this).setTitle("Téléphone partagé").setMessage("Ces billets peuvent provenir d’un autre utilisateur du téléphone. Afficher les billets invités enregistrés localement ?").setNegativeButton("Annuler",null).setPositiveButton("Afficher",(d,who)->{guestTicketsRevealed=true;render();}).show());
            return;
        }
        // When signed out, a single tap reveals the guest tickets, with no shared-phone warning.
        if(!guestTicketsRevealed){
            title("Billets sur cet appareil");
            subtitle("Ce téléphone peut contenir des billets invités d’une utilisation précédente.");
            action("Afficher les billets invités de cet appareil",false,()->{guestTicketsRevealed=true;render();});
            action("Retrouver les billets de mon compte",true,()->startActivity(new Intent(this,AccountActivity.class)));
            return;
        }
        // A non-empty draft offers to resume checkout, and its label depends on whether a
        // request_token was already stored. If reading the store throws, the list is replaced by a
        // re-import hint, but the import and verify actions below are still added. Each ticket
        // opens TicketActivity by reservation id, flagged as a guest ticket.
        title("Billets invités sur cet appareil");subtitle("Dossiers enregistrés sur cet appareil. Ouvrez un billet pour actualiser son état.");try{JSONObject draft=customerStore.get("draft");if(draft.length()>0)action(draft.optString("request_token").isEmpty()?"Reprendre ma réservation":"Retrouver mon envoi en cours",true,()->startActivity(new Intent(this,CheckoutActivity.class).putExtra("guest_purchase_flow",true)));JSONArray all=customerStore.tickets();if(all.length()==0){LinearLayout empty=panel();line(empty,"Vos billets apparaîtront ici","Vous pouvez aussi importer le lien personnel reçu par email ou WhatsApp.");}for(int i=0;i<all.length();i++){JSONObject t=all.optJSONObject(i);if(t==null)continue;LinearLayout p=panel();line(p,t.optString("movie_title"),t.optString("session_label"));p.addView(text(t.optString("reference"),13,GOLD,true));p.addView(text("Dernier état : "+t.optString("status_label")+"  ·  Ouvrir ›",12,MUTED,false));p.setBackground(tappable(PANEL,GOLD,14));p.setFocusable(true);p.setOnClickListener(v->{Intent intent=new Intent(this,TicketActivity.class);intent.putExtra("reservation_id",t.optInt("reservation_id"));intent.putExtra("guest_ticket",true);startActivity(intent);});}}catch(Exception e){subtitle("Vos dossiers locaux ne peuvent pas être lus. Réimportez votre lien personnel.");}action("Importer mon lien de billet",false,this::importReceipt);action("Vérifier une référence",false,()->{tab=2;render();});
    }
    /**
     * Signed-in users get account shortcuts. Guests get account creation, local contact details
     * and a wipe of guest data. Both then see the contact, update, notification and announcement
     * sections.
     */
    private void account(){
        title(getString(R.string.account_title));subtitle(getString(R.string.account_subtitle));
        if(auth.signedIn()){
            JSONObject me=auth.customer();
            subtitle(me.optString("email")+" · email vérifié");
            action("Ouvrir mon compte",true,()->startActivity(new Intent(this,AccountActivity.class)));
            action("Historique de mes achats",false,()->startActivity(new Intent(this,AccountTicketsActivity.class)));
        }else{
            action("Créer mon compte",true,()->startActivity(new Intent(this,AccountActivity.class)));
            action("Se connecter",false,()->startActivity(new Intent(this,AccountActivity.class)));
            action("Continuer sans compte",false,()->{tab=0;render();});
            // A failed read of the stored profile counts as no profile.
            JSONObject local=new JSONObject();try{local=customerStore.get("profile");}catch(Exception ignored){}
            if(local.length()>0)subtitle("Coordonnées enregistrées sur ce téléphone — elles ne constituent pas un compte client.");
            action("Coordonnées pour une réservation invitée",false,this::localProfile);
            // Clearing hides guest tickets again and re-renders; a failure shows a message and
            // leaves the screen as it was.
            action("Effacer les données invitées de ce téléphone",false,()->new AlertDialog.Builder(this).setTitle("Effacer les données locales invitées ?").setMessage("Gardez vos liens personnels pour retrouver les billets. Les ventes et les comptes sur le serveur ne sont pas supprimés.").setNegativeButton("Annuler",null).setPositiveButton("Effacer",(d,w)->{try{customerStore.clearAll();guestTicketsRevealed=false;render();}catch(Exception error){message("Effacement impossible.");}}).show());
        }
        action("Contacter le cinéma",false,()->open("https://wa.me/243000000000"));section("Mises à jour de l’application");subtitle("Version installée : "+installedVersionLabel()+" (code "+installedVersionCode()+")");
        // When UpdatePolicy reports an update, the screen shows the remote version, the AppUpdater
        // status and, for a forced update, a mandatory notice, with an install action. Otherwise a
        // disabled label reads "searching" while communications load, or "up to date". Resetting
        // commsFetchedAt also forces a check on the next onResume if a load is already running and
        // ignores this tap.
        if(UpdatePolicy.hasUpdate(installedVersionCode(),publishedRelease)){String remote=publishedRelease.optString("version_name","nouvelle version");boolean forced=UpdatePolicy.forced(installedVersionCode(),publishedRelease);subtitle("Version disponible : "+remote+" (code "+publishedRelease.optInt("version_code")+")");subtitle("État : "+AppUpdater.status(this,publishedRelease));if(forced)subtitle("Cette mise à jour est obligatoire pour continuer à utiliser cette version de l’application.");action(forced?"↓  Installer la mise à jour obligatoire":"↓  Mettre à jour maintenant",true,()->new AppUpdater(this).start(publishedRelease,forced));if(!publishedRelease.optString("notes").isEmpty())subtitle(publishedRelease.optString("notes"));}else{TextView latest=action(commsLoading?"Recherche des mises à jour…":"✓  Application à jour",false,null);latest.setAlpha(.6f);latest.setEnabled(false);}action("Rechercher une nouvelle version",false,()->{commsFetchedAt=0;fetchCommunications();});
        // Three states are shown: push disabled in this build, push enabled but the Android 13+
        // permission not granted, or notifications allowed.
        section("Notifications du cinéma");if(CtcApplication.enabled()){if(Build.VERSION.SDK_INT>=33&&checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED)subtitle("Notifications désactivées dans Android. Les annonces restent accessibles ici ; activez la permission dans les réglages du téléphone.");else subtitle("Notifications Android autorisées sur cet appareil. La réception dépend de la connexion OneSignal / Firebase du cinéma.");}else subtitle("Push non configuré dans cette édition APK. Les annonces dans l’application restent disponibles.");
        // Each announcement becomes a button that opens the same dialog used for announcement
        // popups.
        section("Actualités et annonces NOVA");if(announcements.length()==0)subtitle(commsLoading?"Chargement des annonces…":"Aucune annonce en cours.");for(int i=0;i<announcements.length();i++){JSONObject item=announcements.optJSONObject(i);if(item!=null)action("▣  "+item.optString("title","Actualité"),false,()->showAnnouncement(item));}subtitle("Les confirmations et les décisions de paiement sont envoyées par les services email et WhatsApp du cinéma.");TextView address=text("Immeuble Exemple · 1 avenue Exemple · Ville Exemple",12,MUTED,false);content.addView(address,margin(-1,-2,12));
    }
    /**
     * Edits three fields in a dialog pre-filled from the stored profile, with a read failure
     * starting from empty fields. Values are trimmed and saved as one JSON object that replaces
     * the previous profile.
     */
    private void localProfile(){JSONObject p=new JSONObject();try{p=customerStore.get("profile");}catch(Exception ignored){}LinearLayout box=vertical();EditText name=new EditText(this),phone=new EditText(this),email=new EditText(this);name.setHint("Nom complet");phone.setHint("Téléphone");phone.setInputType(InputType.TYPE_CLASS_PHONE);email.setHint("Email");email.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);name.setText(p.optString("name"));phone.setText(p.optString("phone"));email.setText(p.optString("email"));box.addView(name);box.addView(phone);box.addView(email);new AlertDialog.Builder(this).setTitle("Coordonnées sur ce téléphone").setView(box).setNegativeButton("Annuler",null).setPositiveButton("Enregistrer",(d,w)->{try{customerStore.set("profile",J.object("name",name.getText().toString().trim(),"phone",phone.getText().toString().trim(),"email",email.getText().toString().trim()));message("Coordonnées enregistrées sur cet appareil.");}catch(Exception error){message("Enregistrement impossible.");}}).show();}
    /**
     * These fall back to 0 and "inconnue" when package info cannot be read, so update checks then
     * compare against code 0.
     */
    private int installedVersionCode(){try{return getPackageManager().getPackageInfo(getPackageName(),0).versionCode;}catch(Exception ignored){return 0;}}private String installedVersionLabel(){try{return getPackageManager().getPackageInfo(getPackageName(),0).versionName;}catch(Exception ignored){return"inconnue";}}
    /**
     * Single-flight: while a load is in progress, later calls return at once. On success the
     * release and announcements replace the old ones, and a missing array becomes empty. An update
     * prompt takes priority over announcement popups, and a launch from a push skips the automatic
     * popup once. Otherwise, the first announcement flagged popup whose "announcement_"+id key is
     * unset is marked seen before it is shown, so each appears at most once per stored preferences
     * and only one per fetch. A failure only clears the loading flag.
     */
    private void fetchCommunications(){if(commsLoading)return;commsLoading=true;commsFetchedAt=System.currentTimeMillis();CtcApi.IO.execute(()->{try{JSONObject data=new CtcApi().get("communications");JSONObject release=data.optJSONObject("release");JSONArray items=data.optJSONArray("announcements");runOnUiThread(()->{if(isFinishing()||isDestroyed())return;publishedRelease=release;announcements=items==null?new JSONArray():items;commsLoading=false;if(tab==4)render();if(maybePromptAppUpdate())return;if(openedFromPush){openedFromPush=false;return;}for(int i=0;i<announcements.length();i++){JSONObject item=announcements.optJSONObject(i);if(item==null||!item.optBoolean("popup"))continue;String key="announcement_"+item.optString("id");if(!prefs.getBoolean(key,false)){prefs.edit().putBoolean(key,true).apply();showAnnouncement(item);break;}}});}catch(Exception ignored){runOnUiThread(()->{commsLoading=false;if(!isFinishing()&&!isDestroyed()&&tab==4)render();});}});}
    /**
     * Returns true only when it shows a dialog, which lets fetchCommunications skip announcement
     * popups. Nothing is shown while paused or while another update dialog is open. "Plus tard"
     * defers a soft update for 86,400,000 ms (24 hours) per version code, so a newer code prompts
     * again at once. Forced updates ignore the deferral and cannot be cancelled. The dismiss
     * listener resets the flag however the dialog closes.
     */
    private boolean maybePromptAppUpdate(){if(!resumed||updateDialogShowing||!UpdatePolicy.hasUpdate(installedVersionCode(),publishedRelease))return false;int code=publishedRelease.optInt("version_code",0);boolean forced=UpdatePolicy.forced(installedVersionCode(),publishedRelease);if(!forced&&System.currentTimeMillis()<prefs.getLong("soft_update_defer_until_"+code,0L))return false;updateDialogShowing=true;String name=publishedRelease.optString("version_name","nouvelle version");String body=UpdatePolicy.message(publishedRelease)+"\n\nVersion installée : "+installedVersionLabel()+"\nVersion disponible : "+name;AlertDialog.Builder dialog=new AlertDialog.Builder(this).setTitle(forced?"Mise à jour obligatoire":"Nouvelle version disponible").setMessage(body).setCancelable(!forced).setPositiveButton("Mettre à jour maintenant",(d,w)->{updateDialogShowing=false;new AppUpdater(this).start(publishedRelease,forced);});if(!forced)dialog.setNegativeButton("Plus tard",(d,w)->{prefs.edit().putLong("soft_update_defer_until_"+code,System.currentTimeMillis()+86_400_000L).apply();updateDialogShowing=false;});AlertDialog shown=dialog.create();shown.setOnDismissListener(d->updateDialogShowing=false);shown.show();return true;}
    /**
     * The positive button depends on kind. film and seance open the target, and mise_a_jour
     * switches to account only when the published version code is newer than the installed one.
     * general opens the films tab, and other kinds get only "Fermer". An https image_url shows the
     * logo as a placeholder while a thread loads the image, and the result is dropped if the
     * dialog has closed meanwhile.
     */
    private void showAnnouncement(JSONObject item){String titleText=item.optString("title","Actualité ÉCRAN NOVA");String body=item.optString("message","");AlertDialog.Builder b=new AlertDialog.Builder(this).setTitle(titleText).setNegativeButton("Fermer",null);String kind=item.optString("kind","general");if(kind.equals("film")||kind.equals("seance"))b.setPositiveButton("Voir dans l’application",(d,w)->openAnnouncement(item));else if(kind.equals("mise_a_jour")&&publishedRelease!=null&&publishedRelease.optInt("version_code")>installedVersionCode())b.setPositiveButton("Voir la mise à jour",(d,w)->{tab=4;selectedMovie=null;render();});else if(kind.equals("general"))b.setPositiveButton("Voir les séances",(d,w)->{tab=1;selectedMovie=null;render();});ScrollView scroll=new ScrollView(this);LinearLayout detail=vertical();pad(detail,14,8,8);scroll.addView(detail);String imageUrl=item.optString("image_url","");ImageView image=null;TextView loading=null;if(imageUrl.startsWith("https://")){image=new ImageView(this);image.setScaleType(ImageView.ScaleType.FIT_CENTER);image.setImageResource(R.drawable.ctc_official_logo);image.setBackground(shape(PANEL,12));detail.addView(image,margin(-1,dp(225),6));loading=text("Chargement de l’image…",12,MUTED,false);detail.addView(loading,margin(-1,-2,12));}TextView message=text(body,15,WHITE,false);message.setLineSpacing(dp(3),1.0f);message.setTextIsSelectable(true);detail.addView(message,margin(-1,-2,8));b.setView(scroll);AlertDialog dialog=b.create();dialog.show();ImageView finalImage=image;TextView finalLoading=loading;if(finalImage!=null){new Thread(()->{Bitmap bitmap=loadBitmap(imageUrl);runOnUiThread(()->{if(isFinishing()||isDestroyed()||!dialog.isShowing())return;if(bitmap!=null){finalImage.setImageBitmap(bitmap);finalLoading.setVisibility(View.GONE);}else finalLoading.setText("Image momentanément indisponible.");});}).start();}}
    /**
     * Resolution order: a seance with a positive session id opens checkout directly when that
     * session is found and not full. Otherwise a positive movie id opens its detail. If neither
     * matches the current catalog, the films list opens with a notice.
     */
    private void openAnnouncement(JSONObject item){int targetMovie=item.optInt("movie_id"),targetSession=item.optInt("session_id");if(item.optString("kind").equals("seance")&&targetSession>0){for(Movie m:movies)for(Session se:m.sessions){if(se.id==targetSession&&!se.full){Intent intent=new Intent(this,CheckoutActivity.class);intent.putExtra("session_id",se.id);intent.putExtra("movie_id",m.id);intent.putExtra("premiere_id",se.premiereId);intent.putExtra("movie_title",m.title);intent.putExtra("session_label",sessionLabel(se));startActivity(intent);return;}}}if(targetMovie>0){for(Movie m:movies)if(m.id==targetMovie){tab=1;selectedMovie=m;render();return;}}tab=1;selectedMovie=null;render();message("Ce film ou cette séance n’est plus disponible dans le programme actuel.");}
    /**
     * The tab extra is reapplied, clamped to 0..4, and any selected movie is cleared. A push
     * announcement is copied into pendingPushNotice, and its id is marked seen so
     * fetchCommunications will not pop it up again. Its extras are then removed so the same intent
     * does not replay it, for example after recreation. Without an announcement, a positive
     * movie_id selects that movie on the films tab if it is already in the catalog.
     */
    private void navigateFromIntent(Intent intent){if(intent==null)return;tab=Math.max(0,Math.min(4,intent.getIntExtra("tab",0)));selectedMovie=null;String title=intent.getStringExtra("announcement_title");String announcementId=intent.getStringExtra("announcement_id");if(title!=null&&!title.isEmpty()){openedFromPush=true;JSONObject item=new JSONObject();try{item.put("id",announcementId==null?"":announcementId);item.put("title",title);item.put("message",intent.getStringExtra("announcement_message"));item.put("kind",intent.getStringExtra("announcement_kind")==null?"general":intent.getStringExtra("announcement_kind"));item.put("movie_id",intent.getIntExtra("movie_id",0));item.put("session_id",intent.getIntExtra("session_id",0));item.put("image_url",intent.getStringExtra("announcement_image_url"));pendingPushNotice=item;if(announcementId!=null&&!announcementId.isEmpty())prefs.edit().putBoolean("announcement_"+announcementId,true).apply();}catch(Exception ignored){}intent.removeExtra("announcement_title");intent.removeExtra("announcement_message");intent.removeExtra("announcement_id");intent.removeExtra("announcement_image_url");intent.removeExtra("announcement_kind");intent.removeExtra("movie_id");intent.removeExtra("session_id");}else{int movieId=intent.getIntExtra("movie_id",0);if(movieId>0){tab=1;for(Movie m:movies)if(m.id==movieId){selectedMovie=m;break;}}}resolvePendingPush();render();}
    /**
     * Called from navigateFromIntent and after each successful catalog load, it consumes the
     * notice on the first call that passes the guards (film and seance also wait for a loaded
     * catalog). film and seance select the movie by id,
     * falling back to the movie that owns the session id, and mise_a_jour opens the account tab.
     * The dialog is posted after render so it appears over the new screen.
     */
    private void resolvePendingPush(){if(pendingPushNotice==null||root==null||isFinishing()||isDestroyed())return;JSONObject notice=pendingPushNotice;String kind=notice.optString("kind","general");int targetMovie=notice.optInt("movie_id",0),targetSession=notice.optInt("session_id",0);if(!catalogLoaded&&(kind.equals("film")||kind.equals("seance")))return;if(kind.equals("film")||kind.equals("seance")){tab=1;for(Movie m:movies)if(m.id==targetMovie){selectedMovie=m;break;}if(selectedMovie==null&&targetSession>0)for(Movie m:movies)for(Session se:m.sessions)if(se.id==targetSession){selectedMovie=m;break;}}else if(kind.equals("mise_a_jour")){tab=4;selectedMovie=null;}pendingPushNotice=null;render();root.post(()->{if(!isFinishing()&&!isDestroyed())showAnnouncement(notice);});}
    /**
     * Asks at most once. It asks only with push enabled, on API 33 or later, without the
     * permission, and while the asked_once flag in its own preferences file is unset. The flag is
     * written before the request, so a denial does not lead to a second prompt from this code.
     */
    private void requestNativeNotificationPermission(){if(!CtcApplication.enabled()||Build.VERSION.SDK_INT<33||checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)==PackageManager.PERMISSION_GRANTED)return;SharedPreferences prompt=getSharedPreferences("ctc_push_permission",MODE_PRIVATE);if(prompt.getBoolean("asked_once",false))return;prompt.edit().putBoolean("asked_once",true).apply();OneSignal.getNotifications().requestPermission(false,Continue.none());}
    private void message(String message){new AlertDialog.Builder(this).setTitle("ÉCRAN NOVA").setMessage(message).setPositiveButton("OK",null).show();}
    private EditText profileField(String label,String value,int type){content.addView(text(label,13,MUTED,true),margin(-1,-2,5));EditText input=new EditText(this);input.setTextColor(WHITE);input.setHintTextColor(MUTED);input.setInputType(type);input.setSingleLine(true);input.setText(value);input.setBackground(shape(PANEL,10));pad(input,14,10,10);content.addView(input,margin(-1,dp(54),14));return input;}
    /**
     * A reference must be non-empty and at most 2048 characters; a null from a scan result gets
     * the same message. The actual check happens in TicketActivity.
     */
    private void verifyReference(String reference){if(reference==null||reference.isEmpty()||reference.length()>2048){message("Saisissez une référence complète.");return;}Intent i=new Intent(this,TicketActivity.class);i.putExtra("reference",reference);startActivity(i);}

    /**
     * Only a successful scan with data is used; a cancelled scan or another request code is
     * ignored.
     */
    @Override protected void onActivityResult(int request,int result,Intent data){super.onActivityResult(request,result,data);if(request==81&&result==RESULT_OK&&data!=null)verifyReference(data.getStringExtra("reference"));}
    /**
     * The pasted link is parsed and checked by BookingRules.trustedUrl with its fragment removed.
     * It must carry an integer ctc_receipt and a token of at most 256 characters; a missing or
     * non-numeric id makes parseInt throw. Any failure in this block shows the invalid-link
     * message. The identity generation is captured before the background import, the ticket is
     * saved through a SecureStore opened for that generation, and results arriving after a change
     * of generation are ignored. customerBusy blocks a second import while one runs.
     */
    private void importReceipt(){if(customerBusy)return;EditText input=new EditText(this);input.setHint("Collez votre lien personnel NOVA");input.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_URI);new AlertDialog.Builder(this).setTitle("Importer un billet").setMessage("Utilisez le lien complet reçu par email ou WhatsApp. Une simple référence ne donne pas accès au QR.").setView(input).setNegativeButton("Annuler",null).setPositiveButton("Importer",(d,w)->{try{Uri uri=Uri.parse(input.getText().toString().trim());BookingRules.trustedUrl(uri.buildUpon().fragment(null).build().toString());int id=Integer.parseInt(uri.getQueryParameter("ctc_receipt"));String token=uri.getQueryParameter("token");if(token==null||token.length()>256)throw new IllegalArgumentException();customerBusy=true;long importEpoch=AuthSessionStore.generation();CtcApi.IO.execute(()->{try{JSONObject ticket=new CtcApi().post("import",J.object("reservation_id",id,"token",token));AuthSessionStore.require(importEpoch);new SecureStore(this,"guest",importEpoch).saveTicket(ticket);runOnUiThread(()->{if(importEpoch!=AuthSessionStore.generation())return;customerBusy=false;if(!isFinishing()&&!isDestroyed()){tab=3;render();Intent ticketIntent=new Intent(this,TicketActivity.class);ticketIntent.putExtra("reservation_id",id);ticketIntent.putExtra("guest_ticket",true);startActivity(ticketIntent);}});}catch(Exception error){runOnUiThread(()->{if(importEpoch!=AuthSessionStore.generation())return;customerBusy=false;if(!isFinishing()&&!isDestroyed())message(error.getMessage()==null?"Import indisponible. Réessayez.":error.getMessage());});}});}catch(Exception ignored){message("Ce lien personnel NOVA n’est pas valide. Copiez-le intégralement depuis votre message.");}}).show();}
    private void playTrailer(Movie movie){Intent intent=new Intent(this,TrailerActivity.class);intent.putExtra("trailer_url",movie.trailerUrl);intent.putExtra("movie_title",movie.title);startActivity(intent);}
    /**
     * Opens only https URLs in an external viewer, and silently ignores a missing handler.
     */
    private void open(String url){if(url!=null&&url.startsWith("https://"))try{startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));}catch(Exception ignored){}}

    /**
     * A popup needs a placement, an ad with a decoded bitmap, and no display of the same ad id in
     * that placement within the last 24 hours. The timestamp is written as the dialog is shown.
     * While the launch overlay is up, only the home popup is remembered for finishLaunch, and
     * other placements are dropped. The image is capped at 65% of screen height.
     */
    private void maybeShowPopup(String placement){if(placement.length()==0)return;if(launchOverlay!=null&&launchOverlay.isShowing()){if(placement.equals("popup_home"))homePopupPending=true;return;}Ad ad=ads.get(placement);if(ad==null||ad.bitmap==null)return;String key="ad_"+ad.id+"_"+placement;if(System.currentTimeMillis()-prefs.getLong(key,0)<86_400_000L)return;ImageView image=new ImageView(this);image.setImageBitmap(ad.bitmap);image.setScaleType(ImageView.ScaleType.FIT_CENTER);image.setAdjustViewBounds(true);image.setMaxHeight((int)(getResources().getDisplayMetrics().heightPixels*.65));LinearLayout box=vertical();pad(box,12,8,4);box.addView(text("Publicité",10,MUTED,false),margin(-1,-2,4));box.addView(image);new AlertDialog.Builder(this).setTitle(ad.title.isEmpty()?"ÉCRAN NOVA":ad.title).setView(box).setPositiveButton("En savoir plus",(d,w)->open(ad.linkUrl)).setNegativeButton("Fermer",null).show();prefs.edit().putLong(key,System.currentTimeMillis()).apply();}

    /**
     * Clears the loaded flag and resets the status text without re-rendering, so the current
     * screen stays until the response. A status other than 200 or a body over 1 MiB becomes the
     * error message. date_label falls back to the raw date. A session is kept only with a positive
     * id, a positive parsed start, and app_visible and public_visible (both default true) and no
     * site_only, website_only or web_only visibility. A movie needs a positive id and a title.
     * Success replaces the list and re-binds the selected movie by id, or nulls it if it is gone;
     * either outcome ends the launch overlay.
     */
    private void fetchCatalog(){catalogLoaded=false;catalogError="Chargement des films officiels…";new Thread(()->{HttpURLConnection c=null;try{c=(HttpURLConnection)new URL(CATALOG_API).openConnection();c.setConnectTimeout(7000);c.setReadTimeout(10000);int status=c.getResponseCode();if(status!=200)throw new Exception("API catalogue non installée ou indisponible (HTTP "+status+")");JSONObject data=new JSONObject(new String(readLimited(c.getInputStream(),1024*1024),"UTF-8"));JSONArray source=data.optJSONArray("movies");if(source==null)throw new Exception("Réponse catalogue invalide");List<Movie> loaded=new ArrayList<>();for(int i=0;i<source.length();i++){JSONObject raw=source.optJSONObject(i);if(raw==null)continue;Movie m=new Movie();m.id=raw.optInt("id");m.title=raw.optString("title");m.description=raw.optString("description");m.posterUrl=raw.optString("poster");m.trailerUrl=raw.optString("trailer_url");m.releaseDate=raw.optString("release_date");m.upcoming=raw.optBoolean("upcoming");JSONArray times=raw.optJSONArray("sessions");if(times!=null)for(int j=0;j<times.length();j++){JSONObject sr=times.optJSONObject(j);if(sr==null)continue;Session se=new Session();se.id=sr.optInt("id");se.date=sr.optString("date_label",sr.optString("date"));se.time=sr.optString("time");se.language=sr.optString("language");se.premiereId=sr.optInt("premiere_id");se.full=sr.optBoolean("full");se.remaining=sr.optInt("remaining");se.startsAt=SessionTime.parse(sr.optString("date"),sr.optString("time"));String visibility=sr.optString("visibility");boolean visible=sr.optBoolean("app_visible",true)&&sr.optBoolean("public_visible",true)&&!"site_only".equals(visibility)&&!"website_only".equals(visibility)&&!"web_only".equals(visibility);if(se.id>0&&se.startsAt>0&&visible)m.sessions.add(se);}if(m.id>0&&!m.title.isEmpty())loaded.add(m);}runOnUiThread(()->{if(isFinishing()||isDestroyed())return;movies.clear();movies.addAll(loaded);catalogLoaded=true;catalogError="";if(selectedMovie!=null){Movie selected=null;for(Movie m:movies)if(m.id==selectedMovie.id){selected=m;break;}selectedMovie=selected;}if(tab==0||tab==1)render();finishLaunch();resolvePendingPush();});}catch(Exception e){String message=e.getMessage();runOnUiThread(()->{if(isFinishing()||isDestroyed())return;catalogError=message==null?"Connexion indisponible":message;catalogLoaded=false;if(tab==0||tab==1)render();finishLaunch();});}finally{if(c!=null)c.disconnect();}}).start();}
    /**
     * Single-flight. adsFetchedAt is stamped at the start, so even a failed fetch delays the
     * onResume refresh by 60 s. Banner placements are skipped because the whole response reaches
     * AdCarousel through adsFeed. The remaining https ads are downloaded one after another on this
     * thread and keyed by placement, so a later ad replaces an earlier one with the same
     * placement. A non-200 status or a missing array returns early and keeps the previous ads, and
     * finally always clears adsLoading on the UI thread.
     */
    private void fetchAds(){if(adsLoading)return;adsLoading=true;adsFetchedAt=System.currentTimeMillis();new Thread(()->{HttpURLConnection c=null;try{c=(HttpURLConnection)new URL(ADS_API).openConnection();c.setConnectTimeout(7000);c.setReadTimeout(7000);if(c.getResponseCode()!=200)return;JSONObject response=new JSONObject(new String(readLimited(c.getInputStream(),1024*1024),"UTF-8"));JSONArray raw=response.optJSONArray("ads");if(raw==null)return;Map<String,Ad> loaded=new HashMap<>();for(int i=0;i<raw.length();i++){JSONObject a=raw.optJSONObject(i);if(a==null)continue;Ad ad=new Ad();ad.id=a.optInt("id");ad.placement=a.optString("placement");ad.title=a.optString("title");ad.linkUrl=a.optString("link_url");ad.imageUrl=a.optString("image_url");if(ad.placement.isEmpty()||!ad.imageUrl.startsWith("https://")||ad.placement.equals("home_banner")||ad.placement.equals("trailer_banner")||ad.placement.equals("ticketing_banner"))continue;ad.bitmap=loadBitmap(ad.imageUrl);if(ad.bitmap!=null)loaded.put(ad.placement,ad);}runOnUiThread(()->{if(isFinishing()||isDestroyed())return;ads.clear();ads.putAll(loaded);adsFeed=response;if(homeCarousel!=null)homeCarousel.update(response);if(tab==0&&selectedMovie==null)maybeShowPopup("popup_home");});}catch(Exception ignored){}finally{if(c!=null)c.disconnect();runOnUiThread(()->adsLoading=false);}}).start();}

    /**
     * A popup ad. fetchAds adds an ad to the map only after its bitmap has decoded.
     */
    private static final class Ad{int id;String placement,title,linkUrl,imageUrl;Bitmap bitmap;}
    /**
     * A catalog movie, rebuilt on every fetch. Identity across fetches goes by id, which is why
     * selectedMovie is re-bound after each load.
     */
    private static final class Movie{int id;String title,description,posterUrl,trailerUrl,releaseDate;boolean upcoming;final List<Session>sessions=new ArrayList<>();}
    /**
     * startsAt comes from SessionTime.parse of the raw date and time, while date may hold the
     * display label instead.
     */
    private static final class Session{int id;String date,time,language;boolean full;int premiereId,remaining;long startsAt;}

    /**
     * Counts bytes before writing them, so a body one byte past the limit throws "Large response"
     * instead of being truncated. try-with-resources closes the input stream in every case.
     */
    private byte[] readLimited(InputStream raw,int limit) throws Exception{try(InputStream in=raw;ByteArrayOutputStream out=new ByteArrayOutputStream()){byte[]buffer=new byte[8192];int read,total=0;while((read=in.read(buffer))!=-1){total+=read;if(total>limit)throw new Exception("Large response");out.write(buffer,0,read);}return out.toByteArray();}}

    /**
     * Downloads at most 3 MiB and reads the image size without decoding pixels. It then decodes
     * with a sample size of the longer side divided by 1200: a 2400×1600 image gets 2 and decodes
     * at about half size, while a longer side under 2400 px gets 1. Any failure, including a
     * non-200 status, returns null.
     */
    private Bitmap loadBitmap(String url){HttpURLConnection c=null;try{c=(HttpURLConnection)new URL(url).openConnection();c.setConnectTimeout(6000);c.setReadTimeout(6000);if(c.getResponseCode()!=200)return null;byte[] data=readLimited(c.getInputStream(),3*1024*1024);BitmapFactory.Options bounds=new BitmapFactory.Options();bounds.inJustDecodeBounds=true;BitmapFactory.decodeByteArray(data,0,data.length,bounds);BitmapFactory.Options options=new BitmapFactory.Options();options.inSampleSize=Math.max(1,Math.max(bounds.outWidth,bounds.outHeight)/1200);return BitmapFactory.decodeByteArray(data,0,data.length,options);}catch(Exception ignored){return null;}finally{if(c!=null)c.disconnect();}}
}
