/*
 * Drives the DVCQG method end to end: a submit answered with a redirect to the payment page, the
 * gateway's CONFIRM posted to cloud/dvcqgpayverify, the payer's return to
 * cloud/dvcqgpaymentcalback, and the merchant's bill lookup. Each message is signed here with
 * SHA-256 over pipe-joined fields plus a secret, so a test can sign wrongly on purpose. Each test
 * uses its own reference ids, since all tests share the registered method and the stored
 * transactions.
 */
package com.inet.xportal.payment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import net.sf.json.JSONObject;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * DVCQG: submit, the gateway's confirm, the return point and the bill lookup.
 */
class DvcqgTest extends HostSupport {

   private static void registerDvcqg(String secret) throws Exception {
      // The secret is a parameter so that a test can register a wrong one and then restore the
      // right one.
      register("method=DVCQG", "service_EndPoint=" + gateway() + "/dvcqg", "service_MerchantId=DVCQG01", "service_SecretKey=" + secret,
         "service_init=/init", "service_getBill=/getbill", "service_Version=1.0.6");
   }

   @BeforeAll
   static void registerMethods() throws Exception {
      registerDvcqg("dvcqg-secret");
      registerVnpay();
   }

   private static HttpResponse<String> submit(String referenceId) throws Exception {
      return postJson("cloud/paymentsubmit", payment("DVCQG", referenceId, 150000).toString());
   }

   /** The gateway's confirm of a payment, signed over the amount given. */
   private static String confirm(String referenceId, long amount, long signedAmount) {
      // %d is filled with signedAmount while SoTien carries amount. So confirm(ref, 150000,
      // 150001) sends 150000 with a code computed over 150001.
      String fields = "CONFIRM|00|DVCQG01|" + referenceId + "|%d|VND|GD123|NCB|20261212101500|Paid|";
      return "{\"LoaiBanTin\":\"CONFIRM\",\"MaLoi\":\"00\",\"MaDoiTac\":\"DVCQG01\",\"MaThamChieu\":\"" + referenceId + "\",\"SoTien\":" + amount
         + ",\"MaTienTe\":\"VND\",\"MaGiaoDich\":\"GD123\",\"MaNganHang\":\"NCB\",\"ThoiGianGD\":\"20261212101500\",\"ThongTinGiaoDich\":\"Paid\","
         + "\"MaXacThuc\":\"" + DigestUtils.sha256Hex(String.format(fields, signedAmount) + "dvcqg-secret") + "\"}";
   }

   private static JSONObject getBill(String referenceId, String secret) throws Exception {
      // The bill code covers merchantId, version, reference id and paid time, each followed by a
      // pipe, and then the secret.
      String code = DigestUtils.sha256Hex("FIRM-A|1.0|" + referenceId + "|20261212100000|" + secret);
      return JSONObject.fromObject(postJson("cloud/paymentgetbill", "{\"merchantId\":\"FIRM-A\",\"version\":\"1.0\",\"referenceId\":\""
         + referenceId + "\",\"paidTime\":\"20261212100000\",\"secureCode\":\"" + code + "\"}").body());
   }

   @Test
   void submitRedirectsToPaymentPage() throws Exception {
      HttpResponse<String> answer = submit("DV-1");
      // The payment URL from the init reply becomes the Location of the redirect.
      assertEquals(302, answer.statusCode());
      assertEquals(gateway() + "/dvcqg/pay?ref=DV-1", answer.headers().firstValue("Location").get());
   }

   @Test
   void verifyCompletesOnceAndChecksTheAmount() throws Exception {
      submit("DV-2");
      JSONObject reply = JSONObject.fromObject(postJson("cloud/dvcqgpayverify", confirm("DV-2", 150000, 150000)).body());
      assertEquals("00", reply.getString("MaLoi"));
      // The reply is signed over its code, the merchant id, the reference, its own transaction
      // time and the secret.
      assertEquals(DigestUtils.sha256Hex("00|DVCQG01|DV-2|" + reply.getString("ThoiGianGD") + "|dvcqg-secret"), reply.getString("MaXacThuc"));
      assertEquals("COMPLETED", status("FIRM-A", "DV-2", "secret-a").getString("responseCode"));
      // A second valid confirm of a completed payment answers 02. A confirm with a mismatched code
      // answers 97. Neither one changes the COMPLETED state.
      assertEquals("02", JSONObject.fromObject(postJson("cloud/dvcqgpayverify", confirm("DV-2", 150000, 150000)).body()).getString("MaLoi"));
      assertEquals("97", JSONObject.fromObject(postJson("cloud/dvcqgpayverify", confirm("DV-2", 150000, 150001)).body()).getString("MaLoi"));
      assertEquals("COMPLETED", status("FIRM-A", "DV-2", "secret-a").getString("responseCode"));
      submit("DV-3");
      assertEquals("97", JSONObject.fromObject(postJson("cloud/dvcqgpayverify", confirm("DV-3", 150000, 150001)).body()).getString("MaLoi"));
      // A rejected confirm leaves the transaction APPROVED, the state that init set. An unknown
      // reference answers 400.
      assertEquals("APPROVED", status("FIRM-A", "DV-3", "secret-a").getString("responseCode"));
      assertEquals(400, postJson("cloud/dvcqgpayverify", confirm("DV-NONE", 150000, 150000)).statusCode());
   }

   @Test
   void callbackRedirectsToBill() throws Exception {
      submit("DV-4");
      HttpResponse<String> back = get("cloud/dvcqgpaymentcalback?data=DV-4");
      // The endpoint name is spelled as the host serves it. A missing data parameter or an unknown
      // reference answers 400.
      assertEquals(302, back.statusCode());
      assertEquals(gateway() + "/dvcqg/bill?ref=DV-4", back.headers().firstValue("Location").get());
      assertEquals(400, get("cloud/dvcqgpaymentcalback").statusCode());
      assertEquals(400, get("cloud/dvcqgpaymentcalback?data=DV-NONE").statusCode());
   }

   @Test
   void getBillAnswersBillUrl() throws Exception {
      submit("DV-5");
      JSONObject bill = getBill("DV-5", "secret-a");
      assertEquals("SUCCESS", bill.getString("responseCode"));
      assertEquals(gateway() + "/dvcqg/bill?ref=DV-5", bill.getString("billUrl"));
   }

   @Test
   void refusedInitCodeAndBillRequests() throws Exception {
      // The wrong secret makes the service refuse init. The finally block restores the right
      // secret so later tests still pass, in whatever order they run.
      registerDvcqg("wrong-secret");
      try {
         JSONObject result = JSONObject.fromObject(submit("DV-6").body());
         assertEquals("FAIL", result.getString("responseCode"));
         assertEquals("Mã xác thực không đúng", result.getString("responseText"));
      } finally {
         registerDvcqg("dvcqg-secret");
      }
      postJson("cloud/paymentsubmit", payment("VNPAY", "DV-7", 1000).toString());
      // A VNPAY transaction cannot be billed, so the engine's refusal text comes back.
      assertEquals("[Method - Payment method not support get bill]", getBill("DV-7", "secret-a").getString("responseText"));
      submit("DV-8");
      // Signing with another secret yields a Secure code invalid violation, and an unknown
      // reference yields a Transaction not found violation.
      JSONObject wrong = getBill("DV-8", "secret-b");
      assertTrue(wrong.getJSONArray("violations").getJSONObject(0).getString("message").equals("Secure code invalid"), wrong.toString());
      JSONObject none = getBill("DV-NONE", "secret-a");
      assertEquals("Transaction not found", none.getJSONArray("violations").getJSONObject(0).getString("message"), none.toString());
   }
}
