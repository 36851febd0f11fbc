/*
 * Downloads, verifies and opens the Android installer for a newer APK of this same app, described
 * by a release JSON object. start checks the release fields and then takes one of two paths: it
 * reuses an APK already stored under ctc_updates, or it downloads one on CtcApi.IO behind a
 * progress dialog. Both paths check size, SHA-256, package name and versionCode before install.
 * When installs from this app are not yet allowed, the release is saved in SharedPreferences so
 * resumePending can verify and install the stored file later without downloading again. status and
 * cleanupIfCurrent read that same preferences file and APK path.
 */
package cd.ctccinema.kin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class AppUpdater {
  /**
   * 120 MiB, that is 125,829,120 bytes, the cap for the published size, the Content-Length and the
   * bytes actually read.
   */
  private static final long MAX_BYTES = 120L * 1024L * 1024L;
  private static final String PREFS = "ctc_update_state_v2";
  /**
   * The cancel button on the UI thread sets cancelled and the download thread reads it; it is
   * never reset, so a cancelled instance stays cancelled.
   */
  private final Activity activity; private final AtomicBoolean cancelled = new AtomicBoolean(false);
  AppUpdater(Activity activity) { this.activity = activity; }

  void start(JSONObject release, boolean forced) {
    // A missing version_code becomes 0, which the check below rejects, because installedVersion
    // never returns less than 0.
    int remote = release.optInt("version_code", 0), local = installedVersion(activity);
    String sha = release.optString("sha256", "").toLowerCase(Locale.ROOT), url = release.optString("download_url", "");
    long size = release.optLong("size", 0);
    // The hash must be exactly 64 hex characters once lowercased, and the URL must begin with the
    // API base followed by release/apk; any failure shows one generic error.
    if (remote <= local || !sha.matches("[a-f0-9]{64}") || size <= 0 || size > MAX_BYTES || !url.startsWith(CtcApi.API + "release/apk")) { error("Aucune mise à jour valide n’est disponible."); return; }
    File stored = storedFile(activity, remote, sha);
    // Matching only the length is enough to skip the download, because verifyAndInstallStored
    // re-hashes the file before installing.
    if (stored.isFile() && stored.length() == size) verifyAndInstallStored(stored, release, forced); else download(release, forced, stored);
  }

  /**
   * From API 28 the long version code is clamped to Integer.MAX_VALUE; any lookup failure yields
   * 0.
   */
  static int installedVersion(Activity a) { try { PackageInfo p = a.getPackageManager().getPackageInfo(a.getPackageName(), 0); return Build.VERSION.SDK_INT >= 28 ? (int) Math.min(Integer.MAX_VALUE, p.getLongVersionCode()) : p.versionCode; } catch (Exception e) { return 0; } }
  /**
   * Returns true only when it has started verification and install of the stored APK; false leaves
   * the caller to do nothing or to retry on a later resume.
   */
  static boolean resumePending(Activity a) {
    SharedPreferences p = a.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
    if (!p.getBoolean("awaiting_permission", false)) return false;
    int remote = p.getInt("version_code", 0); String sha = p.getString("sha256", ""); long size = p.getLong("size", 0);
    // The saved version is already installed, so both the state and the stored APKs are removed.
    if (remote <= installedVersion(a)) { clearState(a, true); return false; }
    File stored = storedFile(a, remote, sha);
    if (!stored.isFile() || stored.length() != size) { clearState(a, false); return false; }
    // Permission is still missing: the state is kept so a later call can try again.
    if (Build.VERSION.SDK_INT >= 26 && !a.getPackageManager().canRequestPackageInstalls()) return false;
    // The flag is cleared first; install sets it again if the permission is revoked before the
    // install runs.
    p.edit().putBoolean("awaiting_permission", false).apply(); new AppUpdater(a).verifyAndInstallStored(stored, releaseFromPrefs(a), p.getBoolean("forced", false)); return true;
  }
  /**
   * Removes state and files once the installed version has reached the saved one; a saved version
   * of 0 means no state exists.
   */
  static void cleanupIfCurrent(Activity a) { int remote=a.getSharedPreferences(PREFS,Activity.MODE_PRIVATE).getInt("version_code",0); if(remote>0&&installedVersion(a)>=remote) clearState(a,true); }
  /**
   * Checked in order: no newer release, then downloaded but waiting for permission, then
   * downloaded and ready, else available.
   */
  static String status(Activity a, JSONObject release) {
    if (release == null || release.optInt("version_code", 0) <= installedVersion(a)) return "Application à jour";
    SharedPreferences p = a.getSharedPreferences(PREFS, Activity.MODE_PRIVATE); int remote = release.optInt("version_code", 0); String sha = release.optString("sha256", "").toLowerCase(Locale.ROOT); long size = release.optLong("size", 0);
    File stored = storedFile(a, remote, sha);
    if (p.getInt("version_code", 0) == remote && p.getBoolean("awaiting_permission", false) && stored.isFile() && stored.length() == size) return "APK téléchargé · autorisation Android requise";
    if (stored.isFile() && stored.length() == size) return "APK téléchargé · prêt à installer";
    return "Mise à jour disponible";
  }

  private void download(JSONObject release, boolean forced, File target) {
    int remote = release.optInt("version_code"); String sha = release.optString("sha256").toLowerCase(Locale.ROOT), url = release.optString("download_url"); long size = release.optLong("size");
    LinearLayout body = new LinearLayout(activity); body.setOrientation(LinearLayout.VERTICAL); body.setPadding(dp(22), dp(16), dp(22), dp(10));
    TextView label = new TextView(activity); label.setTextColor(Color.WHITE); label.setText("Connexion au serveur CTC CINÉMA…"); body.addView(label);
    ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal); bar.setIndeterminate(false); bar.setMax(100); bar.setProgressTintList(ColorStateList.valueOf(NativeActivity.GOLD));
    LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1, dp(8)); p.topMargin=dp(18); body.addView(bar,p);
    AlertDialog.Builder b=new AlertDialog.Builder(activity).setTitle(forced?"Mise à jour obligatoire":"Mise à jour CTC CINÉMA").setView(body).setCancelable(false);
    // Forced updates offer no cancel button; cancelling only sets the flag, and the loop stops at
    // its next chunk.
    if(!forced) b.setNegativeButton("Annuler", (d,w)->cancelled.set(true));
    AlertDialog dialog=b.create(); dialog.show();
    CtcApi.IO.execute(() -> {
      HttpURLConnection c=null; try {
        // Redirects are not followed, so the response must come directly from the checked URL.
        File dir=target.getParentFile(); if(dir==null || (!dir.isDirectory() && !dir.mkdirs())) throw new IllegalStateException("Espace de stockage indisponible."); String trusted=BookingRules.trustedUrl(url); c=(HttpURLConnection)new URL(trusted).openConnection(); c.setInstanceFollowRedirects(false); c.setConnectTimeout(15000); c.setReadTimeout(45000); c.setUseCaches(false);
        // Content-Length is -1 when unknown; that passes both tests, and the read loop still
        // enforces the size.
        int code=c.getResponseCode(); if(code!=200) throw new IllegalStateException("Le téléchargement n’est pas disponible (HTTP "+code+")."); long declared=c.getContentLengthLong(); if(declared > MAX_BYTES || (declared>0 && declared!=size)) throw new IllegalStateException("La taille de l’APK publié a changé."); MessageDigest d=MessageDigest.getInstance("SHA-256"); byte[] buf=new byte[65536]; long done=0; int n;
        // Progress is a share of the published size: with size 50,000,000 and done 12,500,000, pct
        // is 25. Reading past size aborts at once, so pct never exceeds 100.
        try(InputStream in=c.getInputStream(); FileOutputStream out=new FileOutputStream(target)) { while((n=in.read(buf))!=-1){ if(cancelled.get()) throw new IllegalStateException("Téléchargement annulé."); done+=n; if(done>MAX_BYTES || done>size) throw new IllegalStateException("Fichier trop volumineux."); d.update(buf,0,n); out.write(buf,0,n); int pct=(int)Math.min(100,done*100/size); activity.runOnUiThread(()->{ if(!cancelled.get()){bar.setProgress(pct); label.setText("Téléchargement : "+pct+" %");} }); } out.flush(); }
        // The byte count, the hash and the package checks must all pass before state is saved, so
        // status never reports an unverified file as ready.
        if(done!=size) throw new IllegalStateException("Téléchargement incomplet."); if(!sha.equals(hex(d.digest())) ) throw new IllegalStateException("Vérification de sécurité échouée : empreinte incorrecte."); verifyArchive(target, remote); saveState(release, forced, false);
        // If the user cancelled or the activity is closing, the verified file and the saved state
        // stay on disk for the stored-file path next time.
        activity.runOnUiThread(()->{ if(cancelled.get()||activity.isFinishing()||activity.isDestroyed()) return; bar.setProgress(100); label.setText("Téléchargement vérifié. Confirmez l’installation Android."); dialog.dismiss(); install(target, release, forced); });
      } catch(Exception e) { if(target.isFile())target.delete(); String msg=e.getMessage(); activity.runOnUiThread(()->{ dialog.dismiss(); if(!cancelled.get() && !activity.isFinishing() && !activity.isDestroyed()) error(msg==null?"Mise à jour indisponible.":msg); }); } finally { if(c!=null)c.disconnect(); }
    });
  }

  /**
   * Hashes the stored file again off the UI thread. On any failure it deletes the file and clears
   * the preferences, but leaves other files in ctc_updates.
   */
  private void verifyAndInstallStored(File apk, JSONObject release, boolean forced) { CtcApi.IO.execute(()->{Exception err=null; try{ if(apk.length()!=release.optLong("size",-1)) throw new IllegalStateException("Le fichier téléchargé est incomplet."); if(!release.optString("sha256","").equalsIgnoreCase(sha256(apk))) throw new IllegalStateException("L’APK téléchargé n’est plus valide."); verifyArchive(apk, release.optInt("version_code",0)); saveState(release, forced, false);}catch(Exception e){err=e; apk.delete(); clearState(activity,false);} final Exception result=err; activity.runOnUiThread(()->{ if(activity.isFinishing()||activity.isDestroyed())return; if(result==null) install(apk, release, forced); else error(result.getMessage()==null?"Mise à jour téléchargée invalide.":result.getMessage()); }); }); }
  /**
   * Reads the APK's own manifest. It must have this app's package name and exactly the published
   * versionCode, or nothing is installed.
   */
  private void verifyArchive(File apk, int expected) throws Exception { PackageManager pm=activity.getPackageManager(); PackageInfo info=pm.getPackageArchiveInfo(apk.getAbsolutePath(),0); if(info==null || !activity.getPackageName().equals(info.packageName)) throw new IllegalStateException("Le paquet téléchargé n’est pas l’application CTC CINÉMA."); long code=Build.VERSION.SDK_INT>=28?info.getLongVersionCode():info.versionCode; if(code!=expected) throw new IllegalStateException("Le versionCode de l’APK ne correspond pas à la version publiée."); }
  /**
   * From API 26, without permission the release is saved with awaiting_permission true. The
   * settings screen opens for this package, and resumePending picks the install up again.
   */
  private void install(File apk, JSONObject release, boolean forced) { if(Build.VERSION.SDK_INT>=26 && !activity.getPackageManager().canRequestPackageInstalls()) { saveState(release, forced, true); AlertDialog.Builder b=new AlertDialog.Builder(activity).setTitle("Autorisation Android nécessaire").setMessage("Autorisez CTC CINÉMA à installer cette mise à jour. En revenant dans l’application, l’APK déjà téléchargé sera réutilisé : aucun nouveau téléchargement.").setCancelable(!forced).setPositiveButton("Ouvrir les réglages", (d,w)->{ Intent i=new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:"+activity.getPackageName())); try{activity.startActivity(i);}catch(ActivityNotFoundException e){error("Réglages d’installation indisponibles.");} }); if(!forced)b.setNegativeButton("Plus tard",null); b.show(); return; }
    // Read access goes to the installer through a content URI under the packageName plus .updates
    // authority, not a file path.
    try{ getPrefs().edit().putBoolean("awaiting_permission", false).apply(); Uri u=FileProvider.getUriForFile(activity, activity.getPackageName()+".updates", apk); Intent i=new Intent(Intent.ACTION_VIEW); i.setDataAndType(u,"application/vnd.android.package-archive"); i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); activity.startActivity(i);}catch(Exception e){error("Impossible d’ouvrir l’installateur Android : "+e.getMessage());}
  }
  /**
   * Stores every field that releaseFromPrefs reads back, plus forced and awaiting_permission, with
   * the hash lowercased.
   */
  private SharedPreferences getPrefs() { return activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE); } private void saveState(JSONObject r, boolean forced, boolean awaiting) { getPrefs().edit().putInt("version_code",r.optInt("version_code",0)).putString("version_name",r.optString("version_name","")).putString("sha256",r.optString("sha256","").toLowerCase(Locale.ROOT)).putLong("size",r.optLong("size",0)).putString("download_url",r.optString("download_url","")).putString("message",r.optString("update_message","")).putBoolean("forced",forced).putBoolean("awaiting_permission",awaiting).apply(); }
  /**
   * Rebuilds a release from the saved keys; the stored message key maps back to update_message.
   */
  private static JSONObject releaseFromPrefs(Activity a){ SharedPreferences p=a.getSharedPreferences(PREFS,Activity.MODE_PRIVATE); return J.object("version_code",p.getInt("version_code",0),"version_name",p.getString("version_name",""),"sha256",p.getString("sha256",""),"size",p.getLong("size",0),"download_url",p.getString("download_url",""),"update_message",p.getString("message","")); }
  /**
   * For version 42 and a valid hash, the file is ctc_updates/ctc-42- followed by the first 16
   * lowercase hex characters and .apk. Any other hash gives the unknown suffix.
   */
  private static File storedFile(Activity a,int v,String sha){ String suffix=sha!=null&&sha.matches("[a-fA-F0-9]{64}")?sha.substring(0,16).toLowerCase(Locale.ROOT):"unknown"; return new File(new File(a.getFilesDir(),"ctc_updates"),"ctc-"+v+"-"+suffix+".apk"); }
  /**
   * With files true it deletes the plain files directly inside ctc_updates. The preferences file
   * is always cleared in full.
   */
  private static void clearState(Activity a,boolean files){ if(files){File d=new File(a.getFilesDir(),"ctc_updates"); File[] xs=d.listFiles(); if(xs!=null)for(File f:xs)if(f.isFile())f.delete();} a.getSharedPreferences(PREFS,Activity.MODE_PRIVATE).edit().clear().apply(); }
  /**
   * The mask 255 turns a signed byte into 0 to 255, so byte -1 becomes ff rather than a
   * sign-extended value.
   */
  private static String sha256(File f) throws Exception { MessageDigest d=MessageDigest.getInstance("SHA-256"); try(InputStream in=new java.io.FileInputStream(f)){byte[] b=new byte[65536];int n;while((n=in.read(b))!=-1)d.update(b,0,n);} return hex(d.digest()); } private static String hex(byte[] b){StringBuilder s=new StringBuilder();for(byte x:b)s.append(String.format(Locale.ROOT,"%02x",x&255));return s.toString();}
  /**
   * Rounds to the nearest pixel: 22 dp at density 2.75 gives 60.5, plus 0.5 is 61.
   */
  private int dp(int v){return (int)(v*activity.getResources().getDisplayMetrics().density+.5f);} private void error(String m){new AlertDialog.Builder(activity).setTitle("Mise à jour CTC CINÉMA").setMessage(m).setPositiveButton("OK",null).show();}
}
