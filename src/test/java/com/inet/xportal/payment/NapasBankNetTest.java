/*
 * Exercises the NAPAS engine (submit, server-side verify, browser callback) and the BankNet submit
 * against the server at gateway(). NAPAS submits first fetch a token and then a data key from that
 * server; the helper's parameters let a test break either step. NAPAS results are built by
 * napasResult with a base64 body and a keyed checksum. Tests that re-register a method with bad
 * values restore the good registration in a finally block, since the registrations are shared by
 * the whole class.
 */
package com.inet.xportal.payment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import net.sf.json.JSONObject;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * NAPAS (submit, verify, callback) and BankNet (submit) against the gateway stand-in.
 */
class NapasBankNetTest extends HostSupport {

   /**
    * A wrong merchantKey makes the token step fail (ACCESS_IS_EMPTY). A merchant path segment
    * other than merchantID makes the data-key step fail (INVALID_REQUEST).
    */
   private static void registerNapas(String merchantKey, String merchantInPath) throws Exception {
      register("method=NAPAS", "merchantId=NAPAS01", "merchantKey=" + merchantKey, "url_token=" + gateway() + "/napas/token",
         "url_merchant=" + gateway() + "/napas/merchant/" + merchantInPath + "/datakey", "url_submit_success=http://127.0.0.1:1/napas/pay",
         "url_submit_fail=http://127.0.0.1:1/napas/fail", "grant_type=client_credentials", "username=u", "password=p",
         "callback_url=http://127.0.0.1:1/shop/napas", "Url_EndPoint=http://127.0.0.1:1/napas/page");
   }

   @BeforeAll
   static void registerMethods() throws Exception {
      registerNapas("napas-secret", "merchantID");
      register("method=BANKNET", "merchantId=BANKNET01", "merchantKey=banknet-key", "Url_EndPoint=" + gateway() + "/banknet",
         "successURL=http://127.0.0.1:1/bn/ok", "failURL=http://127.0.0.1:1/bn/fail");
   }

   /** The gateway's result message: base64 data and the upper-case SHA-256 of data and key. */
   private static String napasResult(String orderId, String key) {
      // The payload is JSON with the order id, result SUCCESS and gateway code APPROVED. It is
      // base64-encoded before hashing.
      String data = Base64.getEncoder().encodeToString(("{\"paymentResult\":{\"order\":{\"id\":\"" + orderId
         + "\"},\"result\":\"SUCCESS\",\"response\":{\"gatewayCode\":\"APPROVED\"}}}").getBytes(StandardCharsets.UTF_8));
      // The checksum is the upper-case hex SHA-256 of the base64 text followed by the key, not of
      // the decoded JSON.
      return "{\"data\":\"" + data + "\",\"checksum\":\"" + DigestUtils.sha256Hex(data + key).toUpperCase() + "\"}";
   }

   @Test
   void napasSubmitRedirectsWithDataKey() throws Exception {
      // A good submit redirects to url_submit_success carrying the data key, the NAPAS key and the
      // order id, and stores the transaction as APPROVED.
      HttpResponse<String> answer = postJson("cloud/paymentsubmit", payment("NAPAS", "NB-NP-1", 150000).toString());
      assertEquals(302, answer.statusCode());
      String location = answer.headers().firstValue("Location").get();
      assertTrue(location.startsWith("http://127.0.0.1:1/napas/pay?"), location);
      assertTrue(location.contains("dataKey=") && location.contains("napasKey=") && location.contains("orderId=NB-NP-1"), location);
      assertEquals("APPROVED", status("FIRM-A", "NB-NP-1", "secret-a").getString("responseCode"));
   }

   @Test
   void napasVerifyCompletesOrFlagsChecksum() throws Exception {
      postJson("cloud/paymentsubmit", payment("NAPAS", "NB-NP-2", 1000).toString());
      // The verify answers are not read here; only the stored state is checked afterwards.
      postJson("cloud/napasverify", napasResult("NB-NP-2", "napas-secret"));
      assertEquals("COMPLETED", status("FIRM-A", "NB-NP-2", "secret-a").getString("responseCode"));
      // A result with a bad checksum arriving after completion leaves the transaction COMPLETED.
      postJson("cloud/napasverify", napasResult("NB-NP-2", "another-key"));
      assertEquals("COMPLETED", status("FIRM-A", "NB-NP-2", "secret-a").getString("responseCode"));
      postJson("cloud/paymentsubmit", payment("NAPAS", "NB-NP-3", 1000).toString());
      // On a still-open transaction a bad checksum is answered with INVALID_CHECKSUM, and the
      // transaction stays APPROVED.
      String flagged = postJson("cloud/napasverify", napasResult("NB-NP-3", "another-key")).body();
      assertEquals("INVALID_CHECKSUM", JSONObject.fromObject(flagged).getString("responseID"));
      assertEquals("APPROVED", status("FIRM-A", "NB-NP-3", "secret-a").getString("responseCode"));
   }

   @Test
   void napasCallbackRedirectsToMerchant() throws Exception {
      postJson("cloud/paymentsubmit", payment("NAPAS", "NB-NP-4", 1000).toString());
      // The result is JSON with quotes and braces, so it must be URL-encoded to travel as one
      // query parameter.
      HttpResponse<String> back = get("cloud/napascallback?napasResult="
         + URLEncoder.encode(napasResult("NB-NP-4", "napas-secret"), StandardCharsets.UTF_8));
      assertEquals(302, back.statusCode());
      // The redirect goes to the registered callback_url with the order id as the transaction
      // parameter.
      assertTrue(back.headers().firstValue("Location").get().startsWith("http://127.0.0.1:1/shop/napas?transaction=NB-NP-4"));
      HttpResponse<String> unknown = get("cloud/napascallback?napasResult="
         + URLEncoder.encode(napasResult("NB-NP-NONE", "napas-secret"), StandardCharsets.UTF_8));
      // A correctly signed result for an unknown order is an HTTP 400 naming PAYMENT_ENGINE_FAIL.
      assertEquals(400, unknown.statusCode());
      assertTrue(unknown.body().contains("PAYMENT_ENGINE_FAIL"));
   }

   @Test
   void napasRefusedTokenOrDataKeyFailsWithoutStoring() throws Exception {
      registerNapas("wrong-secret", "merchantID");
      try {
         JSONObject result = JSONObject.fromObject(postJson("cloud/paymentsubmit", payment("NAPAS", "NB-NP-5", 1000).toString()).body());
         assertEquals("FAIL", result.getString("responseCode"));
         // A failed NAPAS submit answers JSON pointing at url_submit_fail, with the error code in
         // callbackParams, and stores no transaction.
         assertEquals("http://127.0.0.1:1/napas/fail", result.getString("callbackUrl"));
         assertTrue(result.getString("callbackParams").contains("error=ACCESS_IS_EMPTY"));
         assertEquals("ReferenceId not exist", status("FIRM-A", "NB-NP-5", "secret-a").getString("message"));
         registerNapas("napas-secret", "ANOTHER");
         result = JSONObject.fromObject(postJson("cloud/paymentsubmit", payment("NAPAS", "NB-NP-6", 1000).toString()).body());
         assertEquals("FAIL", result.getString("responseCode"));
         assertTrue(result.getString("callbackParams").contains("error=INVALID_REQUEST"));
         assertEquals("ReferenceId not exist", status("FIRM-A", "NB-NP-6", "secret-a").getString("message"));
      } finally {
         registerNapas("napas-secret", "merchantID");
      }
   }

   @Test
   void banknetSubmitCarriesGatewayAnswer() throws Exception {
      JSONObject body = payment("BANKNET", "NB-BN-1", 150000);
      // Cost 100000, shipping 20000 and tax 30000 add up to the 150000 amount.
      body.put("net_cost", 100000);
      body.put("ship_fee", 20000);
      body.put("tax_fee", 30000);
      body.put("good_code", "GC-1");
      JSONObject result = JSONObject.fromObject(postJson("cloud/paymentsubmit", body.toString()).body());
      assertEquals("00", result.getString("responseCode"));
      // BankNet answers code 00 with the gateway payment URL, carrying the amount and a
      // transaction value, in responseText.
      assertTrue(result.getString("responseText").startsWith(gateway() + "/banknet/pay?amount=150000&trans="), result.toString());
   }

   @Test
   void banknetRefusesWrongKey() throws Exception {
      register("method=BANKNET", "merchantId=BANKNET01", "merchantKey=wrong", "Url_EndPoint=" + gateway() + "/banknet",
         "successURL=http://127.0.0.1:1/bn/ok", "failURL=http://127.0.0.1:1/bn/fail");
      try {
         JSONObject result = JSONObject.fromObject(postJson("cloud/paymentsubmit", payment("BANKNET", "NB-BN-2", 1000).toString()).body());
         // A wrong key is answered with code 05 and this exact text.
         assertEquals("05", result.getString("responseCode"));
         assertEquals("transaction was fail!", result.getString("responseText"));
      } finally {
         // registerMethods re-registers both NAPAS and BankNet, which puts back the correct
         // BankNet key.
         registerMethods();
      }
   }
}
