/*
 * Shared base for the gateway endpoints. transactionLoad reads the gateway's JSON envelope from
 * the request body or, failing that, from the napasResult parameter, and Base64-decodes its data
 * field. It then pulls out the order ID, result and message, loads the matching transaction, and
 * marks it "00" only when the SHA-256 checksum matches. A scratch JSONObject is passed through the
 * parsers and carries napasChecksum, napasEncoded and napasDecoded back to transactionLoad.
 * paymentUpdate saves the transaction only when the subclass hook isTransactionUpdate agrees.
 */
package com.api.napas.payment.dataservice;

import com.api.inet.payment.dataservice.PaymentAbstractDataservice;
import com.inet.xportal.module.web.bo.PaymentMethodBO;
import com.inet.xportal.module.web.bo.PaymentTransactionBO;
import com.inet.xportal.module.web.model.PaymentMethod;
import com.inet.xportal.module.web.model.PaymentTransaction;
import com.inet.xportal.payment.ProcessEngine;
import com.inet.xportal.web.action.AbstractBaseAction;
import com.inet.xportal.web.cache.RedirectPageManager;
import com.inet.xportal.web.context.WebContext;
import com.inet.xportal.web.exception.WebOSBOException;
import com.inet.xportal.web.util.XParamUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Base64;
import java.util.Map;

import javax.inject.Inject;

import net.sf.json.JSONObject;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.shiro.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class NapasPayAbstractionService extends PaymentAbstractDataservice {
	protected static final Logger logger = LoggerFactory.getLogger(NapasPayAbstractionService.class);
	@Inject
	private PaymentTransactionBO transactionBO;
	/**
	 * Default code ID, set on every loaded transaction and returned by paymentVerify; only a
	 * checksum match replaces it with "00".
	 */
	private static final String CODE_ID = "99";

	/**
	 * Subclass hook that decides whether paymentUpdate saves the transaction.
	 */
	protected abstract boolean isTransactionUpdate(String verifyStatus, PaymentTransaction transaction);
	/**
	 * Subclass hook whose result paymentUpdate only logs.
	 */
	protected abstract String transactionVerify(String verifyStatus, PaymentTransaction transaction, AbstractBaseAction action, Map<String, Object> parameterMap);

	/**
	 * Looks the method up by the transaction's firm code and payment method, using the
	 * PaymentMethodBO bean from the web context cache. A null transaction yields null, and callers
	 * treat null as no configured method.
	 */
	public PaymentMethod paymentMethod(PaymentTransaction transaction) {
		PaymentMethod paymentMethod = null;
		if(transaction != null) {
			PaymentMethodBO paymentMethodBO = WebContext.INSTANCE.cache().getBean(PaymentMethodBO.class);
			paymentMethod = paymentMethodBO.loadByMethod(transaction.getFirmCode(), transaction.getPaymentMethod());
		}
		return paymentMethod;
	}

	/**
	 * Redirects to the page registered under NAPAS_SUBMIT_FAIL, with ".cpx" appended and the fixed
	 * message as the error value. Example: a path of "/pay/fail" gives
	 * "/pay/fail.cpx?error=Transaction failed. Please try again.".
	 */
	public final void napasFailCallback(AbstractBaseAction action, Map<String, Object> parameterMap) {
		String result = "Transaction failed. Please try again.";
		String redirectTo = RedirectPageManager.INSTANCE.redirectToPath("NAPAS_SUBMIT_FAIL");
		redirectTo += ".cpx";
		String callbackUrl = redirectTo + "?error=" + result;
		logger.debug("callbackUrl {}", callbackUrl);
		action.setRedirectToSavedRequest(true);
		action.setRedirectPage(callbackUrl);
	}

	/**
	 * Expects an envelope with a checksum and a data field, where data is Base64 of another JSON
	 * object. The checksum and the still-encoded data are recorded in result for the later check,
	 * and the decoded object is returned. Empty input or a missing data field gives null, though
	 * the checksum may already be recorded. Decode and JSON errors propagate to the callers, which
	 * catch them.
	 */
	public final JSONObject napasParser(String data, JSONObject result) throws Exception {
		if(StringUtils.hasLength(data)) {
			JSONObject json = JSONObject.fromObject(data);
			if(json != null) {
				if(json.has("checksum")) {
					result.put("napasChecksum", json.getString("checksum"));
				}
				if(json.has("data")) {
					String encodedString = json.getString("data");
					logger.debug("encodedString {}", encodedString);
					result.put("napasEncoded", encodedString);
					byte[] decodedBytes = Base64.getDecoder().decode(encodedString);
					JSONObject decodeData = JSONObject.fromObject(new String(decodedBytes));
					result.put("napasDecoded", decodeData);
					logger.debug("decodeData {}", decodeData);
					return decodeData;
				}
			}
		}
		return null;
	}

	/**
	 * Reads the whole request body; any failure is logged and gives null, so transactionLoad falls
	 * back to the request parameter. The reader is closed in finally.
	 */
	public final JSONObject napasRequestParser(AbstractBaseAction action, JSONObject result){
		BufferedReader reader = null;
		String data = "";
		try {
			StringBuilder buffer = new StringBuilder();
			reader = action.getHttpServletRequest().getReader();
			String line;
			// Lines are joined without separators, so a Base64 value split across lines is
			// rejoined intact.
			while ((line = reader.readLine()) != null) {
				buffer.append(line);
			}
			data = buffer.toString();
			logger.debug("napasRequestBody data {}", data);
			return this.napasParser(data, result);
		}catch (Exception e) {
			logger.error("napasRequestParser {} error !", data, e);
		}
		finally {
			if(reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					logger.warn("reader close");
				}
			}
		}
		return null;
	}

	/**
	 * Applies the same parsing to the napasResult parameter; an absent parameter becomes "", which
	 * napasParser turns into null.
	 */
	public final JSONObject napasResultParser(Map<String, Object> parameterMap, JSONObject result){
		String data = XParamUtils.getString("napasResult", parameterMap, "");
		try {
			logger.debug("napasResult data {}", data);
			return this.napasParser(data, result);
		}catch (Exception e) {
			logger.error("napasResultParser {} error !", data, e);
		}
		return null;
	}

	/**
	 * Walks paymentResult.order.id. Any missing level or error gives "", which makes
	 * transactionLoad fall back to the transaction parameter.
	 */
	public final String napasOrderID(JSONObject json){
		String orderId = "";
		try {
			if(!json.has("paymentResult")) {
				return orderId;
			}
			JSONObject paymentResult = json.getJSONObject("paymentResult");
			if(!paymentResult.has("order")) {
				return orderId;
			}
			JSONObject order = paymentResult.getJSONObject("order");
			if(!order.has("id")) {
				return orderId;
			}
			orderId = order.getString("id");
		}catch (Exception e) {
			logger.error("napasOrderID {} error !", json, e);
		}
		return orderId;
	}

	/**
	 * Reads paymentResult.result, or "" when it is missing; transactionLoad maps "SUCCESS" to the
	 * response text COMPLETED.
	 */
	public final String napasResult(JSONObject json){
		String napasResult = "";
		try {
			if(!json.has("paymentResult")) {
				return napasResult;
			}
			JSONObject paymentResult = json.getJSONObject("paymentResult");
			if(!paymentResult.has("result")) {
				return napasResult;
			}
			napasResult = paymentResult.getString("result");
		}catch (Exception e) {
			logger.error("napasResult {} error !", json, e);
		}
		return napasResult;
	}

	/**
	 * error.cause is checked after response.gatewayCode and overwrites it. Example: gatewayCode
	 * "APPROVED" with cause "DECLINED" gives "DECLINED".
	 */
	public final String napasResponseMessage(JSONObject json, String result){
		String gatewayCode = "";
		try {
			if(!json.has("paymentResult")) {
				return gatewayCode;
			}
			JSONObject paymentResult = json.getJSONObject("paymentResult");
			if(paymentResult.has("response")) {
				JSONObject response = paymentResult.getJSONObject("response");
				if(response.has("gatewayCode")) {
					gatewayCode = response.getString("gatewayCode");
				}
			}
			if(paymentResult.has("error")) {
				JSONObject error = paymentResult.getJSONObject("error");
				if(error.has("cause")) {
					gatewayCode = error.getString("cause");
				}
			}
		}catch (Exception e) {
			logger.error("napasResponseMessage {} error !", json, e);
		}
		return gatewayCode;
	}

	@Override
	protected final PaymentTransaction transactionLoad(AbstractBaseAction action, Map<String, Object> parameterMap) throws WebOSBOException {
		JSONObject result = new JSONObject();
		// The body is tried first and the parameter only when the body yields nothing; both fill
		// the same result object.
		JSONObject jsonData = this.napasRequestParser(action, result);
		if(jsonData == null) {
			jsonData = this.napasResultParser(parameterMap, result);
		}
		String napasResult = "";
		if(jsonData == null) {
			// An empty object keeps the extractors returning "" instead of failing on null.
			jsonData = new JSONObject();
		}
		else {
			napasResult = this.napasResult(jsonData);
		}
		String napasMessage = this.napasResponseMessage(jsonData, napasResult);
		String transactionID = this.napasOrderID(jsonData);
		logger.debug("PaymentTransaction result {}", result);
		 // An order ID from the payload wins over the transaction request parameter.
		 if(!StringUtils.hasLength(transactionID)) {
			transactionID = XParamUtils.getString("transaction", parameterMap, "");
		 }
		 if(!StringUtils.hasLength(transactionID)) {
			 logger.error("TransactionID is missed !...");
			 return null;
		 }
		 PaymentTransaction transaction = this.transactionBO.loadTransaction(transactionID);
		 if(transaction == null) {
			 logger.error("Transaction {} is not found.", transactionID);
			 return null;
		 }
		 // Set before the checksum block, so a transaction without both envelope fields keeps "99"
		 // and is not saved by the subclasses.
		 transaction.setCodeID(CODE_ID);
		 boolean checksumStatus = false;
		 // Without both fields, the response ID, response text and detail entries are left
		 // untouched.
		 if(result.has("napasEncoded") && result.has("napasChecksum")) {
			 PaymentMethod paymentMethod = this.paymentMethod(transaction);
			 if(paymentMethod != null) {
				 String napasData = result.getString("napasEncoded");
				 String napasKey = paymentMethod.getMerchantKey();
				 String checksum = result.getString("napasChecksum");
				 // checksum is the upper-case SHA-256 hex of the encoded data followed by the merchant key
				 String signatureData = napasData + napasKey;
				 String signature = DigestUtils.sha256Hex(signatureData);
				 // The comparison is case-sensitive against upper-case hex, so a lower-case
				 // checksum does not match.
				 if(signature.toUpperCase().equals(checksum)) {
					 checksumStatus = true;
				 }
			 }
			 // A missing payment method also counts as a checksum failure.
			 if(!checksumStatus) {
				 logger.debug("Checksum fail !....");
				 napasResult = "INVALID_CHECKSUM";
			 }
			 // Only a result whose checksum matches is saved; any other keeps CODE_ID.
			 transaction.setCodeID(checksumStatus ? "00" : CODE_ID);
			 transaction.setResponseID(napasResult);
			 // A failed checksum has already replaced napasResult, so COMPLETED is only set after
			 // a match.
			 if("SUCCESS".equals(napasResult)) {
				 transaction.setResponseText("COMPLETED");
			 }
			 else {
				 transaction.setResponseText(napasMessage);
			 }
			 // The raw envelope is kept in the transaction detail.
			 transaction.getDetail().put("napasEncoded", result.getString("napasEncoded"));
			 transaction.getDetail().put("napasChecksum", result.getString("napasChecksum"));
		 }
		 return transaction;
	}

	@Override
	protected final String paymentVerify(ProcessEngine<?> processEngine, PaymentTransaction transaction, AbstractBaseAction action, Map<String, Object> parameterMap) throws WebOSBOException {
		// Returns the default code without inspecting anything; the real check is made in
		// transactionLoad.
		return CODE_ID;
	}

	@Override
	protected final void paymentUpdate(ProcessEngine<?> processEngine, String verifyStatus, PaymentTransaction transaction, AbstractBaseAction action, Map<String, Object> parameterMap) throws WebOSBOException {
		String verifyTransaction = this.transactionVerify(verifyStatus, transaction, action, parameterMap);
		logger.debug("verifyTransaction :{}", verifyTransaction);
		// The save is keyed by UUID and runs only when the subclass hook approves.
		if(this.isTransactionUpdate(verifyStatus, transaction)) {
			logger.debug("Transaction {} will update .....", transaction.getUuid());
			this.transactionBO.update(transaction.getUuid(), transaction);
		}
	}
}
