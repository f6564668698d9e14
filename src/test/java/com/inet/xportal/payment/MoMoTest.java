/*
 * Exercises MoMo payments: a POS submit that pays at once with a customer payment code, a POS_QR
 * submit that redirects to a store page, and the notify MoMo posts to cloud/momoposverify. The
 * class registers MoMo once. Notifies are rebuilt by hand with the same HMAC-SHA256 signing the
 * engine checks. One test re-registers the method and restores it in a finally block, so the other
 * tests see the original access key whatever order they run in.
 */
package com.inet.xportal.payment;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.inet.xportal.module.web.bo.PaymentTransactionBO;
import com.inet.xportal.web.context.WebContext;

import java.net.http.HttpResponse;

import net.sf.json.JSONObject;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * MoMo: POS and POS_QR submits against the gateway stand-in, and the payment notify.
 */
class MoMoTest extends HostSupport {

   @BeforeAll
   static void registerMoMo() throws Exception {
      // momo-access must equal the accessKey written into each notify, and momo-secret the key the
      // notifies and replies are signed with.
      registerMoMo("momo-access");
   }

   private static void registerMoMo(String accessKey) throws Exception {
      register("method=MoMo", "service_EndPoint=" + gateway() + "/momo", "service_PartnerCode=MOMO01", "service_AccessKey=" + accessKey,
         "service_SecretKey=momo-secret", "service_StoreId=S01", "service_StoreName=Shop");
   }

   /**
    * Hex HMAC-SHA256 of the text under the key, used both to forge notifies and to predict the
    * engine's replies and QR links.
    */
   private static String hmac(String key, String data) {
      return new HmacUtils(HmacAlgorithms.HMAC_SHA_256, key).hmacHex(data);
   }

   private static JSONObject pos(String referenceId, String paymentCode) throws Exception {
      return pos(referenceId, paymentCode, 150000);
   }

   /**
    * The amount, request type and payment code are added before signing, so the signature covers
    * them.
    */
   private static JSONObject pos(String referenceId, String paymentCode, long amount) throws Exception {
      JSONObject body = payment("MoMo", referenceId, amount);
      body.put("amount", amount);
      body.put("requestType", "POS");
      body.put("paymentCode", paymentCode);
      return JSONObject.fromObject(postJson("cloud/paymentsubmit", sign(body, "secret-a").toString()).body());
   }

   /** MoMo's notify of a payment with the status, signed with the key over the amount given. */
   private static String notify(String referenceId, long amount, long signedAmount, int status, String key) {
      JSONObject notify = JSONObject.fromObject("{\"partnerCode\":\"MOMO01\",\"accessKey\":\"momo-access\",\"partnerTransId\":\"\","
         + "\"transType\":\"momo_wallet\",\"momoTransId\":\"2300001\",\"message\":\"OK\",\"responseTime\":1797059200000,\"storeId\":\"S01\"}");
      notify.put("amount", amount);
      notify.put("partnerRefId", referenceId);
      notify.put("status", status);
      notify.put("signature", hmac(key, "accessKey=momo-access&amount=" + signedAmount + "&message=OK&momoTransId=2300001"
         + "&partnerCode=MOMO01&partnerRefId=" + referenceId + "&partnerTransId=&responseTime=1797059200000&status=" + status + "&storeId=S01&transType=momo_wallet"));
      return notify.toString();
   }

   private static String notify(String referenceId, long amount, long signedAmount) {
      // Status 0 under the registered secret: a successful payment, correctly signed.
      return notify(referenceId, amount, signedAmount, 0, "momo-secret");
   }

   private static String verify(String notify) throws Exception {
      // Returns the reply's status text. The tests read "0" as accepted and "1" as refused;
      // acceptance does not mean the payment succeeded.
      return JSONObject.fromObject(postJson("cloud/momoposverify", notify).body()).getString("status");
   }

   @Test
   void posPaymentIsPaidAndConfirmed() throws Exception {
      // A well-formed code, MM followed by 16 digits, completes at once, and the answer text is
      // the order info.
      JSONObject result = pos("MM-POS-1", "MM1234567890123456");
      assertEquals("COMPLETED", result.getString("responseCode"));
      assertEquals("Order MM-POS-1", result.getString("responseText"));
      assertEquals("COMPLETED", status("FIRM-A", "MM-POS-1", "secret-a").getString("responseCode"));
   }

   @Test
   void posUsesTheCurrentConfiguration() throws Exception {
      pos("MM-POS-6", "MM1234567890123460");
      // The next submit uses the new access key, which the gateway refuses. That shows the
      // configuration is read per request, not cached.
      registerMoMo("another-access");
      try {
         assertEquals("Partner is not registered", pos("MM-POS-7", "MM1234567890123461").getString("responseText"));
      } finally {
         registerMoMo("momo-access");
      }
   }

   @Test
   void posQrRedirectsToStorePage() throws Exception {
      JSONObject body = payment("MoMo", "MM-QR-1", 150000);
      body.put("requestType", "POS_QR");
      HttpResponse<String> answer = postJson("cloud/paymentsubmit", sign(body, "secret-a").toString());
      assertEquals(302, answer.statusCode());
      // The store slug is partner code and store id joined by a dash. a is the amount, b the bill
      // id, and s the HMAC over storeSlug, amount and billId in that order, which is not
      // alphabetical.
      assertEquals(gateway() + "/momo/pay/store/MOMO01-S01?a=150000&b=MM-QR-1&s="
         + hmac("momo-secret", "storeSlug=MOMO01-S01&amount=150000&billId=MM-QR-1"), answer.headers().firstValue("Location").get());
   }

   @Test
   void notifyCompletesThePayment() throws Exception {
      pos("MM-POS-2", "MM1234567890123457");
      JSONObject reply = JSONObject.fromObject(postJson("cloud/momoposverify", notify("MM-POS-2", 150000, 150000)).body());
      assertEquals("0", reply.getString("status"));
      assertEquals("Thành công", reply.getString("message"));
      // The reply is signed over the amount written as 150000.0, the Vietnamese success message,
      // the MoMo transaction id, the reference and the status.
      assertEquals(hmac("momo-secret", "amount=150000.0&message=Thành công&momoTransId=2300001&partnerRefId=MM-POS-2&status=0"),
         reply.getString("signature"));
      assertEquals("COMPLETED", status("FIRM-A", "MM-POS-2", "secret-a").getString("responseCode"));
      // A notify under a wrong key is refused, and the completed transaction keeps its state.
      assertEquals("1", verify(notify("MM-POS-2", 150000, 150000, 1, "guessed-key")));
      assertEquals("COMPLETED", status("FIRM-A", "MM-POS-2", "secret-a").getString("responseCode"));
      pos("MM-POS-4", "MM1234567890123458", 16777217);
      // 2^24 + 1 again, here checking that the notify amount matches the stored one without float
      // rounding.
      assertEquals("0", verify(notify("MM-POS-4", 16777217, 16777217)));
   }

   @Test
   void refusedCodeAmountOrSignatureFails() throws Exception {
      // A malformed payment code is refused by the gateway, and the transaction is stored as FAIL.
      JSONObject refused = pos("MM-POS-3", "12345");
      assertEquals("FAIL", refused.getString("responseCode"));
      assertEquals("Payment code is not valid", refused.getString("responseText"));
      // An amount that differs from the stored 150000 is refused. So is a correct amount under a
      // signature computed over 1.
      assertEquals("1", verify(notify("MM-POS-3", 150001, 150001)));
      assertEquals("1", verify(notify("MM-POS-3", 150000, 1)));
      // The state is read straight from the transaction store, since refused notifies must not
      // have changed it.
      assertEquals("FAIL", WebContext.INSTANCE.cache().getBean(PaymentTransactionBO.class).loadTransaction("MM-POS-3").getResponseText());
      pos("MM-POS-5", "MM1234567890123459");
      // A correctly signed notify reporting status 1 is accepted with reply 0, yet marks the
      // transaction FAIL.
      assertEquals("0", verify(notify("MM-POS-5", 150000, 150000, 1, "momo-secret")));
      assertEquals("FAIL", WebContext.INSTANCE.cache().getBean(PaymentTransactionBO.class).loadTransaction("MM-POS-5").getResponseText());
   }
}
