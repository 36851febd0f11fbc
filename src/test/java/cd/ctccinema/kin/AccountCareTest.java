package cd.ctccinema.kin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AccountCareTest extends AppCase {
    /**
     * A new store on each call reads whatever is stored at that moment, so the assertions see the
     * state the screen left behind.
     */
    private static AuthSessionStore sessions() { return new AuthSessionStore(RuntimeEnvironment.getApplication()); }

    /** The refresh token is spent or revoked on the server when refreshing with it is refused. */
    private static void assertRevoked(String refreshToken) {
        // Calls the server directly, outside the app's session handling, so a refusal comes from
        // the server's view of the token alone.
        CtcApi.Failure refused = assertThrows(CtcApi.Failure.class, () -> new CtcApi().post("account/auth/refresh", J.object("refresh_token", refreshToken)));
        assertEquals(401, refused.http);
    }

    @Test public void profileIsEditedAndRefreshedThenLogoutRevokesTheToken() throws Exception {
        signIn("soin@example.com");
        AccountActivity screen = open(AccountActivity.class);
        tap(screen, "Modifier mon profil");
        field(screen, 0).setText("Soin Test");
        field(screen, 1).setText("+243 81 555 0000");
        tap(screen, "Recevoir les nouveautés et offres du cinéma");
        tap(screen, "Enregistrer mon profil");
        waitFor(screen, "Soin Test");
        // The consent box tapped above must reach the stored customer record once the profile is
        // saved.
        assertTrue(sessions().customer().getBoolean("marketing_consent"));
        tap(screen, "Actualiser mon profil");
        waitFor(screen, "Soin Test");
        tap(screen, "Réglages de l’application");
        Intent settings = nextStarted(screen);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:cd.ctccinema.kin", settings.getDataString());

        // The token is read before logout, because logout removes the session from the store.
        String refresh = sessions().session().getString("refresh_token");
        tap(screen, "Me déconnecter");
        tapDialog("Se déconnecter ?", "Se déconnecter");
        waitFor(screen, "Recevoir mon code");
        assertFalse(sessions().signedIn());
        SecureStore vault = new SecureStore(RuntimeEnvironment.getApplication(), "auth-session", -1);
        // Waits until the queue of tokens awaiting revocation in the auth-session vault is empty,
        // meaning the app has passed the token to the server.
        host.Host.idleUntil(() -> { try { return J.array(vault.get("revocations"), "tokens").length() == 0; } catch (Exception e) { return false; } }, 20_000);
        assertRevoked(refresh);
    }

    @Test public void logoutEverywhereAndDeleteEndTheAccount() throws Exception {
        signIn("partout@example.com");
        // This first sign-in plays another phone; signing in again replaces the local session, yet
        // this token stays valid on the server until the logout on every device.
        String otherPhone = sessions().session().getString("refresh_token");
        signIn("partout@example.com");
        AccountActivity screen = open(AccountActivity.class);
        tap(screen, "Déconnecter tous mes appareils");
        tapDialog("Déconnecter tous les appareils ?", "Tout déconnecter");
        waitFor(screen, "Recevoir mon code");
        assertRevoked(otherPhone);

        signIn("partout@example.com");
        String id = sessions().customerId();
        AccountActivity again = open(AccountActivity.class);
        tap(again, "Supprimer mon compte");
        tapDialog("Supprimer le compte ?", "Supprimer définitivement");
        tapDialog("Votre compte a été supprimé.", "OK");
        assertFalse(sessions().signedIn());
        signIn("partout@example.com");
        // Signing in again with the same email after deletion must yield a different customer id,
        // showing that the old account is gone.
        assertNotEquals(id, sessions().customerId());
    }
}
