/*
 * Shows a camera preview, takes one JPEG photo as a payment proof and returns it to the caller as
 * a result. onCreate checks the CAMERA permission and builds the layout in code. The surface
 * callbacks and onResume open the camera, and the shoot button is enabled only once the preview
 * runs. capture hands the JPEG bytes to a background thread that stores them through
 * ProofCamera.persist and reads them back through CtcApi.proof. The Uri and a label then go back
 * in the result Intent. The camera field is shared by every callback, and surfaceDestroyed and
 * onPause release it.
 */
package cd.ctccinema.kin;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public final class ProofCaptureActivity extends Activity implements SurfaceHolder.Callback {
    /**
     * Keys of the result Intent: the stored Uri as a string, and a label of the form "name · N
     * Ko".
     */
    static final String EXTRA_PROOF_URI = "proof_uri";
    static final String EXTRA_PROOF_LABEL = "proof_label";
    private Camera camera;
    /**
     * Stays -1 until openCamera picks a camera; a value of 0 or more marks a choice already made.
     */
    private int cameraId = -1;
    private SurfaceView surface;
    private TextView status;
    private Button shoot;
    /**
     * True from capture until retry or onPause clears it; while set, the Cancel button and Back do
     * nothing.
     */
    private boolean taking;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Returns before any view exists, so surface, status and shoot stay null; onResume checks
        // surface for null for this case.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) { setResult(RESULT_CANCELED); finish(); return; }
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Color.BLACK);
        TextView title = new TextView(this); title.setText("Photographier la preuve de paiement"); title.setTextColor(Color.WHITE); title.setTextSize(18); title.setGravity(Gravity.CENTER); title.setPadding(dp(16), dp(12), dp(16), dp(10)); root.addView(title, new LinearLayout.LayoutParams(-1, -2));
        // Zero height with weight 1 lets the preview take all the vertical space the title, status
        // and buttons leave.
        surface = new SurfaceView(this); surface.getHolder().addCallback(this); root.addView(surface, new LinearLayout.LayoutParams(-1, 0, 1));
        status = new TextView(this); status.setText("Cadrez clairement le reçu ou la capture Mobile Money."); status.setTextColor(0xffDDDDDD); status.setTextSize(14); status.setGravity(Gravity.CENTER); status.setPadding(dp(14), dp(10), dp(14), dp(8)); root.addView(status, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout actions = new LinearLayout(this); actions.setOrientation(LinearLayout.HORIZONTAL); actions.setGravity(Gravity.CENTER); actions.setPadding(dp(12), dp(4), dp(12), dp(14));
        Button back = new Button(this); back.setText("Annuler"); back.setOnClickListener(v -> { if (!taking) { setResult(RESULT_CANCELED); finish(); } }); actions.addView(back, new LinearLayout.LayoutParams(0, dp(52), 1));
        // Stays disabled until openCamera has started the preview, so no shot can be requested
        // without a camera.
        shoot = new Button(this); shoot.setText("Prendre la photo"); shoot.setEnabled(false); shoot.setOnClickListener(v -> capture());
        LinearLayout.LayoutParams shootLp = new LinearLayout.LayoutParams(0, dp(52), 1.35f); shootLp.setMargins(dp(10), 0, 0, 0); actions.addView(shoot, shootLp);
        root.addView(actions, new LinearLayout.LayoutParams(-1, -2)); setContentView(root);
    }

    /**
     * Converts dp to pixels; at density 2.75, dp(16) = round(44.0) = 44.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    @Override public void surfaceCreated(SurfaceHolder holder) { openCamera(holder); }
    /**
     * With no camera yet this opens one; otherwise it restarts the preview on the changed surface.
     * A failed stopPreview is ignored because the preview may not be running.
     */
    @Override public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) { if (camera == null) { openCamera(holder); return; } try { camera.stopPreview(); } catch (Exception ignored) {} try { camera.setPreviewDisplay(holder); camera.startPreview(); } catch (Exception exception) { fail("Impossible d’afficher la caméra."); } }
    @Override public void surfaceDestroyed(SurfaceHolder holder) { releaseCamera(); }

    private void openCamera(SurfaceHolder holder) {
        // surfaceCreated and onResume can both call this, so an open camera or a finishing
        // activity makes it return at once.
        if (camera != null || isFinishing()) return;
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // Prefers the first back-facing camera; when none is back-facing, the next line falls
            // back to camera 0, and with no camera at all the throw reaches the catch below.
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) { Camera.getCameraInfo(i, info); if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) { cameraId = i; break; } }
            if (cameraId < 0 && Camera.getNumberOfCameras() > 0) cameraId = 0;
            if (cameraId < 0) throw new IllegalStateException("Aucune caméra disponible.");
            // Reads the info again for the chosen id, because after the loop info holds the last
            // camera probed, which need not be the chosen one.
            camera = Camera.open(cameraId); Camera.getCameraInfo(cameraId, info);
            // The preview is capped at 1920×1080 = 2,073,600 pixels and the picture at 5,200,000;
            // 2592×1944 = 5,038,848 fits, and 3264×2448 = 7,990,272 does not.
            Camera.Parameters parameters = camera.getParameters(); Camera.Size preview = chooseLargest(parameters.getSupportedPreviewSizes(), 1920L * 1080L);
            if (preview != null) parameters.setPreviewSize(preview.width, preview.height); Camera.Size picture = chooseLargest(parameters.getSupportedPictureSizes(), 5_200_000L);
            if (picture != null) parameters.setPictureSize(picture.width, picture.height); List<String> focus = parameters.getSupportedFocusModes();
            // Prefers continuous picture focus, then auto focus, and otherwise keeps the device
            // default.
            if (focus != null && focus.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE); else if (focus != null && focus.contains(Camera.Parameters.FOCUS_MODE_AUTO)) parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            // Parameters are applied before the preview starts, and the button and status change
            // only when every step succeeded; any throw goes to the catch, which releases the
            // camera.
            parameters.setJpegQuality(90); parameters.setRotation(jpegRotation(info)); camera.setParameters(parameters); camera.setDisplayOrientation(displayOrientation(info)); camera.setPreviewDisplay(holder); camera.startPreview(); shoot.setEnabled(true); status.setText("Cadrez la preuve puis appuyez sur « Prendre la photo ».");
        } catch (Exception exception) { releaseCamera(); fail("Impossible d’utiliser la caméra de ce téléphone."); }
    }

    /**
     * Picks the largest area within the cap, or the smallest size overall when none fits; null or
     * empty lists give null. With sizes 4000×3000 and 3000×2000 and a cap of 2,073,600, neither
     * fits, so 3000×2000 is returned.
     */
    private Camera.Size chooseLargest(List<Camera.Size> sizes, long maximumPixels) {
        if (sizes == null || sizes.isEmpty()) return null; Camera.Size bestWithinCap = null; Camera.Size smallest = null;
        for (Camera.Size size : sizes) { long pixels = (long) size.width * size.height; if (smallest == null || pixels < (long) smallest.width * smallest.height) smallest = size; if (pixels <= maximumPixels && (bestWithinCap == null || pixels > (long) bestWithinCap.width * bestWithinCap.height)) bestWithinCap = size; }
        return bestWithinCap != null ? bestWithinCap : smallest;
    }

    /**
     * Turns the display's rotation constant into degrees; any other value counts as 0.
     */
    private int degrees() { int rotation = getWindowManager().getDefaultDisplay().getRotation(); if (rotation == Surface.ROTATION_90) return 90; if (rotation == Surface.ROTATION_180) return 180; if (rotation == Surface.ROTATION_270) return 270; return 0; }
    /**
     * A back camera at orientation 90 with display rotation 0 gives (90 − 0 + 360) % 360 = 90. A
     * front camera at 270 gives 270, mirrored to (360 − 270) % 360 = 90.
     */
    @SuppressWarnings("deprecation") private int displayOrientation(Camera.CameraInfo info) { int degrees = degrees(); if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) { int result = (info.orientation + degrees) % 360; return (360 - result) % 360; } return (info.orientation - degrees + 360) % 360; }
    /**
     * A back camera at orientation 90 with display rotation 90 gives (90 + 90) % 360 = 180, which
     * setRotation writes into the JPEG.
     */
    @SuppressWarnings("deprecation") private int jpegRotation(Camera.CameraInfo info) { int degrees = degrees(); return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? (info.orientation - degrees + 360) % 360 : (info.orientation + degrees) % 360; }

    private void capture() {
        // The taking flag blocks a second shot and also blocks Cancel and Back until the save
        // either finishes or fails, or the screen is left.
        if (camera == null || taking) return; taking = true; shoot.setEnabled(false); status.setText("Enregistrement sécurisé de la photo…");
        try {
            // Only the JPEG callback is passed. Arrays under four bytes count as no image, and
            // every UI change goes through runOnUiThread.
            camera.takePicture(null, null, (bytes, ignored) -> {
                if (bytes == null || bytes.length < 4) { runOnUiThread(() -> retry("La caméra n’a produit aucune image. Réessayez.")); return; }
                // Storing and re-reading the file runs on its own thread so the UI thread is not
                // blocked.
                new Thread(() -> {
                    try {
                        Uri stable = ProofCamera.persist(getApplicationContext(), new CtcApi.Proof("preuve-camera.jpg", "image/jpeg", bytes));
                        // Reads the stored Uri back with a limit of 20 × 1024 × 1024 = 20,971,520
                        // bytes; the label uses these bytes, so 1,536,000 bytes show as 1500 Ko.
                        CtcApi.Proof verified = CtcApi.proof(getApplicationContext(), stable, 20 * 1024 * 1024);
                        Intent result = new Intent(); result.putExtra(EXTRA_PROOF_URI, stable.toString()); result.putExtra(EXTRA_PROOF_LABEL, verified.name + " · " + (verified.bytes.length / 1024) + " Ko");
                        // setResult and finish run on the UI thread, after the result Intent is
                        // complete.
                        runOnUiThread(() -> { setResult(RESULT_OK, result); finish(); });
                    } catch (Exception exception) { runOnUiThread(() -> retry("La photo n’a pas pu être enregistrée. Réessayez.")); }
                }, "ctc-proof-camera-save").start();
            });
        } catch (Exception exception) { retry("La prise de photo a échoué. Réessayez."); }
    }

    /**
     * The preview stops after a shot, so this restarts it. The button is re-enabled only if the
     * camera is still open, since onPause may have released it meanwhile.
     */
    private void retry(String message) { taking = false; status.setText(message); try { if (camera != null) camera.startPreview(); } catch (Exception ignored) {} shoot.setEnabled(camera != null); }
    /**
     * Leaves the shoot button disabled, so the user can only cancel.
     */
    private void fail(String message) { status.setText(message); shoot.setEnabled(false); }
    /**
     * Clears the field first so later callbacks see no camera. Each step has its own try, so a
     * failed stopPreview still lets release run.
     */
    private void releaseCamera() { Camera current = camera; camera = null; if (current != null) { try { current.setPreviewCallback(null); } catch (Exception ignored) {} try { current.stopPreview(); } catch (Exception ignored) {} try { current.release(); } catch (Exception ignored) {} } }
    /** A released camera never delivers a picture still awaited, so the shot is abandoned too. */
    @Override protected void onPause() { super.onPause(); releaseCamera(); taking = false; }
    /**
     * When the surface outlived the pause, no surfaceCreated follows, so the camera released in
     * onPause is reopened here.
     */
    @Override protected void onResume() { super.onResume(); if (surface != null && surface.getHolder().getSurface().isValid()) openCamera(surface.getHolder()); }
    /**
     * While a shot is being taken, Back is ignored and no result is set.
     */
    @Override public void onBackPressed() { if (!taking) { setResult(RESULT_CANCELED); super.onBackPressed(); } }
}
