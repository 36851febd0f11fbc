/*
 * Tests advertising on the main tabs, the booking steps and the ticket screen: each tab shows its
 * popup once per day, banner carousels can be stepped, paused and opened, and the popup after a
 * booking appears only once per confirmed reservation. The per-day limit is checked by rewriting
 * the "ctc_mobile_ads" preferences entry that records when the home popup was last shown.
 */
package cd.ctccinema.kin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AdsTest extends AppCase {
    @Test public void popupAdsShowOncePerTabAndDay() {
        MainActivity app = open(MainActivity.class);
        // Opening the app lands on the home tab, whose popup appears right away.
        tapDialog("Mardi à moitié prix", "Fermer");
        tap(app, "Films");
        tapDialog("Avant-première", "Fermer");
        tap(app, "Billets");
        tapDialog("Pop-corn offert", "Fermer");
        tap(app, "Compte");
        tapDialog("Carte fidélité", "Fermer");
        tap(app, "Accueil");
        // Coming back to a tab on the same day shows its popup no more.
        assertFalse(dialogShown("Mardi à moitié prix"));
        // Shown yesterday: the home popup comes back.
        app.getSharedPreferences("ctc_mobile_ads", 0).edit().putLong("ad_1_popup_home", System.currentTimeMillis() - 25 * 3_600_000L).apply();
        // With the recorded time set 25 hours back, a day has passed, so the home popup appears
        // again.
        tap(app, "Accueil");
        tap(dialog("Mardi à moitié prix").getWindow().getDecorView(), "En savoir plus");
        assertEquals("https://cinema.example/offres/mardi", nextStarted(app).getDataString());
    }

    @Test public void bannerCarouselsTurnPauseAndOpenTheirLink() {
        MainActivity app = open(MainActivity.class);
        // The home banner holds two ads and starts on the first one.
        waitFor(app, "1 / 2");
        tap(app, "Publicité suivante");
        assertTrue(screen(app).contains("2 / 2"));
        tap(app, "Publicité précédente");
        assertTrue(screen(app).contains("1 / 2"));
        // After pausing, the button reads "Lecture", the label for resuming.
        tap(app, "Pause");
        assertTrue(screen(app).contains("Lecture"));
        tap(app, "Publicité : Soirée ciné-concert");
        Intent link = nextStarted(app);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://cinema.example/concert", link.getDataString());

        // Each step of the booking redraws its banner, which loads its own ads.
        CheckoutActivity checkout = BookingTest.checkout(201);
        tap(checkout, "Augmenter Enfant · 12 ans ou moins");
        // The checkout banner loads its own two ads once the step redraws.
        waitFor(checkout, "1 / 2");
        assertTrue(screen(checkout).contains("Publicité"));
    }

    @Test public void afterBookingPopupShowsOncePerConfirmedReservation() throws Exception {
        TicketActivity screen = open(TicketActivity.class, guestTicket(TicketActivity.class, 5001, Seed.KEY_5001));
        waitFor(screen, "Billet confirmé");
        // The first answer may land before the window has focus; the popup then waits for a refresh.
        for (int i = 0; i < 5; i++) settle();
        if (!dialogShown("Publicité")) tap(screen, "Actualiser le statut");
        tapDialog("Publicité", "Fermer");
        // A second refresh of the same confirmed ticket must not bring the popup back.
        tap(screen, "Actualiser le statut");
        waitFor(screen, "Billet confirmé");
        settle();
        assertFalse(dialogShown("Publicité"));
    }
}
