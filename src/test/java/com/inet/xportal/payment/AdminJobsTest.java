/*
 * Checks the admin and catalogue endpoints over HTTP: the list of engine names, each engine's
 * declared attributes and card types, and registering and unregistering a method under the
 * caller's organ and roles. All tests share one host and its stored records.
 */
package com.inet.xportal.payment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.jupiter.api.Test;

/**
 * The catalogue and admin services, through the host stand-in's routing.
 */
class AdminJobsTest extends HostSupport {

   @Test
   void merchantListsEveryEngine() throws Exception {
      // Checks membership only, so extra names in the list do not fail the test.
      JSONArray names = JSONArray.fromObject(get("payment/merchant").body());
      for (String name : new String[] {"VNPAY", "HCMPAY", "NAPAS", "BANKNET", "MoMo", "PAYPAL", "AUTHORIZE_NET", "GOOGLE_CHECKOUT", "DVCQG"}) {
         assertTrue(names.contains(name), name);
      }
   }

   @Test
   void attributesOfAnEngineAndUnknownMethod() throws Exception {
      // JSONArray equality is ordered, so the attributes must come back in this order. An unknown
      // method answers 400.
      assertEquals(JSONArray.fromObject("[\"Url_EndPoint\",\"vnp_Version\",\"vnp_Locale\",\"vnp_CurrCode\",\"vnp_ReturnUrl\",\"vnp_VerifyService\"]"),
         JSONArray.fromObject(get("payment/attributes?method=VNPAY").body()));
      assertEquals(400, get("payment/attributes?method=NOPE").statusCode());
   }

   @Test
   void cardTypesOfEngineOrDefault() throws Exception {
      assertEquals(JSONArray.fromObject("[\"Visa\",\"MasterCard\",\"American Express\",\"Discover\"]"),
         JSONArray.fromObject(get("payment/cardtypes?method=PAYPAL").body()));
      assertEquals(ProcessEngine.cardDefault, JSONArray.fromObject(get("payment/cardtypes?method=VNPAY").body()));
   }

   @Test
   void registerSavesDeclaredAttributesAndUpdates() throws Exception {
      // foo is not a declared attribute, so it is not saved. environment is not sent and comes
      // back as SANBOX, spelled as the code stores it.
      String[] fields = {"method=VNPAY", "merchantId=ADM", "merchantKey=K1", "Url_EndPoint=http://127.0.0.1:1/pay", "vnp_Version=2.0.0", "foo=bar"};
      JSONObject saved = JSONObject.fromObject(postForm("payment/firmregister", "FIRM-B", "$sub_admin", fields).body());
      assertEquals("FIRM-B", saved.getString("firmCode"));
      assertEquals("SANBOX", saved.getString("environment"));
      assertFalse(saved.getJSONObject("attributes").has("foo"));
      assertEquals("http://127.0.0.1:1/pay", saved.getJSONObject("attributes").getString("Url_EndPoint"));
      // The array is reused with only the key changed. The same organ and method update the
      // existing record, so the uuid stays the same and merchantKey becomes K2.
      fields[2] = "merchantKey=K2";
      JSONObject updated = JSONObject.fromObject(postForm("payment/firmregister", "FIRM-B", "$sub_admin", fields).body());
      assertEquals(saved.getString("uuid"), updated.getString("uuid"));
      assertEquals("K2", updated.getString("merchantKey"));
      // With the helper's combined roles, the record is filed under CLOUD-MNGM, not under the
      // sending organ.
      assertEquals("CLOUD-MNGM", register("method=GOOGLE_CHECKOUT").getString("firmCode"));
      // The firm_admin role on its own is refused with 403.
      assertEquals(403, postForm("payment/firmregister", "FIRM-B", "$firm_admin", fields).statusCode());
   }

   @Test
   void methodListShowsRegisteredNames() throws Exception {
      register("method=GOOGLE_CHECKOUT");
      assertTrue(JSONArray.fromObject(get("plugin/payment/method").body()).contains("GOOGLE_CHECKOUT"));
   }

   @Test
   void unregisterRemovesOnce() throws Exception {
      // Removing the same method a second time answers 400 with PAYMENT_METHOD_NOT_REGISTERED, so
      // removal happens only once.
      postForm("payment/firmregister", "FIRM-B", "$sub_admin", "method=HCMPAY", "version=1");
      JSONObject removed = JSONObject.fromObject(postForm("payment/firmunregister?method=HCMPAY", "FIRM-B", "$sub_admin").body());
      assertEquals("HCMPAY", removed.getString("method"));
      HttpResponse<String> again = postForm("payment/firmunregister?method=HCMPAY", "FIRM-B", "$sub_admin");
      assertEquals(400, again.statusCode());
      assertTrue(again.body().contains("PAYMENT_METHOD_NOT_REGISTERED"), again.body());
   }
}
