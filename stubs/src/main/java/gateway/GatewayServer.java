package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.codec.digest.DigestUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Stand-in for the outside payment gateways (NAPAS, BankNet, MoMo, DVCQG, PayPal, Authorize.Net),
 * which can't be reached here. It binds 127.0.0.1 on the port given at its start, checks each call
 * against the merchants of the JSON file it is started with (gateway, merchantId, key), and answers
 * from the request it receives: ids and signatures are computed from the input.
 */
public class GatewayServer {
	private final Map<String, String> keys = new HashMap<>();
	/** What this server issued (tokens, transaction ids), mapped to the merchant or data they belong to. */
	private final Map<String, String> issued = new ConcurrentHashMap<>();
	/** The PayPal payments created, by id. */
	private final Map<String, String> payments = new ConcurrentHashMap<>();
	private String base;

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]), args[1]);
	}

	/** Starts the gateways on the port (0 for any free one) with the merchants of the JSON file. */
	public static HttpServer start(int port, String merchantsFile) throws Exception {
		GatewayServer gateways = new GatewayServer();
		for (Object merchant : JSONArray.fromObject(Files.readString(Paths.get(merchantsFile)))) {
			JSONObject m = (JSONObject) merchant;
			gateways.keys.put(m.getString("gateway") + ":" + m.getString("merchantId"), m.getString("key"));
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		gateways.base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/napas/token", gateways.handler(gateways::napasToken));
		server.createContext("/napas/merchant/", gateways.handler(gateways::napasDataKey));
		server.createContext("/banknet", gateways.handler(gateways::banknet));
		server.createContext("/momo/pay/pos", gateways.handler(gateways::momoPos));
		server.createContext("/momo/pay/confirm", gateways.handler(gateways::momoConfirm));
		server.createContext("/dvcqg/init", gateways.handler(gateways::dvcqgInit));
		server.createContext("/dvcqg/getbill", gateways.handler(gateways::dvcqgGetBill));
		server.createContext("/paypal/v1/oauth2/token", gateways.handler(gateways::paypalToken));
		server.createContext("/paypal/v1/payments/payment", gateways.handler(gateways::paypalPayment));
		server.createContext("/paypal/v1/payments/capture/", gateways.handler(gateways::paypalCapture));
		server.createContext("/anet/gateway/transact.dll", gateways.handler(gateways::authorizeNet));
		server.start();
		System.out.println("Gateway stand-in serves " + gateways.base + "/");
		return server;
	}

	private interface Call {
		/** Answers the call: [status, content type, body]. */
		Object[] answer(HttpExchange exchange, String body) throws Exception;
	}

	private HttpHandler handler(Call call) {
		return exchange -> {
			Object[] answer;
			try {
				answer = call.answer(exchange, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			} catch (Exception e) {
				answer = json(500, object("cause", "SERVER_FAILED", "explanation", String.valueOf(e)));
			}
			byte[] bytes = ((String) answer[2]).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", (String) answer[1]);
			exchange.sendResponseHeaders((Integer) answer[0], bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		};
	}

	private static Object[] json(int status, Object body) {
		return new Object[] {status, "application/json", body.toString()};
	}

	/** A JSON object of the names and values given in turn. */
	private static JSONObject object(Object... namesAndValues) {
		JSONObject object = new JSONObject();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			object.put(namesAndValues[i], namesAndValues[i + 1]);
		}
		return object;
	}

	private static Map<String, String> form(String body) {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			String[] kv = pair.split("=", 2);
			form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return form;
	}

	/** A new id: the hash of the data it is issued for and a random part, so no two are alike. */
	private String issue(String prefix, String merchant, String data) {
		String id = prefix + DigestUtils.sha256Hex(data + UUID.randomUUID()).substring(0, 16);
		issued.put(id, merchant);
		return id;
	}

	// ---------------------------------------------------------------- NAPAS

	/** OAuth client-credentials token for a NAPAS merchant: client_id and client_secret must match. */
	private Object[] napasToken(HttpExchange exchange, String body) {
		Map<String, String> form = form(body);
		String merchant = "NAPAS:" + form.get("client_id");
		if (!form.getOrDefault("client_secret", "").equals(keys.get(merchant)) || !form.containsKey("grant_type")) {
			return json(401, object("error", "invalid_client", "error_description", "Bad client credentials"));
		}
		JSONObject token = new JSONObject();
		token.put("access_token", issue("np-", merchant, body));
		token.put("token_type", "bearer");
		// No token expires here, though the reply says 3600 seconds; an OAuth server refuses a
		// token once its expires_in has passed.
		token.put("expires_in", 3600);
		return json(200, token);
	}

	/** The data key of an order, for the merchant named in the path and holding the bearer token. */
	private Object[] napasDataKey(HttpExchange exchange, String body) {
		String[] path = exchange.getRequestURI().getPath().split("/");
		String merchant = "NAPAS:" + path[3];
		String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
		JSONObject reply = new JSONObject();
		if (!auth.startsWith("Bearer ") || !merchant.equals(issued.get(auth.substring(7)))) {
			reply.put("result", "ERROR");
			reply.put("error", object("cause", "INVALID_REQUEST", "explanation", "Access token is not valid for merchant " + path[3]));
			return json(401, reply);
		}
		JSONObject order = JSONObject.fromObject(body).getJSONObject("order");
		reply.put("result", "SUCCESS");
		reply.put("order", order);
		reply.put("dataKey", DigestUtils.sha256Hex(merchant + "|" + order.optString("id") + "|" + order.optString("amount")));
		reply.put("napasKey", DigestUtils.sha256Hex(keys.get(merchant) + "|" + order.optString("id")).substring(0, 32));
		return json(200, reply);
	}

	// ---------------------------------------------------------------- BankNet

	/**
	 * SOAP Send_GoodInfo: checks Trans_key, the MD5 of the transaction, merchant, good code, net cost,
	 * ship fee and tax followed by the merchant key. The answer is "code|length|text": 010 with the
	 * pay page URL of the total amount, or 101 for a bad key.
	 */
	private Object[] banknet(HttpExchange exchange, String body) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document request = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
		Map<String, String> info = new HashMap<>();
		Node goodInfo = request.getElementsByTagNameNS("*", "Send_GoodInfo").item(0);
		for (Node field = goodInfo.getFirstChild(); field != null; field = field.getNextSibling()) {
			info.put(field.getLocalName(), field.getTextContent());
		}
		String key = keys.getOrDefault("BANKNET:" + info.get("Merchant_code"), "");
		String signed = info.get("Merchant_trans_id") + info.get("Merchant_code") + info.get("Good_code") + info.get("Net_cost")
				+ info.get("Ship_fee") + info.get("Tax") + key;
		String text;
		if (!key.isEmpty() && DigestUtils.md5Hex(signed).equals(info.get("Trans_key"))) {
			long total = Long.parseLong(info.get("Net_cost")) + Long.parseLong(info.get("Ship_fee")) + Long.parseLong(info.get("Tax"));
			String page = base + "/banknet/pay?amount=" + total + "&trans=" + issue("bn-", "BANKNET:" + info.get("Merchant_code"), signed);
			text = "010|" + page.length() + "|" + page;
		} else {
			text = "101|05|Invalid Trans_key";
		}
		return new Object[] {200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
				+ "<Send_GoodInfoResponse xmlns=\"http://pgWebservices\"><Send_GoodInfoResult>" + text.replace("&", "&amp;")
				+ "</Send_GoodInfoResult></Send_GoodInfoResponse></soap:Body></soap:Envelope>"};
	}

	// ---------------------------------------------------------------- MoMo

	/**
	 * POS payment with the code the customer's app shows ("MM" and 16 digits). The payer's phone is
	 * read from the code's last eight digits; the new MoMo transaction id is a number.
	 */
	private Object[] momoPos(HttpExchange exchange, String body) {
		JSONObject pay = JSONObject.fromObject(body);
		String partner = "MOMO:" + pay.optString("partnerCode");
		if (!keys.containsKey(partner) || !keys.get(partner).equals(pay.optString("accessKey"))) {
			return json(200, object("status", 5, "message", object("message", "Partner is not registered")));
		}
		String code = pay.optString("paymentCode");
		if (!code.matches("MM\\d{16}")) {
			return json(200, object("status", 20, "message", object("message", "Payment code is not valid")));
		}
		long transid = Long.parseLong(DigestUtils.sha256Hex(code + pay.optString("partnerRefId") + UUID.randomUUID()).substring(0, 10), 16);
		issued.put(String.valueOf(transid), partner);
		JSONObject message = new JSONObject();
		message.put("transid", transid);
		// The phone is made up from the code's last eight digits; MoMo answers with the phone of
		// the paying account.
		message.put("phoneNumber", "09" + code.substring(code.length() - 8));
		message.put("amount", pay.optLong("amount"));
		message.put("description", pay.optString("description"));
		return json(200, object("status", 0, "message", message));
	}

	/** Confirms a MoMo transaction this server issued to the same partner. */
	private Object[] momoConfirm(HttpExchange exchange, String body) {
		JSONObject confirm = JSONObject.fromObject(body);
		// requestType is not read, so a revertAuthorize is answered as a confirmation, unlike
		// MoMo, which reverts the payment.
		boolean known = ("MOMO:" + confirm.optString("partnerCode")).equals(issued.get(confirm.optString("momoTransId")));
		return json(200, known ? object("status", 0, "message", "Confirmed " + confirm.optString("momoTransId")) : object("status", 58, "message", "Transaction not found"));
	}

	// ---------------------------------------------------------------- DVCQG

	/** SHA-256 over the values of the fields, each followed by "|", then the secret. */
	private static String dvcqgSign(JSONObject data, String fields, String secret) {
		StringBuilder values = new StringBuilder();
		for (String field : fields.split("\\|")) {
			values.append(data.get(field)).append('|');
		}
		return DigestUtils.sha256Hex(values + secret);
	}

	/** The merchant's secret when the message is signed with it over the fields, else null. */
	private String dvcqgSecret(JSONObject request, String fields) {
		String secret = keys.get("DVCQG:" + request.optString("MaDoiTac"));
		return secret != null && dvcqgSign(request, fields, secret).equals(request.optString("MaXacThuc")) ? secret : null;
	}

	/** INIT: a signed payment request gets the URL where the payer pays. */
	private Object[] dvcqgInit(HttpExchange exchange, String body) {
		JSONObject request = JSONObject.fromObject(body);
		String secret = dvcqgSecret(request, "LoaiBanTin|PhienBan|MaDoiTac|MaThamChieu|SoTien|LoaiHinhThanhToan|MaKenhThanhToan|MaThietBi|NgonNgu|MaTienTe|MaNganHang|ThongTinGiaoDich|ThoiGianGD|Ip");
		if (secret == null) {
			return json(200, object("MaLoi", "07", "MoTaLoi", "Invalid MaXacThuc"));
		}
		String reference = request.getString("MaThamChieu");
		issued.put("dvcqg:" + request.getString("MaDoiTac") + ":" + reference, request.getString("SoTien"));
		JSONObject reply = object("MaLoi", "00", "MoTaLoi", "Success");
		reply.put("MaDoiTac", request.getString("MaDoiTac"));
		reply.put("MaThamChieu", reference);
		reply.put("ThoiGianGD", request.getString("ThoiGianGD"));
		reply.put("UrlThanhToan", base + "/dvcqg/pay?ref=" + reference);
		reply.put("MaXacThuc", dvcqgSign(reply, "MaLoi|MaDoiTac|MaThamChieu|ThoiGianGD", secret));
		return json(200, reply);
	}

	/** GET_BILL: the receipt link of a reference this server initialised. */
	private Object[] dvcqgGetBill(HttpExchange exchange, String body) {
		JSONObject request = JSONObject.fromObject(body);
		if (dvcqgSecret(request, "LoaiBanTin|PhienBan|MaDoiTac|MaThamChieu|ThoiGianGD") == null) {
			return json(200, object("MaLoi", "07", "MoTaLoi", "Invalid MaXacThuc"));
		}
		String reference = request.getString("MaThamChieu");
		if (!issued.containsKey("dvcqg:" + request.getString("MaDoiTac") + ":" + reference)) {
			return json(200, object("MaLoi", "05", "MoTaLoi", "Reference not found"));
		}
		JSONObject reply = object("MaLoi", "00", "MoTaLoi", "Success");
		reply.put("UrlBienLai", base + "/dvcqg/bill?ref=" + reference);
		return json(200, reply);
	}

	// ---------------------------------------------------------------- PayPal

	private static JSONObject paypalError(String name, String message) {
		return object("name", name, "message", message, "debug_id", UUID.randomUUID().toString().substring(0, 13));
	}

	/** Luhn check of a card number. */
	private static boolean luhn(String number) {
		int sum = 0;
		for (int i = 0; i < number.length(); i++) {
			int digit = number.charAt(number.length() - 1 - i) - '0';
			if (digit < 0 || digit > 9) {
				return false;
			}
			sum += i % 2 == 1 ? (digit * 2 > 9 ? digit * 2 - 9 : digit * 2) : digit;
		}
		return number.length() >= 12 && sum % 10 == 0;
	}

	/** OAuth token for a client whose id and secret come in Basic auth. */
	private Object[] paypalToken(HttpExchange exchange, String body) {
		String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
		String[] client = auth.startsWith("Basic ") ? new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2) : new String[0];
		if (client.length < 2 || !client[1].equals(keys.get("PAYPAL:" + client[0]))) {
			return json(401, object("error", "invalid_client", "error_description", "Client Authentication failed"));
		}
		JSONObject token = new JSONObject();
		token.put("access_token", issue("A21", "PAYPAL:" + client[0], body));
		token.put("token_type", "Bearer");
		// As with NAPAS, this token never expires, while PayPal's lapses after expires_in seconds.
		token.put("expires_in", 28800);
		return json(200, token);
	}

	private boolean paypalAuthorized(HttpExchange exchange) {
		String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
		return auth.startsWith("Bearer ") && issued.containsKey(auth.substring(7));
	}

	/** Payment create: a credit-card sale whose card passes the Luhn check is approved; a GET of its id answers it. */
	private Object[] paypalPayment(HttpExchange exchange, String body) {
		if (!paypalAuthorized(exchange)) {
			return json(401, paypalError("AUTHENTICATION_FAILURE", "Authentication failed due to invalid authentication credentials"));
		}
		String[] path = exchange.getRequestURI().getPath().split("/");
		if (path.length > 5) {
			String created = payments.get(path[5]);
			return created == null ? json(404, paypalError("INVALID_RESOURCE_ID", "The requested resource ID was not found")) : json(200, created);
		}
		JSONObject payment = JSONObject.fromObject(body);
		String number = payment.getJSONObject("payer").getJSONArray("funding_instruments").getJSONObject(0).getJSONObject("credit_card").optString("number");
		// Only the Luhn check decides; PayPal also checks the card's expiry and other fields,
		// which here are never read.
		if (!luhn(number)) {
			JSONObject error = paypalError("VALIDATION_ERROR", "Invalid request - see details");
			error.put("details", JSONArray.fromObject("[{\"field\":\"payer.funding_instruments[0].credit_card.number\",\"issue\":\"Value is invalid\"}]"));
			return json(400, error);
		}
		String id = issue("PAY-", "payment", body);
		payment.put("id", id);
		payment.put("state", "approved");
		for (Object item : payment.getJSONArray("transactions")) {
			JSONObject transaction = (JSONObject) item;
			JSONObject sale = new JSONObject();
			sale.put("id", issue("SALE-", "", id));
			sale.put("state", "completed");
			sale.put("amount", transaction.getJSONObject("amount"));
			sale.put("parent_payment", id);
			issued.put(sale.getString("id"), sale.toString());
			transaction.put("related_resources", JSONArray.fromObject("[{\"sale\":" + sale + "}]"));
		}
		payments.put(id, payment.toString());
		return json(201, payment);
	}

	/** Capture get and refund, for the sales this server approved. */
	private Object[] paypalCapture(HttpExchange exchange, String body) {
		if (!paypalAuthorized(exchange)) {
			return json(401, paypalError("AUTHENTICATION_FAILURE", "Authentication failed due to invalid authentication credentials"));
		}
		String[] path = exchange.getRequestURI().getPath().split("/");
		String capture = issued.get(path[5]);
		if (capture == null || !capture.startsWith("{")) {
			return json(404, paypalError("INVALID_RESOURCE_ID", "The requested resource ID was not found"));
		}
		if (path.length < 7) {
			return json(200, capture);
		}
		JSONObject refund = JSONObject.fromObject(body);
		refund.put("id", issue("REF-", "refund", body));
		refund.put("state", "completed");
		refund.put("capture_id", path[5]);
		refund.put("parent_payment", JSONObject.fromObject(capture).getString("parent_payment"));
		return json(201, refund);
	}

	// ---------------------------------------------------------------- Authorize.Net

	/**
	 * AIM: the form the SDK posts, answered in its "|"-delimited response: code, subcode, reason
	 * code, reason text, authorization code, AVS code, transaction id, invoice, description, amount,
	 * method, type. A card past its expiry is declined; a VOID needs an approved transaction.
	 */
	private Object[] authorizeNet(HttpExchange exchange, String body) {
		Map<String, String> form = form(body);
		String merchant = "AUTHORIZE_NET:" + form.get("x_login");
		String type = form.getOrDefault("x_type", "");
		String[] answer;
		if (!form.getOrDefault("x_tran_key", "").equals(keys.get(merchant))) {
			answer = new String[] {"3", "13", "The merchant login ID or password is invalid or the account is inactive.", ""};
		} else if ("VOID".equals(type)) {
			String approved = issued.get(form.getOrDefault("x_trans_id", ""));
			answer = merchant.equals(approved) ? new String[] {"1", "1", "This transaction has been approved.", form.get("x_trans_id")}
					: new String[] {"3", "16", "The transaction cannot be found.", ""};
			issued.remove(form.getOrDefault("x_trans_id", ""));
		} else if (!luhn(form.getOrDefault("x_card_num", ""))) {
			answer = new String[] {"3", "6", "The credit card number is invalid.", ""};
		} else if (java.time.YearMonth.of(Integer.parseInt(form.getOrDefault("x_exp_date", "000000").substring(2)),
				Integer.parseInt(form.getOrDefault("x_exp_date", "010000").substring(0, 2))).isBefore(java.time.YearMonth.now())) {
			answer = new String[] {"2", "8", "The credit card has expired.", ""};
		} else {
			String id = String.valueOf(Long.parseLong(DigestUtils.sha256Hex(body + UUID.randomUUID()).substring(0, 9), 16));
			issued.put(id, merchant);
			answer = new String[] {"1", "1", "This transaction has been approved.", id};
		}
		String auth = "1".equals(answer[0]) ? DigestUtils.sha256Hex(answer[3]).substring(0, 6).toUpperCase() : "";
		// Only the first twelve fields of the AIM response are written, with the subcode always 1
		// and the AVS code always P; Authorize.Net sends further fields after these.
		return new Object[] {200, "text/plain", String.join("|", answer[0], "1", answer[1], answer[2], auth, "P", answer[3], "", "",
				form.getOrDefault("x_amount", ""), form.getOrDefault("x_method", ""), type.toLowerCase())};
	}
}
