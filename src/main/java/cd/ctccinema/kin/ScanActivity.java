/*
 * Shows a portrait camera preview and hands each preview frame's luminance plane to a ZXing QR
 * reader, finishing with the decoded text as soon as one frame decodes. The camera can be opened
 * from the surface callbacks, from a granted permission and from onResume, so openCamera guards
 * against a second open. The camera is released on pause, when the surface is destroyed and on
 * success. Once a code is read, the found flag stops any further opening or decoding. When the
 * permission is refused or the camera cannot be used, the status line asks the user to type the
 * ticket reference instead.
 */
package cd.ctccinema.kin;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Reads a ticket QR from the back camera preview and returns its text as the extra "reference";
 * "Annuler" returns RESULT_CANCELED.
 */
public final class ScanActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * Request code matched in onRequestPermissionsResult, so answers to other requests are ignored
     * there.
     */
    private static final int CAMERA_PERMISSION = 82;
    private final QRCodeReader reader = new QRCodeReader();
    private Camera camera;
    private SurfaceView surface;
    private TextView status;
    /**
     * Set once a QR has been decoded; frames that arrive before the camera stops, or a resume
     * during finish, then cannot produce a second result or reopen the camera.
     */
    private boolean found;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Color.BLACK);
        TextView title = new TextView(this); title.setText("Scanner le QR du billet"); title.setTextColor(Color.WHITE); title.setTextSize(18); title.setGravity(Gravity.CENTER); title.setPadding(dp(16), dp(12), dp(16), dp(10)); root.addView(title, new LinearLayout.LayoutParams(-1, -2));
        surface = new SurfaceView(this); surface.getHolder().addCallback(this); root.addView(surface, new LinearLayout.LayoutParams(-1, 0, 1));
        status = new TextView(this); status.setText("Placez le QR du billet dans le cadre."); status.setTextColor(0xffDDDDDD); status.setTextSize(14); status.setGravity(Gravity.CENTER); status.setPadding(dp(14), dp(10), dp(14), dp(8)); root.addView(status, new LinearLayout.LayoutParams(-1, -2));
        Button back = new Button(this); back.setText("Annuler"); back.setOnClickListener(v -> { setResult(RESULT_CANCELED); finish(); });
        LinearLayout.LayoutParams backLp = new LinearLayout.LayoutParams(-1, dp(52)); backLp.setMargins(dp(12), dp(4), dp(12), dp(14)); root.addView(back, backLp);
        setContentView(root);
        // MainActivity starts the scan without asking, so the permission is asked here.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION);
    }

    /**
     * Converts dp to pixels with the screen density; for example, at density 2.0, dp(16) gives 32
     * px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        if (code != CAMERA_PERMISSION) return;
        // surfaceCreated may already have run and returned early for lack of permission, so a
        // grant opens the camera here if the surface is ready.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) { if (surface.getHolder().getSurface().isValid()) openCamera(surface.getHolder()); }
        else status.setText("La caméra n’est pas autorisée. Saisissez la référence du billet.");
    }

    @Override public void surfaceCreated(SurfaceHolder holder) { openCamera(holder); }
    /**
     * Retries the open when an earlier attempt returned early and left no camera.
     */
    @Override public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) { if (camera == null) openCamera(holder); }
    @Override public void surfaceDestroyed(SurfaceHolder holder) { releaseCamera(); }

    private void openCamera(SurfaceHolder holder) {
        // Each condition makes the call a no-op, so the callers can invoke it freely without
        // holding the camera twice.
        if (camera != null || found || isFinishing() || checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return;
        try {
            Camera.CameraInfo info = new Camera.CameraInfo(); int id = -1;
            // Takes the first back-facing camera; the loop breaks right after filling info, so
            // info still describes that camera when its orientation is used below.
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) { Camera.getCameraInfo(i, info); if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) { id = i; break; } }
            if (id < 0) throw new IllegalStateException("Aucune caméra arrière disponible.");
            camera = Camera.open(id);
            // Rotates the preview by the sensor's mounting angle, which turns the back camera's
            // image upright in the fixed portrait orientation.
            camera.setDisplayOrientation(info.orientation);
            camera.setPreviewDisplay(holder); camera.setPreviewCallback(this); camera.startPreview();
            status.setText("Recherche du QR…");
        } catch (Exception exception) { releaseCamera(); status.setText("Impossible d’utiliser la caméra. Saisissez la référence du billet."); }
    }

    /** Each frame is an NV21 image whose first width × height bytes are the luminance plane. */
    @Override public void onPreviewFrame(byte[] data, Camera source) {
        // Frames can still arrive after a result, and the callback may pass nulls, so these cases
        // are dropped.
        if (found || data == null || source == null) return;
        try {
            // The preview size is read for each frame to know the plane's bounds; for example, a
            // 640 × 480 preview means the first 307,200 bytes are the luminance values.
            Camera.Size size = source.getParameters().getPreviewSize();
            // The crop covers the whole frame from its top-left corner, and the image is not
            // mirrored.
            PlanarYUVLuminanceSource frame = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
            // decode throws when a frame holds no readable code, which sends control to the catch
            // below.
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(frame)));
            if (result.getText() == null || result.getText().isEmpty()) return;
            // The camera is released before finish so that no further frames reach this callback.
            found = true; releaseCamera();
            setResult(RESULT_OK, new Intent().putExtra("reference", result.getText())); finish();
        } catch (Exception noCodeYet) {
            // A frame without a readable code keeps the preview scanning.
        }
    }

    /**
     * The field is cleared first, so a repeated call finds nothing to release; each step has its
     * own try, so a failing stop still lets release run.
     */
    private void releaseCamera() { Camera current = camera; camera = null; if (current != null) { try { current.setPreviewCallback(null); } catch (Exception ignored) {} try { current.stopPreview(); } catch (Exception ignored) {} try { current.release(); } catch (Exception ignored) {} } }
    @Override protected void onPause() { super.onPause(); releaseCamera(); }
    /**
     * Reopens after a pause only when the surface still exists; otherwise surfaceCreated opens the
     * camera later.
     */
    @Override protected void onResume() { super.onResume(); if (surface.getHolder().getSurface().isValid()) openCamera(surface.getHolder()); }
}
