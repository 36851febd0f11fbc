/*
 * Sends account requests with a bearer token read from AuthSessionStore, refreshing it when it has
 * expired or the server rejects it. Each instance captures the session generation and customer id
 * at construction, and require is called on that generation around requests so a result is checked
 * against the identity it started under. Token reads and refreshes run under
 * AuthSessionStore.LOCK, so callers that hit the same expired token share one rotation.
 */
package cd.ctccinema.kin;

import android.content.Context;

import java.io.IOException;

import org.json.JSONObject;

final class AccountApi {
   private final CtcApi api = new CtcApi();
   private final AuthSessionStore sessions;
   final long generation;
   final String owner;

   AccountApi(Context context) {
      sessions = new AuthSessionStore(context);
      generation = AuthSessionStore.generation();
      owner = sessions.customerId();
   }

   JSONObject start(String email) throws Exception {
      return api.accountPublic("auth/start", J.object("email", email), sessions.deviceId());
   }

   JSONObject resend(String email) throws Exception {
      return api.accountPublic("auth/resend", J.object("email", email), sessions.deviceId());
   }

   JSONObject verify(String challenge, String code) throws Exception {
      AuthSessionStore.require(generation);
      JSONObject response = api.accountPublic("auth/verify", J.object("challenge_id", challenge, "code", code), sessions.deviceId());
      AuthSessionStore.require(generation);
      return response;
   }

   JSONObject get(String path) throws Exception {
      return call(path, "GET", null);
   }

   JSONObject post(String path, JSONObject body) throws Exception {
      return call(path, "POST", body);
   }

   JSONObject delete(String path, JSONObject body) throws Exception {
      return call(path, "DELETE", body);
   }

   private JSONObject call(String path, String method, JSONObject body) throws Exception {
      String token = access(false);
      JSONObject response;
      try {
         response = api.account(path, method, body, token);
      } catch (CtcApi.Failure e) {
         // Only a 401 triggers one refresh and one retry; any other failure, or a 401 on the
         // retry, propagates to the caller.
         if (e.http != 401) throw e;
         token = refreshAfter(token);
         response = api.account(path, method, body, token);
      }
      AuthSessionStore.require(generation);
      return response;
   }

   String access(boolean force) throws Exception {
      synchronized (AuthSessionStore.LOCK) {
         AuthSessionStore.require(generation);
         JSONObject current = sessions.session();
         if (owner.isEmpty() || !owner.equals(sessions.customerId())) throw new CtcApi.Failure("session_required", "Connectez-vous avec votre email.", 401, true);
         // A missing expires_at_ms reads as 0, which forces a refresh even when force is false.
         if (!force && current.optLong("expires_at_ms") > System.currentTimeMillis()) return current.getString("access_token");
         return rotate(current);
      }
   }

   private String refreshAfter(String failed) throws Exception {
      synchronized (AuthSessionStore.LOCK) {
         AuthSessionStore.require(generation);
         JSONObject current = sessions.session();
         // If the stored token already differs from the one that failed, another caller rotated it
         // meanwhile, so that newer token is reused instead of refreshing again.
         if (!current.optString("access_token").equals(failed)) return current.getString("access_token");
         return rotate(current);
      }
   }

   private String rotate(JSONObject current) throws Exception {
      try {
         JSONObject refreshed = api.post("account/auth/refresh", J.object("refresh_token", current.getString("refresh_token")));
         sessions.rotate(refreshed, generation, owner);
         return refreshed.getString("access_token");
      } catch (CtcApi.Failure e) {
         // A refresh rejected with 401 or 403 clears the stored session for this generation; other
         // failures leave it in place.
         if (e.http == 401 || e.http == 403) sessions.clear(generation);
         throw e;
      }
   }

   JSONObject purchase(String url, JSONObject fields, String fileField, CtcApi.Proof proof) throws Exception {
      String token = access(false);
      AuthSessionStore.require(generation);
      // Adds the account opt-in field to the caller's fields before the multipart upload.
      J.put(fields, "ctc_mobile_account_opt_in", "1");
      JSONObject response = api.multipartAuthorized(url, fields, fileField, proof, token);
      AuthSessionStore.require(generation);
      return response;
   }

   boolean ensureLinked(JSONObject ticket) throws Exception {
      AuthSessionStore.require(generation);
      try {
         post("reservations/claim-purchase", J.object("reservation_id", ticket.getInt("reservation_id"), "access_key", ticket.getString("access_key"), "associate_purchase", true));
         return true;
      } catch (CtcApi.Failure e) {
         // identity_changed failures propagate; any other API failure or I/O error yields false,
         // so the caller can continue without the link.
         if (e.code.equals("identity_changed")) throw e;
         return false;
      } catch (IOException e) {
         return false;
      }
   }
}
