/*
 * Payment engine registered as NAPAS that starts a card payment against the NAPAS API and returns
 * where the browser should go next. initiateVerification first obtains an access token with
 * requestToken, then posts a DATA_KEY payment request for the order with requestPayment. Both
 * calls go through napasResponse, which builds a new HTTP client for each call and returns the
 * body as text. The outcome is written into a Result holding a success or fail redirect URL from
 * the method's attributes and a query string of the collected values; refund and excution return
 * null.
 */
package com.api.napas.payment;

import com.api.napas.payment.model.AccessToken;
import com.api.napas.payment.model.InputObject;
import com.api.napas.payment.model.Order;
import com.api.napas.payment.model.PaymentRequest;
import com.api.napas.payment.model.PaymentResponse;
import com.inet.xportal.module.web.data.PaymentStatus;
import com.inet.xportal.module.web.model.PaymentMethod;
import com.inet.xportal.payment.ProcessEngine;
import com.inet.xportal.payment.annotation.PaymentService;
import com.inet.xportal.payment.data.Customer;
import com.inet.xportal.payment.data.ECheck;
import com.inet.xportal.payment.data.Result;
import com.inet.xportal.payment.utils.ConvertUtil;
import com.inet.xportal.payment.utils.PaymentUtil;
import com.inet.xportal.web.util.HttpClientUtils;
import com.inet.xportal.web.util.JSONUtils;
import com.inet.xportal.web.util.XParamUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.shiro.util.CollectionUtils;
import org.apache.shiro.util.StringUtils;

@PaymentService(name = "NAPAS")
public class NAPASProcess extends ProcessEngine<NAPASProcess>  {
	
	
	/**
	 * The first seven keys name method attributes for endpoints, redirects and token credentials;
	 * client_id and client_secret serve only as form field names in requestToken.
	 */
	public static final String ATTRIBUTE_URL_TOKEN = "url_token";
	public static final String ATTRIBUTE_URL_MERCHANT = "url_merchant";
	public static final String ATTRIBUTE_URL_SUBMIT_SUCCESS  = "url_submit_success";
	public static final String ATTRIBUTE_URL_SUBMIT_FAIL  = "url_submit_fail";
	public static final String ATTRIBUTE_USERNAME  = "username";
	public static final String ATTRIBUTE_PASSWORD  = "password";
	public static final String ATTRIBUTE_GRANT_TYPE  = "grant_type";
	public static final String ATTRIBUTE_CLIENT_ID  = "client_id";
	public static final String ATTRIBUTE_CLIENT_SECRET  = "client_secret";
	
	/**
	 * Keys looked up in the incoming request parameters rather than in the method configuration.
	 */
	public static final String ATTRIBUTE_IP_ADDRESS = "IPAddress";
	public static final String ATTRIBUTE_ORDER_ID = "orderID";
	public static final String ATTRIBUTE_DEVICE_ID = "deviceId";
	public static final String ATTRIBUTE_ENVIROMENT = "environment";
	public static final String ATTRIBUTE_CARD_SCHEME = "cardScheme";
	public static final String ATTRIBUTE_ENABLE_3D_SECURE = "enable3DSecure";
	
	public NAPASProcess(final PaymentMethod method, final String currencyCode) {
		super(method, currencyCode);
	}
	   
	/**
	 * Lists the attribute keys for this engine's method configuration; client id and secret are
	 * not among them because requestToken takes them from the method's merchant id and key.
	 */
	@Override
	public List<String> attributes() {
		return CollectionUtils.asList(URL_ENDPOINT,
				ATTRIBUTE_CALLBACK_URL, 
				ATTRIBUTE_URL_TOKEN,
				ATTRIBUTE_URL_MERCHANT,
				ATTRIBUTE_URL_SUBMIT_SUCCESS,
				ATTRIBUTE_URL_SUBMIT_FAIL,
				ATTRIBUTE_USERNAME,
				ATTRIBUTE_PASSWORD,
				ATTRIBUTE_GRANT_TYPE);
	}

	/**
	 * Prefers userIpAddress and falls back to IPAddress, copying the fallback into userIpAddress
	 * so later reads find it there; returns empty text when neither is set.
	 */
	@Override
	protected String remoteAddress(JSONObject parameters) { 
		Object _ip = getValue(parameters, "userIpAddress", null);
		if(_ip == null){
			_ip = getValue(parameters, ATTRIBUTE_IP_ADDRESS, null);
			if(_ip != null)
				parameters.put("userIpAddress", _ip);
		}
		return XParamUtils.getString(_ip,"");
	}

	/**
	 * Keeps transaction and orderID in step: whichever one is present is copied to the other, and
	 * transaction wins when both exist. Returns empty text when neither is set.
	 */
	@Override
	protected String paymentTxId(JSONObject parameters) {
	 	Object _transId = getValue(parameters, "transaction", null);
	 	if(_transId != null){
			parameters.put(ATTRIBUTE_ORDER_ID, _transId);
	 	} else {
			_transId = getValue(parameters, ATTRIBUTE_ORDER_ID, null);
			if(_transId != null)
				parameters.put("transaction", _transId);
		}
		return XParamUtils.getString(_transId,"");
	}

	/**
	 * Every failing path sets FAIL and a callbackUrl of url_submit_fail with an error code in the
	 * query string. The success path keeps APPROVED and sets url_submit_success, adding the data
	 * and NAPAS keys.
	 */
	@Override
	protected Result initiateVerification(String agentID, JSONObject parameters) {
		final Result result = new Result(); 
		result.setAgentID(agentID);
		
		if (method == null) {
			result.setResponseCode(PaymentStatus.FAIL.name());
			result.setResponseText("Method is empty!");
			return result;
       }
		
		// paramNapas collects the values passed on to the redirect page as its query string; from
		// here on, every query string built includes merchantId.
		final Map<String, String> paramNapas = new HashMap<String, String>();
		paramNapas.put("merchantId", this.method.getMerchantId());
		try {	
			AccessToken accessToken = requestToken();
			logger.debug("requestToken is {}",accessToken);
			// A token reply that is empty, unparseable or not successful arrives here as null and
			// ends the flow with ACCESS_IS_EMPTY.
			if(accessToken == null) {
				result.setResponseCode(PaymentStatus.FAIL.name());
				result.setResponseText("Access is empty!");
				String returnUrl = PaymentUtil.getAttribute(this.method, ATTRIBUTE_URL_SUBMIT_FAIL);
				paramNapas.put("error", "ACCESS_IS_EMPTY");
				logger.debug("URL fail redirect : {}", returnUrl);
				result.setCallbackUrl(returnUrl);
				result.setCallbackParams(PaymentUtil.queryString(paramNapas)); 
				return result;
			}
			
			// APPROVED is set before the payment call, and only a later failing branch replaces it
			// with FAIL.
			result.setResponseCode(PaymentStatus.APPROVED.name());
			
			final String apiOperation = "DATA_KEY";
			paramNapas.put("apiOperation", apiOperation);
			
			InputObject inputObject= new InputObject();
			inputObject.setClientIP(remoteAddress(parameters));

			// deviceId defaults to the current time in milliseconds as hex, e.g. 1700000000000
			// gives 18bcfe56800.
			inputObject.setDeviceId( XParamUtils.getString(getValue(parameters, ATTRIBUTE_DEVICE_ID,
					Long.toHexString(System.currentTimeMillis()))));
			// environment, cardScheme and enable3DSecure default to WebApp, AtmCard and false, and
			// each is passed on as text.
			inputObject.setEnvironment(XParamUtils.getString(getValue(parameters, ATTRIBUTE_ENVIROMENT, 
					"WebApp")));
			inputObject.setCardScheme(XParamUtils.getString(getValue(parameters, ATTRIBUTE_CARD_SCHEME, 
					"AtmCard")));
			
			inputObject.setEnable3DSecure(XParamUtils.getString(getValue(parameters, ATTRIBUTE_ENABLE_3D_SECURE, 
					false)));
			
			paramNapas.put("clientIP", inputObject.getClientIP());
			paramNapas.put("deviceId", inputObject.getDeviceId());
			paramNapas.put("environment", inputObject.getEnvironment());
			paramNapas.put("cardScheme", inputObject.getCardScheme());
			paramNapas.put("enable3DSecure", inputObject.getEnable3DSecure());
			
			Order order=new Order();
			// paymentTxId also copies the id between transaction and orderID in parameters; the
			// same id serves as both orderId and orderReference.
			order.setId(this.paymentTxId(parameters));
			order.setAmount(XParamUtils.getString(paymentAmount(parameters)));
			order.setCurrency(this.getCurrency(parameters));
			paramNapas.put("orderAmount", order.getAmount());
			paramNapas.put("orderCurrency", order.getCurrency());
			paramNapas.put("orderId", order.getId());
			paramNapas.put("orderReference", order.getId());
			
			PaymentRequest paymentRequest = new PaymentRequest(inputObject,order);
			paymentRequest.setApiOperation(apiOperation);
			PaymentResponse paymentResponse = requestPayment(accessToken,paymentRequest);
			// requestPayment gives null when NAPAS returned an empty body, which ends the flow
			// with RESPONSE_IS_EMPTY.
			if(paymentResponse == null) {
				result.setResponseCode(PaymentStatus.FAIL.name());
				result.setResponseText("Response is empty!");
				String returnUrl = PaymentUtil.getAttribute(this.method, ATTRIBUTE_URL_SUBMIT_FAIL);
				paramNapas.put("error", "RESPONSE_IS_EMPTY");
				logger.debug("URL fail redirect : {}", returnUrl);
				result.setCallbackUrl(returnUrl);
				result.setCallbackParams(PaymentUtil.queryString(paramNapas)); 
				return result;
			}
			// Only the result SUCCESS counts as success; any other result takes its error code and
			// text from the response's error object.
			if("SUCCESS".equals(paymentResponse.getResult())) {
				String returnUrl = PaymentUtil.getAttribute(this.method, ATTRIBUTE_URL_SUBMIT_SUCCESS);
				
				// dataKey, napasKey and pageCallback (the URL_ENDPOINT attribute) reach the
				// success page through the query string.
				paramNapas.put("dataKey", paymentResponse.getDataKey());
				paramNapas.put("napasKey", paymentResponse.getNapasKey());
				paramNapas.put("pageCallback", PaymentUtil.getAttribute(this.method, URL_ENDPOINT));
				
				logger.debug("URL Success redirect : {}", returnUrl);
				result.setCallbackUrl(returnUrl);
			} else {
				result.setResponseCode(PaymentStatus.FAIL.name());
				String returnUrl = PaymentUtil.getAttribute(this.method, ATTRIBUTE_URL_SUBMIT_FAIL);
				paramNapas.put("error", paymentResponse.getError().getCause());
				logger.debug("URL fail redirect : {}", returnUrl);
				result.setResponseText(paymentResponse.getError().getExplanation());
				result.setCallbackUrl(returnUrl);
				result.setCallbackParams(PaymentUtil.queryString(paramNapas)); 
			}
			
			// Runs after both branches, so the query string is built again from paramNapas, which
			// now holds either the success keys or the error cause.
			result.setResponseData(JSONObject.fromObject(paymentResponse));
			result.setCallbackParams(PaymentUtil.queryString(paramNapas)); 
		} catch (Exception e) {
			logger.error("napas payment request error !...",e);
			result.setResponseCode(PaymentStatus.FAIL.name());
			String returnUrl = PaymentUtil.getAttribute(this.method, ATTRIBUTE_URL_SUBMIT_FAIL);
			paramNapas.put("error", "SYSTEM_ERROR");
			logger.debug("URL error redirect : {}", returnUrl);
			result.setResponseText(e.getMessage());
			result.setCallbackUrl(returnUrl);
			result.setCallbackParams(PaymentUtil.queryString(paramNapas)); 
		}
		return result;
	}
	
	@Override
	public Result refund(String agentID, String refundTxId, String currencyCode, BigDecimal amount) {
		return null;
	}

	@Override
	public Result excution(String transId, ECheck transData, Customer customer, String description, BigDecimal amount) {
		return null;
	}
	
	/**
	 * Posts the request as UTF-8 JSON with a Bearer token to url_merchant, after every occurrence
	 * of the text merchantID in that URL is replaced by the method's merchant id. An empty reply
	 * gives null.
	 */
	public PaymentResponse requestPayment(AccessToken accessToken,PaymentRequest paymentRequest) throws Exception {
		String merchantEndpoint = PaymentUtil.getAttribute(this.method, ATTRIBUTE_URL_MERCHANT);
		merchantEndpoint = merchantEndpoint.replace("merchantID", this.method.getMerchantId());
		
		logger.debug("merchant post {}",merchantEndpoint);
		final HttpPost request = new HttpPost(merchantEndpoint);
		request.setHeader("Content-Type", "application/json");
		request.setHeader("Authorization", "Bearer "+accessToken.getAccessToken());
		
		String jRequest = JSONUtils.toString(paymentRequest);
		logger.debug("payment request {}", jRequest);
		StringEntity entity = new StringEntity(jRequest,"utf-8");
		request.setEntity(entity);
		
		String json = napasResponse(request);
		if(StringUtils.hasLength(json)) {
			return ConvertUtil.toObject(json, PaymentResponse.class);
		} 
		
		return null;	
	}
	
	/**
	 * Posts a form of client_id (merchant id), client_secret (merchant key), grant_type, username
	 * and password to url_token. It returns the parsed token only when isSuccess is true and null
	 * otherwise, so a rejected login is handled like an empty reply.
	 */
	public AccessToken requestToken() throws Exception {
		final HttpPost request = new HttpPost(PaymentUtil.getAttribute(this.method, ATTRIBUTE_URL_TOKEN));
		request.setHeader("Content-Type", "application/x-www-form-urlencoded");

		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(ATTRIBUTE_CLIENT_ID, this.method.getMerchantId()));
		params.add(new BasicNameValuePair(ATTRIBUTE_CLIENT_SECRET, this.method.getMerchantKey()));
		params.add(new BasicNameValuePair(ATTRIBUTE_GRANT_TYPE, PaymentUtil.getAttribute(this.method,ATTRIBUTE_GRANT_TYPE)));
		params.add(new BasicNameValuePair(ATTRIBUTE_USERNAME, PaymentUtil.getAttribute(this.method, ATTRIBUTE_USERNAME)));
		params.add(new BasicNameValuePair(ATTRIBUTE_PASSWORD, PaymentUtil.getAttribute(this.method,ATTRIBUTE_PASSWORD)));	
		
		request.setEntity(new UrlEncodedFormEntity(params));
		final String json = napasResponse(request);
		
		if(StringUtils.hasLength(json)) {
			final AccessToken accessToken = ConvertUtil.toObject(json, AccessToken.class);
			logger.debug("ConvertUtil AccessToken {}",accessToken);
			if(accessToken !=null) {
				logger.debug("accessToken success is {}",accessToken.isSuccess());
				if(accessToken.isSuccess()) return accessToken;
			}
		} 
		
		return null;
	}
	
	/**
	 * Sends the request with a new client that is closed after the body is read. A failure while
	 * reading the body is logged and gives empty text, which callers treat as no reply, while an
	 * exception from execute goes to the caller. The status code is only logged, so an error
	 * status that has a body is still parsed.
	 */
	public String napasResponse(HttpPost request) throws Exception {
		CloseableHttpClient client = HttpClientBuilder.create().build();
		HttpResponse response = client.execute(request);
		int statusCode = response.getStatusLine().getStatusCode();
		logger.debug("Response Code : {}", statusCode);
		try {
			return HttpClientUtils.read2String(response.getEntity());
		} catch (Throwable e) {
			logger.error("napasResponse error !...",e);
			return "";
		} finally {
			client.close();
		}
	}
	
}
