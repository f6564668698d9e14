/*
 * Shared test base that starts one local gateway server and one host per JVM, then sends GET, JSON
 * and form requests to the host and builds signed merchant requests. host() calls gateway() first,
 * because it puts gateway URLs into system properties before the host starts. Both start methods
 * are synchronized and cache their base URL in static fields, so every test class reuses the same
 * servers and stored data.
 */
package com.inet.xportal.payment;

import com.inet.xportal.web.host.XPortalRunner;

import gateway.GatewayServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.stream.Collectors;

import net.sf.json.JSONObject;

import org.apache.commons.codec.digest.DigestUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

/**
 * Starts the host stand-in once on a free loopback port with the sample firms, and sends requests
 * to it as a merchant, an administrator or a gateway would.
 */
public abstract class HostSupport {
   /**
    * Both roles travel in one header value, and the register helper sends them as FIRM-A.
    */
   protected static final String ADMIN = "$sub_admin,$firm_admin";
   private static final HttpClient CLIENT = HttpClient.newHttpClient();
   private static String base;
   private static String gateway;

   /**
    * Port 0 lets the server pick a free port, which is read back from its first connector. The
    * base URL ends in a slash, so callers pass relative paths.
    */
   protected static synchronized String host() throws Exception {
      if (base == null) {
         System.setProperty("paypal.endpoint", gateway() + "/paypal/");
         System.setProperty("authorizenet.url", gateway() + "/anet");
         Server server = XPortalRunner.start(0, "stubs/firms.json");
         base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/";
      }
      return base;
   }

   /** Starts the gateway stand-in once on a free loopback port; answers its base URL. */
   protected static synchronized String gateway() throws Exception {
      if (gateway == null) {
         gateway = "http://127.0.0.1:" + GatewayServer.start(0, "stubs/gateway-merchants.json").getAddress().getPort();
      }
      return gateway;
   }

   protected static HttpResponse<String> get(String uri) throws Exception {
      return CLIENT.send(HttpRequest.newBuilder(URI.create(host() + uri)).build(), HttpResponse.BodyHandlers.ofString());
   }

   protected static HttpResponse<String> postJson(String uri, String json) throws Exception {
      return CLIENT.send(HttpRequest.newBuilder(URI.create(host() + uri)).header("Content-Type", "application/json")
         .POST(HttpRequest.BodyPublishers.ofString(json)).build(), HttpResponse.BodyHandlers.ofString());
   }

   /** POSTs form fields ("k=v" pairs, values URL-encoded here) as a user of the organ with the roles. */
   protected static HttpResponse<String> postForm(String uri, String organ, String roles, String... fields) throws Exception {
      // Each field is split at its first '=', keeping the key raw and URL-encoding the value. A
      // field without '=' gives indexOf -1, so the whole text is sent encoded with no key and no
      // '='.
      String form = Arrays.stream(fields).map(f -> f.substring(0, f.indexOf('=') + 1)
         + java.net.URLEncoder.encode(f.substring(f.indexOf('=') + 1), java.nio.charset.StandardCharsets.UTF_8)).collect(Collectors.joining("&"));
      // Organ and roles travel as X-Organ-Id and X-Roles headers, which is how tests act as
      // different users.
      return CLIENT.send(HttpRequest.newBuilder(URI.create(host() + uri)).header("Content-Type", "application/x-www-form-urlencoded")
         .header("X-Organ-Id", organ).header("X-Roles", roles).POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
   }

   /** Registers a method for CLOUD-MNGM as a firm administrator. */
   protected static JSONObject register(String... fields) throws Exception {
      return JSONObject.fromObject(postForm("payment/firmregister", "FIRM-A", ADMIN, fields).body());
   }

   /** Registers VNPay for CLOUD-MNGM; the gateway is never called, so its URLs need not answer. */
   protected static void registerVnpay() throws Exception {
      register("method=VNPAY", "merchantId=VNM1", "merchantKey=VNKEY", "Url_EndPoint=http://127.0.0.1:1/vpcpay.html", "vnp_Version=2.0.0",
         "vnp_Locale=vn", "vnp_CurrCode=VND", "vnp_ReturnUrl=http://127.0.0.1:1/return");
   }

   /** A payment request of FIRM-A, signed with its secret. */
   protected static JSONObject payment(String method, String referenceId, double amount) {
      // Paid time and IP are fixed here. ReturnUrl and PaymentCode are absent, so they sign as
      // empty fields.
      JSONObject body = new JSONObject();
      body.put("method", method);
      body.put("merchantId", "FIRM-A");
      body.put("version", "1.0");
      body.put("referenceId", referenceId);
      body.put("currencyCode", "VND");
      body.put("amount", amount);
      body.put("orderInfo", "Order " + referenceId);
      body.put("paidTime", "20261212100000");
      body.put("userIpAddress", "127.0.0.1");
      return sign(body, "secret-a");
   }

   protected static JSONObject sign(JSONObject body, String secret) {
      StringBuilder data = new StringBuilder();
      // Fields are joined in this fixed order, each followed by '|'. Lowering the key's first
      // letter gives the JSON field name, and an absent field gives an empty part.
      for (String key : "MerchantId|Version|ReturnUrl|Method|ReferenceId|CurrencyCode|Amount|OrderInfo|PaidTime|PaymentCode|UserIpAddress".split("\\|")) {
         String field = Character.toLowerCase(key.charAt(0)) + key.substring(1);
         // Amount goes through getLong, which drops the fraction, so 150000 signs as 150000 and
         // 12.5 signs as 12.
         data.append("Amount".equals(key) ? String.valueOf(body.getLong("amount")) : body.optString(field, "")).append('|');
      }
      // The secret follows the last pipe directly, and the digest is lower-case hex.
      body.put("secureCode", DigestUtils.sha256Hex(data + secret));
      return body;
   }

   protected static JSONObject status(String merchantId, String referenceId, String secret) throws Exception {
      // Status requests sign merchantId, the fixed version 1.0, the reference and the secret,
      // joined by pipes.
      String code = DigestUtils.sha256Hex(merchantId + "|1.0|" + referenceId + "|" + secret);
      return JSONObject.fromObject(postJson("cloud/paymentstatus", "{\"merchantId\":\"" + merchantId
         + "\",\"version\":\"1.0\",\"referenceId\":\"" + referenceId + "\",\"secureCode\":\"" + code + "\"}").body());
   }
}
