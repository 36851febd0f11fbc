/*
 * Stand-in for the phone's camera on the host side (Robolectric's ShadowCamera has no camera
 * until one is added and hands over an empty picture): one back camera whose takePicture hands
 * over a real JPEG of a plain image made with the JDK, as a phone's camera does (after the call
 * returns, on the main thread, and never once the camera is released), and a preview surface
 * that exists and is announced to its callbacks once its view is attached. Preview frames stay
 * the host's: a run feeds them to the camera that last started its preview
 * (invokePreviewCallback).
 */
package host;

import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

@Implements(Camera.class)
public class CameraStandIn extends ShadowCamera {
    private static CameraStandIn previewing;
    @RealObject private Camera camera;

    /** One back camera, mounted like a phone's (sensor turned 90°). */
    public static void install() {
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        previewing = null;
    }

    /** The camera whose preview runs now, for the host to feed frames to; null when none does. */
    public static CameraStandIn previewing() { return previewing != null && previewing.isPreviewing() ? previewing : null; }

    @Override @Implementation protected void startPreview() { super.startPreview(); previewing = this; }

    @Override @Implementation protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        super.takePicture(shutter, raw, null);
        if (jpeg != null) new Handler(Looper.getMainLooper()).post(() -> { if (!isReleased()) jpeg.onPictureTaken(jpeg(), camera); });
    }

    /** A 640×480 light grey picture, as a paper receipt would give. */
    static byte[] jpeg() {
        BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D paint = image.createGraphics();
        paint.setColor(new Color(236, 236, 228)); paint.fillRect(0, 0, 640, 480); paint.dispose();
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) { ImageIO.write(image, "jpg", out); return out.toByteArray(); }
        catch (IOException e) { throw new UncheckedIOException(e); }
    }

    /** The preview surface: valid, and announced as created and sized when its view is attached. */
    @Implements(SurfaceView.class)
    public static class Preview extends ShadowSurfaceView {
        private final Holder holder = new Holder();

        @Override @Implementation protected SurfaceHolder getHolder() { return holder; }

        @Override @Implementation protected void onAttachedToWindow() {
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, PixelFormat.OPAQUE, 640, 480);
            }
        }
    }

    public static class Holder extends ShadowSurfaceView.FakeSurfaceHolder {
        private final Surface surface = new Surface(new SurfaceTexture(0));

        @Override public Surface getSurface() { return surface; }
    }
}
