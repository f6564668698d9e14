/*
 * Handles a MoMo point-of-sale payment notice posted as JSON to cloud/momoposverify, bound as the
 * bean cloudmomoposverify. Each of the four overridden hooks parses the notice through
 * getVerifyData, which keeps the raw text in a request attribute so later calls on the same
 * request reuse it. The notice's partnerRefId selects the stored transaction, its HMAC-SHA256
 * signature and amount are checked to give code "0" or "1", that code picks the signed reply, and
 * together with the notice status it decides whether the transaction is saved as COMPLETED or
 * FAIL.
 */
package com.api.mono.payment.dataservice;

import com.api.mono.constant.Constants;
import com.api.mono.model.PosNotifyResult;
import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.inet.base.util.DateUtils;
import com.inet.xportal.module.web.data.PaymentStatus;
import com.inet.xportal.module.web.model.PaymentTransaction;
import com.inet.xportal.payment.ProcessEngine;
import com.inet.xportal.payment.utils.PaymentUtil;
import com.inet.xportal.web.action.AbstractBaseAction;
import com.inet.xportal.web.annotation.XPortalDataService;
import com.inet.xportal.web.annotation.XPortalPageRequest;
import com.inet.xportal.web.exception.WebOSBOException;

import java.util.Map;

import javax.inject.Named;

import net.sf.json.JSONObject;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.apache.shiro.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named("cloudmomoposverify")
@XPortalDataService(description="Payment Platform service")
@XPortalPageRequest(uri="cloud/momoposverify", transaction=true, result="json-xstream")
public class PosVerifyDataService extends MoMoAbstractService{

	private static final Logger log = LoggerFactory.getLogger(PosVerifyDataService.class);
	
	
	/**
	 * Looks up the stored transaction by the notice's partnerRefId; a body that cannot be parsed
	 * gives null rather than an exception.
	 */
	@Override
	protected PaymentTransaction transactionLoad(AbstractBaseAction base, Map<String, Object> parameters)
			throws WebOSBOException {
		log.debug("Load payment transaction verify !!");

		PosNotifyResult posNotifyResult = this.getVerifyData(base, parameters);
		
		if(null != posNotifyResult) {
			return transactionBO.loadTransaction(posNotifyResult.getPartnerRefId());
		}else {
			log.error("Can't get data pos pay confirm from MoMo");
			return null;
		}
	}
	

	/**
	 * Returns "1" at the first failed check. It returns "0" only when the notice parses, its
	 * signature equals the one rebuilt with our secret key, and its amount equals the transaction
	 * amount.
	 */
	@Override
	protected String paymentVerify(ProcessEngine<?> processEngine, PaymentTransaction transaction, AbstractBaseAction base, Map<String, Object> parameters) throws WebOSBOException {
		
		final PosNotifyResult posNotifyResult = this.getVerifyData(base, parameters);
		
		if(null == posNotifyResult) {
			log.error("Payment verify data is null");
			return "1";
		}
		if(!getSignatureVerify(processEngine, posNotifyResult).equals(posNotifyResult.getSignature())) {
			log.error("Signature not valid: {}", posNotifyResult.getSignature());
			return "1";
		}
		// The transaction amount is cast to long, which drops any fraction, before it is compared;
		// e.g. a stored 50000.0 matches a notice amount of 50000.
		if((long) transaction.getAmount() != posNotifyResult.getAmount()) {
			log.error("Amount not valid: mono = {} vs transaction: = {}", transaction.getAmount(), posNotifyResult.getAmount().floatValue());
			return "1";
		}
		
		return "0";
	}
	
	/**
	 * Rebuilds the text MoMo signed: fields as key=value joined by '&' in fixed alphabetical key
	 * order, ending with the constant transType=momo_wallet. Any change in order or format changes
	 * the digest, and it would no longer match. A null field is written by %s as the text null.
	 */
	private String getSignatureVerify(ProcessEngine<?> processEngine, PosNotifyResult posNotifyResult) {
		// partnerTransId is written as empty when it is missing, empty or the literal text null.
		final String rawdata = String.format("accessKey=%s&amount=%s&message=%s&momoTransId=%s&partnerCode=%s&partnerRefId=%s&partnerTransId=%s&responseTime=%s&status=%s&storeId=%s&transType=momo_wallet",
					posNotifyResult.getAccessKey(),
					posNotifyResult.getAmount(),
					posNotifyResult.getMessage(),
					posNotifyResult.getMomoTransId(),
					posNotifyResult.getPartnerCode(),
					posNotifyResult.getPartnerRefId(),
					StringUtils.hasLength(posNotifyResult.getPartnerTransId()) && !"null".equals(posNotifyResult.getPartnerTransId()) ? posNotifyResult.getPartnerTransId() : "",
					posNotifyResult.getResponseTime(),
					posNotifyResult.getStatus(),
					posNotifyResult.getStoreId());
		log.info("Create raw data verify signature : {}", rawdata);
		return signature(processEngine, rawdata);
	}
	
	/** HMAC-SHA256 of the data with the partner's secret key. */
	private String signature(ProcessEngine<?> processEngine, String data) {
		// The key is the method's SERVICE_SECRET_KEY attribute. hmacHex gives lowercase hex, so an
		// incoming signature matches with equals only if it is lowercase hex as well.
		return new HmacUtils(HmacAlgorithms.HMAC_SHA_256, PaymentUtil.getAttribute(processEngine.getMethod(), Constants.SERVICE_SECRET_KEY)).hmacHex(data);
	}
	
	/**
	 * The reply carries the verify code as status, the map text for that code as message, and the
	 * transaction amount. Only when the notice parses are its ids added and a signature attached,
	 * computed over amount, message, momoTransId, partnerRefId and status in that order; otherwise
	 * the reply has no signature.
	 */
	@Override
	protected Object paymentBuilder(ProcessEngine<?> processEngine, String responseCode, PaymentTransaction transaction, AbstractBaseAction base, Map<String, Object> parameters) throws WebOSBOException {

		final PosNotifyResult posNotifyResult = this.getVerifyData(base, parameters);
		final JSONObject jResponse = new JSONObject();
		jResponse.put("status", responseCode);
		jResponse.put("message", message.get(responseCode));
		jResponse.put("amount", transaction.getAmount());
		
		if(null != posNotifyResult) {
			jResponse.put("partnerRefId", posNotifyResult.getPartnerRefId());
			jResponse.put("momoTransId", posNotifyResult.getMomoTransId());
			jResponse.put("signature", signature(processEngine, String.format("amount=%s&message=%s&momoTransId=%s&partnerRefId=%s&status=%s", 
					jResponse.get("amount"),
					jResponse.getString("message"),
					jResponse.get("momoTransId"),
					jResponse.get("partnerRefId"),
					responseCode)));
			log.info("Response data : {}", jResponse);
		}
		return jResponse;
	}
	/**
	 * Copies the notice's details into the transaction's payeer attributes and saves it. A notice
	 * is applied only when its signature matches, whatever responseCode is.
	 */
	@Override
	protected void paymentUpdate(ProcessEngine<?> processEngine, String responseCode, PaymentTransaction transaction, AbstractBaseAction base, Map<String, Object> parameters) throws WebOSBOException {
		final PosNotifyResult posNotifyResult = this.getVerifyData(base, parameters);
		// A notice that is not signed with our key changes nothing.
		if(!getSignatureVerify(processEngine, posNotifyResult).equals(posNotifyResult.getSignature())) {
			log.warn("Transaction {} is not updated by a notice with an invalid signature", transaction.getTransactionId());
			return;
		}
		
		transaction.getPayeer().put("responseCode", posNotifyResult.getStatus());
		PaymentUtil.setAttribute(transaction.getPayeer(), "responseCode", posNotifyResult.getStatus().toString());
		PaymentUtil.setAttribute(transaction.getPayeer(), "responseText", message.getString(posNotifyResult.getStatus().toString()));
		PaymentUtil.setAttribute(transaction.getPayeer(), "bankCode", "MoMoPosPay");
		PaymentUtil.setAttribute(transaction.getPayeer(), "cardNumber", "MoMo");
		PaymentUtil.setAttribute(transaction.getPayeer(), "orderInfo", posNotifyResult.getMessage());
		// responseTime is stored as yyyyMMddHHmmss text.
		PaymentUtil.setAttribute(transaction.getPayeer(), "payDate", DateUtils.format(posNotifyResult.getResponseTime().longValue(), "yyyyMMddHHmmss"));
		PaymentUtil.setAttribute(transaction.getPayeer(), "transactionNo", posNotifyResult.getMomoTransId());
		PaymentUtil.setAttribute(transaction.getPayeer(), "secureHashType", "SHA256");
		PaymentUtil.setAttribute(transaction.getPayeer(), "secureHash", posNotifyResult.getSignature());
		
		// status & response message
		transaction.setCodeID(posNotifyResult.getStatus().toString());
		// The text for MoMo's status is looked up in the same message map that holds the texts for
		// the verify codes.
		transaction.setResponseID(message.getString(posNotifyResult.getStatus().toString()));
		
		// COMPLETED needs both our checks to pass (code "0") and MoMo's own status 0; a correctly
		// signed notice that reports a non-zero status is saved as FAIL.
		if(responseCode.equals("0") && 0 == posNotifyResult.getStatus().intValue()) {
			transaction.setResponseText(PaymentStatus.COMPLETED.name());
		}else {
			transaction.setResponseText(PaymentStatus.FAIL.name());
		}
		
		log.info("Update transaction with status: {}", transaction.getResponseText());
		
		transactionBO.update(transaction.getUuid(), transaction);
	}
	
	/**
	 * Uses the text cached in request attribute _json_verify when it is present and non-empty, and
	 * otherwise reads the request body. It then caches what it got and parses it with Gson, where
	 * an empty body parses to null. Any exception while reading or parsing is logged and gives
	 * null.
	 */
	private PosNotifyResult getVerifyData(AbstractBaseAction base, Map<String, Object> parameters) {
		String json = "";
		if(null != base.getHttpServletRequest().getAttribute("_json_verify")) {
			json = (String) base.getHttpServletRequest().getAttribute("_json_verify");
		}
		try {
			if(Strings.isNullOrEmpty(json)) {
				json = base.getRequestBody();
			}
			log.info("Confirm result : {}", json);
			base.getHttpServletRequest().setAttribute("_json_verify", json);
			return new Gson().fromJson(json, PosNotifyResult.class);
	    } catch (Exception e) {
	        log.error("Error while get information", e);
	    }
		return null;
	}
}
