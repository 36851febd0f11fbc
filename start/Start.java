/*
 * The README's start: opens the app's MainActivity under Robolectric (its host here) as a phone
 * would, doing the host's part only (host.Host, the camera stand-in), waits until the catalogue
 * has loaded, prints the texts on screen and writes a PNG of the screen (system property
 * ctc.screen). The cinema server stand-in runs beside it (host.ServerStarter).
 */
import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import cd.ctccinema.kin.MainActivity;

import host.CameraStandIn;
import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp-xhdpi", shadows = {CameraStandIn.class, CameraStandIn.Preview.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test public void start() throws Exception {
        Host.prepare();
        CameraStandIn.install();
        Activity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = app.getWindow().getDecorView();
        Host.idleUntil(() -> { List<String> t = Host.texts(screen); return !t.contains("Préparation de votre séance…") && !t.contains("Chargement des films officiels…"); }, 20_000);
        // Posters and the banner arrive a moment after the catalogue.
        long settled = System.nanoTime() + 1_500_000_000L;
        Host.idleUntil(() -> System.nanoTime() > settled, 5_000);
        System.out.println("=== CTC CINÉMA · écran affiché ===");
        for (String line : Host.texts(screen)) System.out.println(line);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("=== fenêtre par-dessus ===");
            for (String line : Host.texts(dialog.getWindow().getDecorView())) System.out.println(line);
        }
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream(System.getProperty("ctc.screen"))) { picture.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("=== capture : " + System.getProperty("ctc.screen") + " ===");
    }
}
