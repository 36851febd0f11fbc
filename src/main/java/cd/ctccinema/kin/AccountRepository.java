/*
 * Builds reservation endpoint paths and sends each through one AccountApi, so its token refresh
 * and generation checks apply to every call.
 */
package cd.ctccinema.kin;

import android.content.Context;

import org.json.JSONObject;

final class AccountRepository {
   private final AccountApi api;

   AccountRepository(Context context) {
      api = new AccountApi(context);
   }

   JSONObject page(String scope, String cursor) throws Exception {
      // Any scope other than upcoming or presales is sent as all.
      String path = "reservations?limit=20&scope=" + (scope.equals("upcoming") ? "upcoming" : scope.equals("presales") ? "presales" : "all");
      if (cursor != null && !cursor.isEmpty()) {
         // Cursors must be 1 to 18 digits: "12345" appends &before=12345, while "abc" throws
         // before any request is made.
         if (!cursor.matches("[0-9]{1,18}")) throw new IllegalArgumentException("Page invalide");
         path += "&before=" + cursor;
      }
      return api.get(path);
   }

   JSONObject ticket(int reservationId) throws Exception {
      return api.get("reservations/" + reservationId + "/ticket");
   }

   JSONObject claim(String receipt) throws Exception {
      return api.post("reservations/claim", J.object("receipt_url", receipt));
   }

   JSONObject hide(int reservationId) throws Exception {
      return api.post("reservations/" + reservationId + "/hide", new JSONObject());
   }
}
