/*
 * Runs card payments and refunds for the PAYPAL and AUTHORIZE_NET methods against the local
 * gateway server. Payments go through cloud/paymentsubmit as signed merchant requests. Refunds
 * call the engine built from the stored CLOUD-MNGM record, on transactions first created directly
 * at the gateway with a token or with the net.authorize SDK. The tests then check the shape of
 * each engine's Result and what was stored.
 */
package com.inet.xportal.payment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.xportal.module.web.bo.PaymentMethodBO;
import com.inet.xportal.module.web.bo.PaymentTransactionBO;
import com.inet.xportal.payment.data.Result;
import com.inet.xportal.web.context.WebContext;

import java.math.BigDecimal;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import net.authorize.Environment;
import net.authorize.Merchant;
import net.authorize.TransactionType;
import net.authorize.aim.Transaction;
import net.authorize.data.creditcard.CardType;
import net.authorize.data.creditcard.CreditCard;
import net.sf.json.JSONObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * PayPal and Authorize.Net through their served SDKs, against the gateway stand-in: payments through
 * the merchant API, refunds through the engine's own call.
 */
class CardEnginesTest extends HostSupport {

   @BeforeAll
   static void registerMethods() throws Exception {
      // Starting the host first sets the SDK endpoint system properties before either method is
      // registered.
      host();
      register("method=PAYPAL", "merchantId=paypal-client", "merchantKey=paypal-secret", "service_EndPoint=" + gateway() + "/paypal/");
      register("method=AUTHORIZE_NET", "merchantId=anet-login", "merchantKey=anet-key", "environment=CUSTOM");
   }

   private static JSONObject cardPayment(String method, String referenceId, String cardNumber, String cardType, String expiry) {
      // The amount 12.5 and USD replace the base request's values. The body is signed again
      // because the currency is part of the signed data.
      JSONObject body = payment(method, referenceId, 12.5);
      body.put("currencyCode", "USD");
      body.put("payeer", JSONObject.fromObject("{\"cardNumber\":\"" + cardNumber + "\",\"cardType\":\"" + cardType + "\",\"expirationDate\":\""
         + expiry + "\",\"track2\":\"123\",\"firstName\":\"An\",\"lastName\":\"Nguyen\",\"address\":\"1 Le Loi\",\"city\":\"HCM\",\"country\":\"VN\"}"));
      return sign(body, "secret-a");
   }

   private static JSONObject submit(JSONObject body) throws Exception {
      // Card engines answer with a JSON body rather than a redirect, so the body is parsed
      // directly.
      return JSONObject.fromObject(postJson("cloud/paymentsubmit", body.toString()).body());
   }

   private static ProcessEngine<?> engine(String method) {
      // Builds the engine straight from the stored CLOUD-MNGM record, skipping HTTP, so refund can
      // be called on it.
      return MerchantFactory.engineBuilder(WebContext.INSTANCE.cache().getBean(PaymentMethodBO.class).loadByMethod("CLOUD-MNGM", method), "USD");
   }

   /** An access token of the PayPal stand-in, as the merchant's own tools would ask for it. */
   private static String paypalToken(HttpClient client) throws Exception {
      // The Basic credentials are the client id and the secret joined by a colon, exchanged for a
      // token with a client_credentials grant.
      String basic = Base64.getEncoder().encodeToString("paypal-client:paypal-secret".getBytes(StandardCharsets.UTF_8));
      return JSONObject.fromObject(client.send(HttpRequest.newBuilder(URI.create(gateway() + "/paypal/v1/oauth2/token"))
         .header("Authorization", "Basic " + basic).POST(HttpRequest.BodyPublishers.ofString("grant_type=client_credentials")).build(),
         HttpResponse.BodyHandlers.ofString()).body()).getString("access_token");
   }

   @Test
   void paypalPaymentAnswersItsState() throws Exception {
      JSONObject result = submit(cardPayment("PAYPAL", "CE-PP-1", "4111111111111111", "Visa", "12/2030"));
      // This engine reports its state in lower case, and its code is the gateway's payment id.
      assertEquals("approved", result.getString("responseCode"));
      assertTrue(result.getString("code").startsWith("PAY-"), result.toString());
      JSONObject large = cardPayment("PAYPAL", "CE-PP-2", "4111111111111111", "Visa", "12/2030");
      // 16777217 is 2 to the 24th plus one, the first integer a float cannot hold exactly. Passing
      // it through a float would turn it into 16777216, and the total check below would then fail.
      large.put("amount", 16777217);
      // The changed amount is part of the signed data, so the body is signed again.
      String id = submit(sign(large, "secret-a")).getString("code");
      HttpClient client = HttpClient.newHttpClient();
      JSONObject created = JSONObject.fromObject(client.send(HttpRequest.newBuilder(URI.create(gateway() + "/paypal/v1/payments/payment/" + id))
         .header("Authorization", "Bearer " + paypalToken(client)).build(), HttpResponse.BodyHandlers.ofString()).body());
      assertEquals("16777217.00", created.getJSONArray("transactions").getJSONObject(0).getJSONObject("amount").getString("total"));
   }

   @Test
   void paypalRefundOfASale() throws Exception {
      HttpClient client = HttpClient.newHttpClient();
      String token = paypalToken(client);
      // The sale is made directly at the gateway, and its id is taken from
      // transactions[0].related_resources[0].sale.id.
      String sale = JSONObject.fromObject(client.send(HttpRequest.newBuilder(URI.create(gateway() + "/paypal/v1/payments/payment"))
         .header("Authorization", "Bearer " + token).POST(HttpRequest.BodyPublishers.ofString("{\"intent\":\"sale\",\"payer\":{\"funding_instruments\":"
            + "[{\"credit_card\":{\"number\":\"4111111111111111\"}}]},\"transactions\":[{\"amount\":{\"currency\":\"USD\",\"total\":\"20.00\"}}]}")).build(),
         HttpResponse.BodyHandlers.ofString()).body()).getJSONArray("transactions").getJSONObject(0)
         .getJSONArray("related_resources").getJSONObject(0).getJSONObject("sale").getString("id");
      // A partial refund of 5.00 on the 20.00 sale. The Result puts the refund id in code, the
      // sale id in responseCode and the refund state in responseText.
      Result refund = engine("PAYPAL").refund("CLOUD-MNGM", sale, "USD", new BigDecimal("5.00"));
      assertTrue(refund.getCode().startsWith("REF-"), refund.toString());
      assertEquals(sale, refund.getResponseCode());
      assertEquals("completed", refund.getResponseText());
   }

   @Test
   void authorizeNetPaymentIsStoredMasked() throws Exception {
      JSONObject result = submit(cardPayment("AUTHORIZE_NET", "CE-AN-1", "4111111111111111", "VISA", "12/2030"));
      // This engine answers in upper case and echoes the reference id as its code.
      assertEquals("APPROVED", result.getString("responseCode"));
      assertEquals("CE-AN-1", result.getString("code"));
      JSONObject payeer = WebContext.INSTANCE.cache().getBean(PaymentTransactionBO.class).loadTransaction("CE-AN-1").getDetail().getJSONObject("payeer");
      // Of the 16 digits, the first 11 are kept and the last 5 are replaced by asterisks.
      assertEquals("41111111111*****", payeer.getString("cardNumber"));
   }

   @Test
   void authorizeNetVoidOfApprovedTransaction() throws Exception {
      Merchant merchant = Merchant.createMerchant(Environment.CUSTOM, "anet-login", "anet-key");
      // An AUTH_CAPTURE of 30.00 made with the SDK gives an approved transaction id that the
      // engine did not create.
      Transaction payment = merchant.createAIMTransaction(TransactionType.AUTH_CAPTURE, new BigDecimal("30.00"));
      CreditCard card = CreditCard.createCreditCard();
      card.setCardType(CardType.VISA);
      card.setCreditCardNumber("4111111111111111");
      card.setExpirationMonth("12");
      card.setExpirationYear("2030");
      payment.setCreditCard(card);
      String approved = ((Transaction) ((net.authorize.aim.Result<?>) merchant.postTransaction(payment)).getTarget()).getTransactionId();
      // The first refund of the full amount is approved, and a second one on the same transaction
      // answers FAIL.
      assertEquals("APPROVED", engine("AUTHORIZE_NET").refund("CLOUD-MNGM", approved, "USD", new BigDecimal("30.00")).getResponseCode());
      assertEquals("FAIL", engine("AUTHORIZE_NET").refund("CLOUD-MNGM", approved, "USD", new BigDecimal("30.00")).getResponseCode());
   }

   @Test
   void badCardsAreRefused() throws Exception {
      // Changing the last digit breaks the Luhn check digit that 4111111111111111 satisfies, and
      // the refusal text carries VALIDATION_ERROR.
      JSONObject luhn = submit(cardPayment("PAYPAL", "CE-ERR-1", "4111111111111112", "Visa", "12/2030"));
      assertEquals("FAIL", luhn.getString("responseCode"));
      assertTrue(luhn.getString("responseText").contains("VALIDATION_ERROR"), luhn.toString());
      JSONObject noCard = payment("PAYPAL", "CE-ERR-2", 12.5);
      // A payeer with a card type but no card number ends with the text Token is empty!
      noCard.put("payeer", JSONObject.fromObject("{\"cardType\":\"Visa\"}"));
      assertEquals("Token is empty!", submit(sign(noCard, "secret-a")).getString("responseText"));
      // An expiry in the past answers DECLINED with the gateway's message, not FAIL.
      JSONObject expired = submit(cardPayment("AUTHORIZE_NET", "CE-ERR-3", "4111111111111111", "VISA", "12/2020"));
      assertEquals("DECLINED", expired.getString("responseCode"));
      assertEquals("The credit card has expired.", expired.getString("responseText"));
   }
}
