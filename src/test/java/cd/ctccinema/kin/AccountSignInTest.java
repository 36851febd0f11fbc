package cd.ctccinema.kin;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class AccountSignInTest extends AppCase {
    @Test public void emailThenSixDigitCodeSignsIn() throws Exception {
        AccountActivity screen = open(AccountActivity.class);
        field(screen, 0).setText("pas-un-email");
        tap(screen, "Recevoir mon code");
        tapDialog("Saisissez une adresse email valide.", "OK");
        field(screen, 0).setText("nouveau@example.com");
        tap(screen, "Recevoir mon code");
        waitFor(screen, "Saisissez le code envoyé à nouveau@example.com. Il expire après 10 minutes.");
        String first = mailedCode("nouveau@example.com");

        field(screen, 0).setText("123");
        tap(screen, "Valider le code");
        tapDialog("Le code contient exactement 6 chiffres.", "OK");
        // Builds a six-digit code that is certain to differ from the real one; for example, 999999
        // + 1 wraps to 0 and is padded to "000000".
        field(screen, 0).setText(String.format("%06d", (Integer.parseInt(first) + 1) % 1_000_000));
        tap(screen, "Valider le code");
        tapDialog("Code incorrect. Vérifiez l’email reçu.", "OK");

        tap(screen, "Renvoyer le code");
        // A resend right after the first send is held back by a dialog counting down 1 to 5
        // seconds.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && host.Host.texts(d.getWindow().getDecorView()).stream().anyMatch(t -> t.matches("Patientez encore [1-5] secondes\\."))));
        // Sleeps just past the five-second cooldown so that the next resend goes through.
        Thread.sleep(5_100);
        tap(screen, "Renvoyer le code");
        // Waits for the mail-out file to record a new code, which shows the resend reached the
        // server.
        host.Host.idleUntil(() -> { try { return !first.equals(mailedCode("nouveau@example.com")); } catch (Exception e) { return false; } }, 20_000);
        settle();
        field(screen, 0).setText(first);
        tap(screen, "Valider le code");
        // After the resend, the first code is refused.
        tapDialog("Code incorrect. Vérifiez l’email reçu.", "OK");

        tap(screen, "Changer d’adresse email");
        waitFor(screen, "Recevoir mon code");
        tap(screen, "Recevoir mon code");
        waitFor(screen, "Valider le code");
        String latest = mailedCode("nouveau@example.com");
        // Changing the address and asking again sends yet another code, different from the first.
        assertNotEquals(first, latest);
        field(screen, 0).setText(latest);
        tap(screen, "Valider le code");
        waitFor(screen, "nouveau@example.com · email vérifié");
        assertTrue(screen(screen).contains("Mon compte client"));
        assertTrue(new AuthSessionStore(RuntimeEnvironment.getApplication()).signedIn());
    }
}
