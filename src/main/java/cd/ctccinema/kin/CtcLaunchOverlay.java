/*
 * Shows a full-screen dark launch overlay inside the host FrameLayout. It holds a logo, a title, a
 * motto, a spinning reel drawn by code, a status line and an indeterminate gold bar. show builds
 * it, attaches it and starts the reel rotation right away. dismiss stops the rotation and removes
 * the overlay the first time, and later calls do nothing. The mask is clickable, so touches do not
 * reach the views beneath while it is shown.
 */
package cd.ctccinema.kin;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/** Ecran sombre avec bobine animee, affiche immediatement. */
final class CtcLaunchOverlay {
    /**
     * Shared by the title, the progress tint and the reel paint.
     */
    private static final int GOLD = Color.rgb(235, 185, 82);
    private final FrameLayout host;
    private final FrameLayout mask;
    private final ObjectAnimator reelAnimation;
    /**
     * Set once by dismiss, and never reset.
     */
    private boolean dismissed;

    private CtcLaunchOverlay(Activity activity, FrameLayout host) {
        this.host = host;
        mask = new FrameLayout(activity);
        // Dark diagonal gradient that ends on the same color it starts with.
        GradientDrawable night = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{Color.rgb(8, 10, 16), Color.rgb(24, 16, 14), Color.rgb(8, 10, 16)});
        mask.setBackground(night);
        // A clickable view consumes taps, so controls under the overlay stay unreachable.
        mask.setClickable(true);
        mask.setContentDescription("CTC CINÉMA KIN RDC. Ouverture en cours.");

        LinearLayout group = new LinearLayout(activity);
        group.setGravity(Gravity.CENTER);
        group.setOrientation(LinearLayout.VERTICAL);
        group.setPadding(dp(activity, 24), dp(activity, 16), dp(activity, 16), dp(activity, 24));

        ImageView logo = new ImageView(activity);
        logo.setImageResource(R.drawable.ctc_splash_mark);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        group.addView(logo, new LinearLayout.LayoutParams(dp(activity, 248), dp(activity, 248)));

        TextView title = label(activity, "CTC CINÉMA KIN RDC", 17, GOLD, true);
        // -2 is WRAP_CONTENT, and the -1 values used below are MATCH_PARENT.
        LinearLayout.LayoutParams titlePos = new LinearLayout.LayoutParams(-2, -2);
        titlePos.topMargin = dp(activity, 12);
        group.addView(title, titlePos);

        TextView motto = label(activity, "VOTRE ÉMOTION, NOTRE PASSION", 11, Color.rgb(209, 203, 191), false);
        LinearLayout.LayoutParams mottoPos = new LinearLayout.LayoutParams(-2, -2);
        mottoPos.topMargin = dp(activity, 8);
        group.addView(motto, mottoPos);

        FilmReel reel = new FilmReel(activity);
        LinearLayout.LayoutParams reelPos = new LinearLayout.LayoutParams(dp(activity, 42), dp(activity, 42));
        reelPos.topMargin = dp(activity, 38);
        group.addView(reel, reelPos);

        TextView loading = label(activity, "Préparation de votre séance…", 13, Color.rgb(219, 216, 208), false);
        LinearLayout.LayoutParams loadingPos = new LinearLayout.LayoutParams(-2, -2);
        loadingPos.topMargin = dp(activity, 14);
        group.addView(loading, loadingPos);

        ProgressBar progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progress.setIndeterminate(true);
        progress.setIndeterminateTintList(ColorStateList.valueOf(GOLD));
        LinearLayout.LayoutParams progressPos = new LinearLayout.LayoutParams(dp(activity, 168), dp(activity, 4));
        progressPos.topMargin = dp(activity, 18);
        group.addView(progress, progressPos);

        mask.addView(group, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        // Added after the host's existing children, so the FrameLayout draws it above them.
        host.addView(mask, new FrameLayout.LayoutParams(-1, -1));

        // Animates the reel's rotation property, one turn per 1.9 s at constant speed, until
        // dismiss cancels it.
        reelAnimation = ObjectAnimator.ofFloat(reel, "rotation", 0f, 360f);
        reelAnimation.setInterpolator(new LinearInterpolator());
        reelAnimation.setDuration(1900);
        reelAnimation.setRepeatCount(ObjectAnimator.INFINITE);
        reelAnimation.start();
    }

    static CtcLaunchOverlay show(Activity activity, FrameLayout host) {
        return new CtcLaunchOverlay(activity, host);
    }

    /**
     * Reflects only the dismissed flag, not whether the mask is still in the host.
     */
    boolean isShowing() { return !dismissed; }

    void dismiss() {
        // Makes dismiss idempotent, so the animator is cancelled and the view removed only once.
        if (dismissed) return;
        dismissed = true;
        reelAnimation.cancel();
        host.removeView(mask);
    }

    private static TextView label(Activity activity, String value, int sp, int color, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(value);
        // setTextSize with a bare value uses sp units.
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    private static int dp(Activity activity, float value) {
        // Converts to pixels and rounds half up. At density 2.75, 42 dp gives 115.5 + 0.5, which
        // becomes 116 px.
        return (int) (value * activity.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Draws a gold ring, a filled hub and five holes, and the outer animator spins it.
     */
    private static final class FilmReel extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        FilmReel(Activity activity) { super(activity); setContentDescription("Bobine de film animée"); }
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            // The radius is half the shorter side minus 3 dp, so the 2.2 dp stroke stays inside.
            // At density 2, an 84 px view gives r = 42 − 6 = 36 px. The cast works because the
            // view is built with the Activity.
            float r = Math.min(cx, cy) - dp((Activity) getContext(), 3);
            paint.setColor(GOLD);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp((Activity) getContext(), 2.2f));
            canvas.drawCircle(cx, cy, r, paint);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(cx, cy, r * 0.18f, paint);
            // The five holes are 72° apart, with centers at 0.60r and radius 0.18r. With r = 36,
            // that puts each center 21.6 px from the middle, each 6.48 px wide.
            for (int i = 0; i < 5; i++) {
                double a = i * Math.PI * 2.0 / 5.0;
                canvas.drawCircle((float) Math.cos(a) * r * 0.60f + cx, (float) Math.sin(a) * r * 0.60f + cy, r * 0.18f, paint);
            }
        }
    }
}
