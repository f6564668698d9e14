/*
 * Exercises the payment service over HTTP for the VNPay, HCMPay and Google Checkout engines and
 * the merchant status query. The methods are registered once before all tests. Each test then
 * submits to cloud/paymentsubmit and reads the stored result through the status helper, signed
 * with a firm's secret. Gateway returns are replayed to cloud/vnpayverify and cloud/vnpaycallback.
 * Stored transactions outlive a test, as the duplicate-reference check shows. So every test uses
 * its own reference id, and a new test must pick one no other test uses.
 */
package com.inet.xportal.payment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import net.sf.json.JSONObject;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The merchant API and the redirect gateways (VNPay, HCMPay, Google Checkout).
 */
class MerchantApiTest extends HostSupport {

   @BeforeAll
   static void registerMethods() throws Exception {
      // The VNPay hashes built and checked below are keyed with VNKEY, so that is the key this
      // registration must give the engine.
      registerVnpay();
      // Several values here reappear, in a fixed order, in the checksum string the HCMPay test
      // expects: version 1, bill, pay, and the return and notify URLs. Changing one here means
      // changing that string too.
      register("method=HCMPAY", "version=1", "returnUrl=http://127.0.0.1:1/r", "notifiUrl=http://127.0.0.1:1/n", "partnerCode=P1",
         "accessKey=AK", "orderType=bill", "requestCode=pay", "Url_EndPoint=http://127.0.0.1:1/hcmpay");
      register("method=GOOGLE_CHECKOUT", "merchantId=G1", "merchantKey=GK");
   }

   /**
    * Posts the body as JSON text. A signed and an unsigned body go the same way, so any signing is
    * the caller's job.
    */
   private static HttpResponse<String> submit(JSONObject body) throws Exception {
      return postJson("cloud/paymentsubmit", body.toString());
   }

   /** The gateway's signed return for a VNPay transaction: MD5 of the key and the sorted fields. */
   private static String vnpayReturn(String txnRef, String code) {
      // The TreeMap keeps the keys in alphabetical order, which is the order the hash is taken in.
      // The amount 15000000 is the 150000 the tests submit, times 100, matching the scaling
      // checked in the redirect test.
      Map<String, String> fields = new TreeMap<>(Map.of("vnp_TxnRef", txnRef, "vnp_Amount", "15000000", "vnp_ResponseCode", code,
         "vnp_TransactionNo", "139001", "vnp_BankCode", "NCB", "vnp_PayDate", "20261212101500", "vnp_TmnCode", "VNM1"));
      // The hashed text joins the raw, unencoded values, while the returned query carries encoded
      // ones. The two hash fields are appended after hashing, so they never cover themselves.
      String hash = fields.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("&"));
      return fields.entrySet().stream().map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
         .collect(Collectors.joining("&")) + "&vnp_SecureHashType=MD5&vnp_SecureHash=" + DigestUtils.md5Hex("VNKEY" + hash);
   }

   @Test
   void vnpaySubmitRedirectsToSignedGatewayUrl() throws Exception {
      JSONObject body = payment("VNPAY", "MA-VN-1", 25000000);
      body.put("amount", 25000000);
      HttpResponse<String> answer = submit(body);
      // Without redirect=false a VNPay submit answers with a 302 to the gateway rather than with
      // JSON.
      assertEquals(302, answer.statusCode());
      URI location = URI.create(answer.headers().firstValue("Location").get());
      assertEquals("/vpcpay.html", location.getPath());
      Map<String, String> query = new TreeMap<>();
      URLEncodedUtils.parse(location, StandardCharsets.UTF_8).forEach(p -> query.put(p.getName(), p.getValue()));
      // The gateway amount is the submitted amount times 100: 25000000 becomes 2500000000.
      assertEquals("2500000000", query.get("vnp_Amount"));
      // Both hash fields are removed before rebuilding the signed text. The TreeMap keeps the rest
      // sorted, and parse has decoded the values, so the hash is checked over decoded values in
      // key order.
      String secureHash = query.remove("vnp_SecureHash");
      query.remove("vnp_SecureHashType");
      String signed = query.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("&"));
      assertEquals(DigestUtils.md5Hex("VNKEY" + signed), secureHash);
      // A submit alone already stores the transaction as APPROVED, before any gateway return.
      assertEquals("APPROVED", status("FIRM-A", "MA-VN-1", "secret-a").getString("responseCode"));
   }

   @Test
   void vnpaySubmitWithoutRedirectAnswersResult() throws Exception {
      // With redirect=false the same submit answers JSON carrying the result and the reference as
      // code.
      JSONObject result = JSONObject.fromObject(postJson("cloud/paymentsubmit?redirect=false", payment("VNPAY", "MA-VN-2", 1000).toString()).body());
      assertEquals("APPROVED", result.getString("responseCode"));
      assertEquals("MA-VN-2", result.getString("code"));
   }

   @Test
   void statusReportsStoredTransaction() throws Exception {
      submit(payment("VNPAY", "MA-VN-3", 1000));
      JSONObject status = status("FIRM-A", "MA-VN-3", "secret-a");
      assertEquals(0, status.getInt("errorCode"));
      assertEquals("MA-VN-3", status.getString("referenceId"));
      // paidTime must be exactly 14 digits; the assertion message prints the whole answer on
      // failure.
      assertTrue(status.getString("paidTime").matches("\\d{14}"), status.toString());
      // secureCode is the SHA-256 of errorCode, firm, reference, transaction id, response code,
      // paid time, an empty field and the secret, joined by bars. The empty field must stay in
      // place or the hash differs.
      assertEquals(DigestUtils.sha256Hex("0|FIRM-A|MA-VN-3|" + status.getString("transactionId") + "|APPROVED|" + status.getString("paidTime")
         + "||secret-a"), status.getString("secureCode"));
   }

   @Test
   void vnpayVerifyCompletesOnceAndRejectsTampering() throws Exception {
      submit(payment("VNPAY", "MA-VN-4", 150000));
      // The first valid return answers 00 and completes the transaction. Replaying the identical
      // message then answers 02 and must not change it again.
      assertEquals("00", JSONObject.fromObject(get("cloud/vnpayverify?" + vnpayReturn("MA-VN-4", "00")).body()).getString("RspCode"));
      assertEquals("COMPLETED", status("FIRM-A", "MA-VN-4", "secret-a").getString("responseCode"));
      assertEquals("02", JSONObject.fromObject(get("cloud/vnpayverify?" + vnpayReturn("MA-VN-4", "00")).body()).getString("RspCode"));
      submit(payment("VNPAY", "MA-VN-5", 150000));
      // Changing the bank code alters the hashed text without re-signing, which must give 97. A
      // return with no hash at all gives 99.
      String tampered = vnpayReturn("MA-VN-5", "00").replace("vnp_BankCode=NCB", "vnp_BankCode=XYZ");
      assertEquals("97", JSONObject.fromObject(get("cloud/vnpayverify?" + tampered).body()).getString("RspCode"));
      assertEquals("99", JSONObject.fromObject(get("cloud/vnpayverify?vnp_TxnRef=MA-VN-5&vnp_ResponseCode=00").body()).getString("RspCode"));
      // After both refused attempts the genuine return still completes MA-VN-5, so a refused
      // return must leave the transaction open.
      assertEquals("00", JSONObject.fromObject(get("cloud/vnpayverify?" + vnpayReturn("MA-VN-5", "00")).body()).getString("RspCode"));
      assertEquals("COMPLETED", status("FIRM-A", "MA-VN-5", "secret-a").getString("responseCode"));
      // A well-signed return for a reference never submitted is an HTTP 400 naming
      // PAYMENT_ENGINE_FAIL, not a JSON code.
      HttpResponse<String> unknown = get("cloud/vnpayverify?" + vnpayReturn("MA-VN-NONE", "00"));
      assertEquals(400, unknown.statusCode());
      assertTrue(unknown.body().contains("PAYMENT_ENGINE_FAIL"));
   }

   @Test
   void vnpayCallbackAnswersWithVerifyData() throws Exception {
      submit(payment("VNPAY", "MA-VN-7", 150000));
      JSONObject answer = JSONObject.fromObject(get("cloud/vnpaycallback?" + vnpayReturn("MA-VN-7", "00")).body());
      // Without a callbackUrl the callback answers JSON with code 04 and the verified data. With
      // one, it redirects there with the reference as the transaction parameter.
      assertEquals("04", answer.getString("RspCode"));
      assertEquals("MA-VN-7", answer.getJSONObject("verifyData").getString("transactionId"));
      JSONObject body = payment("VNPAY", "MA-VN-6", 150000);
      body.put("callbackUrl", "http://127.0.0.1:1/shop/done");
      submit(body);
      HttpResponse<String> back = get("cloud/vnpaycallback?" + vnpayReturn("MA-VN-6", "00"));
      assertEquals(302, back.statusCode());
      assertTrue(back.headers().firstValue("Location").get().startsWith("http://127.0.0.1:1/shop/done?transaction=MA-VN-6"));
   }

   @Test
   void hcmpayAnswersChecksummedUrl() throws Exception {
      // HCMPay answers NOTHING with the gateway URL in responseText instead of redirecting. The
      // amount 150000.6 appears as 150001.
      JSONObject result = JSONObject.fromObject(submit(payment("HCMPAY", "MA-HCM-1", 150000.6)).body());
      assertEquals("NOTHING", result.getString("responseCode"));
      String url = result.getString("responseText");
      assertTrue(url.startsWith("http://127.0.0.1:1/hcmpay?accessKey=AK&amount=150001&ipAddress=127.0.0.1&"), url);
      assertTrue(url.contains("&orderId=MA-HCM-1&orderInfo=Order+MA-HCM-1&"), url);
      // The checksum joins the values with no separators in a fixed, non-alphabetical order:
      // version, order id, amount, order info, order type, request code, the two URLs, then IP.
      String hashed = "1" + "MA-HCM-1" + "150001" + "Order MA-HCM-1" + "bill" + "pay" + "http://127.0.0.1:1/r" + "http://127.0.0.1:1/n" + "127.0.0.1";
      assertTrue(url.endsWith("&checksum=" + DigestUtils.sha256Hex(hashed)), url);
      // 16777217 is 2^24 + 1, the smallest positive integer a float cannot hold. Seeing it
      // unchanged in the URL shows the amount never passes through a float. The body is re-signed
      // after the amount changes.
      JSONObject large = payment("HCMPAY", "MA-HCM-2", 16777217);
      large.put("amount", 16777217);
      assertTrue(JSONObject.fromObject(submit(sign(large, "secret-a")).body()).getString("responseText").contains("&amount=16777217&"));
   }

   @Test
   void googleCheckoutOffersNoPayment() throws Exception {
      JSONObject result = JSONObject.fromObject(submit(payment("GOOGLE_CHECKOUT", "MA-GC-1", 1000)).body());
      assertEquals("NOTHING", result.getString("responseCode"));
      // Google Checkout stores nothing, so a status query finds no such reference.
      assertEquals("ReferenceId not exist", status("FIRM-A", "MA-GC-1", "secret-a").getString("message"));
   }

   @Test
   void submitRejectsBadRequests() throws Exception {
      JSONObject missing = payment("VNPAY", "MA-ERR-1", 1000);
      missing.remove("orderInfo");
      assertEquals("Invalid data", JSONObject.fromObject(submit(missing).body()).getString("responseText"));
      JSONObject unknown = payment("VNPAY", "MA-ERR-2", 1000);
      // The body is re-signed with the right secret after the merchant id changes, so an unknown
      // merchant is the only fault left.
      unknown.put("merchantId", "NOPE");
      assertEquals("Merchant not config", JSONObject.fromObject(submit(sign(unknown, "secret-a")).body()).getString("responseText"));
      // The expected text ends in a space and must match exactly.
      assertEquals("Secure code invalid ", JSONObject.fromObject(submit(sign(payment("VNPAY", "MA-ERR-3", 1000), "secret-b")).body()).getString("responseText"));
      submit(payment("VNPAY", "MA-ERR-4", 1000));
      assertEquals("ReferenceId exists", JSONObject.fromObject(submit(payment("VNPAY", "MA-ERR-4", 1000)).body()).getString("responseText"));
      // An unregistered method is refused with HTTP 400 rather than a JSON message.
      assertEquals(400, submit(payment("NOWHERE", "MA-ERR-5", 1000)).statusCode());
   }

   @Test
   void statusRejectsBadRequests() throws Exception {
      submit(payment("VNPAY", "MA-ERR-6", 1000));
      assertEquals("SecureCode not match", status("FIRM-A", "MA-ERR-6", "secret-b").getString("message"));
      assertEquals("ReferenceId not exist", status("FIRM-A", "MA-ERR-NONE", "secret-a").getString("message"));
      // FIRM-B asking about FIRM-A's reference gets "ReferenceId invalid", not "not exist", even
      // when its own secret is used.
      assertEquals("ReferenceId invalid", status("FIRM-B", "MA-ERR-6", "secret-b").getString("message"));
      // A body that is not JSON still gets a JSON answer, with errorCode 1.
      JSONObject invalid = JSONObject.fromObject(postJson("cloud/paymentstatus", "not json").body());
      assertEquals(1, invalid.getInt("errorCode"));
      assertEquals("Invalid data", invalid.getString("message"));
   }
}
