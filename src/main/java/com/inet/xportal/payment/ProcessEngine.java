/*
 * Abstract base for payment engines: it holds one configured payment method and currency, reads
 * method attributes and request JSON, and runs a fixed payment flow in excution. That flow checks
 * required request keys, rejects a reference id already stored, and verifies a SHA-256 secure code
 * built from request fields and the merchant's secret. It then calls initiateVerification, which
 * subclasses override. Only results whose code is in okCodes are saved as a payment transaction
 * and passed to postVerification. The defaults of initiateVerification, refund and the ECheck
 * excution do no payment work.
 */
package com.inet.xportal.payment;

import com.google.common.base.Strings;
import com.inet.xportal.module.web.api.MngmFactoryManager;
import com.inet.xportal.module.web.bo.FirmInformationBO;
import com.inet.xportal.module.web.bo.PaymentTransactionBO;
import com.inet.xportal.module.web.data.PaymentStatus;
import com.inet.xportal.module.web.model.FirmInformation;
import com.inet.xportal.module.web.model.PaymentMethod;
import com.inet.xportal.module.web.model.PaymentTransaction;
import com.inet.xportal.payment.data.CreditCard;
import com.inet.xportal.payment.data.Customer;
import com.inet.xportal.payment.data.ECheck;
import com.inet.xportal.payment.data.Result;
import com.inet.xportal.payment.utils.PaymentUtil;
import com.inet.xportal.web.context.WebContext;
import com.inet.xportal.web.util.XParamUtils;
import com.inet.xportal.xdb.query.impl.QueryImpl;
import com.inet.xportal.xdb.util.JSONUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sf.json.JSONObject;

import org.apache.shiro.util.CollectionUtils;
import org.apache.shiro.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Interface for service submit a credit request and ach request
 */
public abstract class ProcessEngine<IC> {
	/**
	 * Keys that must all be present in the raw request before excution does anything else; split
	 * on the pipe character.
	 */
	public static final String requireAttributes = "method|merchantId|version|referenceId|currencyCode|amount|orderInfo|paidTime|userIpAddress";
	public static final String securePattern = "MerchantId|Version|ReturnUrl|Method|ReferenceId|CurrencyCode|Amount|OrderInfo|PaidTime|PaymentCode|UserIpAddress";

	/**
	 * Eleven capitalised names split from securePattern; they are the same keys verifySecureCode
	 * puts into the object it hashes.
	 */
	public static final List<String> secureKeys = Arrays.asList(securePattern.split("\\|"));

	protected final static Logger logger = LoggerFactory.getLogger(ProcessEngine.class);
	/**
	 * static key store
	 */
	public static final String ATTRIBUTE_AMOUNT = "amount", ATTRIBUTE_CURRENCY_CODE = "currencyCode";
	/**
	 * ATTRIBUTE_CALLBACK_URL is the prefix that statusCallback joins with a lowercased status to
	 * form an attribute key.
	 */
	public static final String URL_ENDPOINT = "Url_EndPoint", ATTRIBUTE_CALLBACK_URL = "callback_url";

	/**
	 * Returned by cardTypes unless a subclass overrides it; Arrays.asList gives a fixed-size list,
	 * so add or remove on it throws.
	 */
	public static final List<String> cardDefault = Arrays.asList("Visa", "MasterCard", "Amex", "JCB", "VCB", "TCB",
			"VIB", "ABB", "STB", "MSB", "NVB", "CTG", "DAB", "HDB", "VAB", "VPB", "ACB", "MB", "GPB", "EIB", "OJB",
			"NASB", "OCB", "TPB", "LPB", "SEAB", "BIDV", "VARB", "BVB", "SHB", "KLB", "SCB");

	/**
	 * May be null; attributeValue guards against that, but excution uses it without a check when
	 * saving a transaction.
	 */
	protected final PaymentMethod method;

	protected final String currencyCode;

	/**
	 * Constructor init
	 */
	public ProcessEngine(PaymentMethod _method, String _currencyCode) {
		this.method = _method;
		this.currencyCode = _currencyCode;
	}

	/**
	 * Property for {@link #method}
	 * 
	 * @return {@link PaymentMethod}
	 */
	public PaymentMethod getMethod() {
		return method;
	}

	/**
	 * Property for {@link #currencyCode}
	 * 
	 * @return {@link #currencyCode}
	 */
	public String getCurrencyCode() {
		return currencyCode;
	}

	/**
	 * supported card list, default {@link #cardDefault}
	 * 
	 * @return list card string
	 */
	public List<String> cardTypes() {
		return cardDefault;
	}

	/**
	 * attribute of engine config
	 * 
	 * @return {@link PaymentMethod#getAttributes()}
	 */
	public List<String> attributes() {
		// The default is empty, so attributeValue returns "" for every key and the register
		// service stores no attributes, unless a subclass lists its keys here.
		return new ArrayList<String>();
	}

	public final String attributeValue(String _key) {
		// Returns "" when method is null, when the key is not declared by attributes(), or when
		// the method has no stored attributes. Otherwise it returns the stored value, or "" if the
		// key is absent. Example: attributes() holds "callback_url_approved" and the map stores
		// it, so that value is returned.
		return (method == null || attributes().contains(_key) == false || CollectionUtils.isEmpty(method.getAttributes())) ? ""
				: (method.getAttributes().containsKey(_key) ? method.getAttributes().get(_key) : "");
	}

	/**
	 * Any failure converting "payeer" is swallowed, so callers always get a Customer, which is
	 * empty when conversion fails or the key is missing.
	 */
	protected final Customer customerBuilder(JSONObject jsonObject) {
		if (jsonObject.has("payeer")) {
			JSONObject o = jsonObject.getJSONObject("payeer");
			try {
				return (Customer) JSONUtil.transfer(o, Customer.class);
			} catch (Throwable e) {
			}
		}
		return new Customer();
	}

	/**
	 * Returns null when there is no "payeer" object or it lacks "cardNumber". The input JSON is
	 * changed in place: its card number is masked.
	 */
	protected final CreditCard creditBuilder(JSONObject jsonObject) {
		if (!jsonObject.has("payeer")) {
			return null;
		}
		JSONObject o = jsonObject.getJSONObject("payeer");
		if (o == null || !o.has("cardNumber")) {
			return null;
		}
		CreditCard cc = new CreditCard();
		String cardNumber = o.getString("cardNumber");
		if (StringUtils.hasLength(cardNumber)) {
			cc.setCreditCardNumber(cardNumber);
			// mask the tail of the card number in the raw data
			int numcharReplace = Math.min(5, cardNumber.length());
			o.put("cardNumber",
					cardNumber.substring(0, cardNumber.length() - numcharReplace) + "*****");
		}

		if (o.has("cardType")) {
			cc.setCardType(o.getString("cardType"));
		}
		if (o.has("expirationDate")) {
			cc.setExpirationDate(o.getString("expirationDate"));
		}
		if (o.has("track1")) {
			cc.setTrack1(o.getString("track1"));
		}
		if (o.has("track2")) {
			cc.setTrack2(o.getString("track2"));
		}
		if (o.has("firstName")) {
			cc.setFirstName(o.getString("firstName"));
		}
		if (o.has("lastName")) {
			cc.setLastName(o.getString("lastName"));
		}
		return cc;
	}

	/**
	 * excution saves a transaction only when initiateVerification returns one of these response
	 * codes.
	 */
	public static final List<String> okCodes = Arrays.asList(PaymentStatus.APPROVED.name(), PaymentStatus.COMPLETED.name());

	protected final Object getValue(JSONObject obj, String key, Object _default) {
		return (obj == null || obj.has(key) == false) ? _default : obj.get(key);
	}

	protected String paymentTxId(JSONObject rawDatas) {
		return XParamUtils.getString(getValue(rawDatas, "transaction", ""));
	}

	protected String remoteAddress(JSONObject rawDatas) {
		return XParamUtils.getString(getValue(rawDatas, "userIpAddress", ""));
	}

	protected String getCurrency(JSONObject rawDatas) {
		// Falls back to "VND" when the request has no currencyCode.
		return XParamUtils.getString(getValue(rawDatas, "currencyCode", "VND"));
	}

	protected float paymentAmount(JSONObject rawDatas) {
		// A missing amount passes null, so XParamUtils falls back to 0f.
		return XParamUtils.getFloat(getValue(rawDatas, "amount", null), 0f);
	}

	/**
	 * 
	 * @param _selected selected agent id
	 * @param _rawDatas {@link JSONObject} object data, include paramaters to
	 *                  process payment
	 * @return verification result
	 */
	protected Result initiateVerification(String _selected, JSONObject _rawDatas) {
		// The default code NOTHING is not in okCodes, so excution saves nothing unless a subclass
		// overrides this.
		Result rs = new Result();

		rs.setAgentID(_selected);
		rs.setResponseCode(PaymentStatus.NOTHING.name());

		return rs;
	}

	/**
	 * Verify secure code
	 * 
	 * @param _selected
	 * @param _rawDatas
	 * @return
	 */
	public Result verifySecureCode(final String _selected, final JSONObject _rawDatas) {
		// Throws from the JSONObject getters if a required key is absent; excution checks those
		// keys first. A missing secureCode is read as null and fails the check below.
		Result rs = new Result();
		// A missing secureCode becomes null; it never equals the computed string, so verification
		// fails.
		String secureCode = _rawDatas.optString("secureCode", null);
		String version = _rawDatas.getString("version");
		String method = _rawDatas.getString("method");
		String returnUrl = _rawDatas.getOrDefault("returnUrl", "").toString();
		String organId = _rawDatas.getString("merchantId");
		String referenceId = _rawDatas.getString("referenceId");
		String currencyCode = _rawDatas.getString("currencyCode");
		String paidTime = _rawDatas.getString("paidTime");
		String userIpAddress = _rawDatas.getString("userIpAddress");
		String paymentCode = _rawDatas.getOrDefault("paymentCode", "").toString();
		// The amount is read as a long and turned to decimal text, so the hash covers that text.
		String amount = _rawDatas.getLong("amount") + "";
		String orderInfo = _rawDatas.getString("orderInfo");

		FirmInformation firmInformation = WebContext.INSTANCE.cache().getBean(FirmInformationBO.class)
				.loadByOrganId(organId);
		// Without a stored merchant, organ id or secret no hash can be built, so the request fails
		// here.
		if (null == firmInformation || Strings.isNullOrEmpty(firmInformation.getOrganId())
				|| Strings.isNullOrEmpty(firmInformation.getSecret())) {
			rs.setResponseCode(PaymentStatus.FAIL.name());
			rs.setResponseText("Merchant not config");
			return rs;
		}
		// The hashed object uses capitalised keys; returnUrl and paymentCode enter as "" when
		// absent.
		JSONObject rawDatas = new JSONObject();
		String secureCodeTmp = "";
		try {
			rawDatas.put("MerchantId", organId);
			rawDatas.put("Version", version);
			rawDatas.put("ReturnUrl", returnUrl);
			rawDatas.put("Method", method);
			rawDatas.put("ReferenceId", referenceId);
			rawDatas.put("CurrencyCode", currencyCode);
			rawDatas.put("Amount", amount);
			rawDatas.put("OrderInfo", orderInfo);
			rawDatas.put("PaidTime", paidTime);
			rawDatas.put("UserIpAddress", userIpAddress);
			rawDatas.put("PaymentCode", paymentCode);
			secureCodeTmp = PaymentUtil.hashSHA256(rawDatas, firmInformation.getSecret());
		} catch (Exception e) {
			// The error is only logged; the comparison below then decides the result.
			logger.error("Error while create secure code ", e);
		}
		// check
		if (!secureCodeTmp.equals(secureCode)) {
			// Any mismatch, including a missing code, yields FAIL and stops excution.
			rs.setResponseCode(PaymentStatus.FAIL.name());
			rs.setResponseText("Secure code invalid ");
			logger.warn("Secure code not match !!!");
			return rs;
		}
		// excution treats any code other than FAIL as passing, so REVIEWED lets the flow continue.
		rs.setResponseCode(PaymentStatus.REVIEWED.name());
		return rs;
	}

	private boolean checkReferenceIdExist(final String referenceId) {
		// Counts stored transactions whose detail.referenceId matches; a count above zero marks
		// the reference as already used.
		QueryImpl queryFilter = new QueryImpl();
		queryFilter.field("detail.referenceId").equal(referenceId);
		return WebContext.INSTANCE.cache().getBean(PaymentTransactionBO.class).count(queryFilter) > 0;
	}

	/**
	 * Handle payment process of route payment, check and select payment agent from
	 * action, next execute payment and read the {@link Result} object to persist
	 * payment {@link PaymentTransaction} data.
	 * 
	 * @param selected selected agent
	 * @param rawDatas payment parameter input
	 * @return process result
	 */
	public final Result excution(final String selected, final JSONObject rawDatas) {
		// Each early exit returns a FAIL result whose agent id is the request merchantId, or
		// selected when that key is absent.
		Result rs = new Result();
		// Check required input
		boolean match = Arrays.stream(requireAttributes.split("\\|")).anyMatch(item -> !rawDatas.has(item));
		// anyMatch is true as soon as one required key is missing.
		if (match) {
			logger.warn("Pre-check fail");
			rs.setResponseCode(PaymentStatus.FAIL.name());
			rs.setResponseText("Invalid data");
			rs.setAgentID(rawDatas.getOrDefault("merchantId", selected).toString());
			return rs;
		}
		// Duplicate references are rejected before the secure code is checked, so a replayed
		// request never reaches the engine.
		if (checkReferenceIdExist(rawDatas.getString("referenceId"))) {
			rs.setResponseCode(PaymentStatus.FAIL.name());
			rs.setResponseText("ReferenceId exists");
			rs.setAgentID(rawDatas.getOrDefault("merchantId", selected).toString());
			return rs;
		}
		logger.debug("Process Engine start >> agentID: {}, params: {}", selected, rawDatas);
		// verify secure code
		Result vrs = verifySecureCode(selected, rawDatas);
		// The verification result is returned unchanged; it carries no agent id.
		if (PaymentStatus.FAIL.name().equals(vrs.getResponseCode())) {
			return vrs;
		}
		PaymentTransaction paymentTransaction;
		final Result _rs = initiateVerification(selected, rawDatas);
		logger.debug("Result of initiateVerification: {}", _rs.toString());
		// Response code and text are copied into rawDatas before saving, so they are stored with
		// the transaction.
		if (okCodes.contains(_rs.getResponseCode())) {
			if (StringUtils.hasLength(_rs.getResponseCode())) {
				rawDatas.put("responseID", _rs.getResponseCode());
			}
			if (StringUtils.hasLength(_rs.getResponseText())) {
				rawDatas.put("responseText", _rs.getResponseText());
			}
			// Saves under the configured method's firm code; this requires method to be non-null.
			paymentTransaction = MngmFactoryManager.INSTANCE.service().payment(null, method.getFirmCode(), rawDatas);
			postVerification(selected, _rs, paymentTransaction);
		}
		return _rs;
	}

	protected void postVerification(String selected, Result _rs, PaymentTransaction paymentTransaction) {
		// By default the caller's result code becomes the saved transaction id.
		_rs.setCode(paymentTransaction.getTransactionId());
	}

	/**
	 * payment refund
	 * 
	 * @return refund result
	 */
	public Result refund(String selected, String paymentTxId, String currencyCode, BigDecimal amount) {
		// The default returns null; engines that support refunds override this.
		return null;
	}

	/**
	 * Callback url
	 * 
	 * @param status payment status
	 * @return
	 */
	public String statusCallback(String status) {
		// Example: status "APPROVED" looks up "callback_url_approved". The result is "" unless
		// attributes() declares that key and it is stored. status must not be null.
		return attributeValue(ATTRIBUTE_CALLBACK_URL.concat("_").concat(status.toLowerCase()));
	}

	/**
	 * The default returns null; subclasses that take ECheck payments override this.
	 */
	public Result excution(String agentID, ECheck ecc, Customer cstm, String payload, BigDecimal amount) {
		return null;
	}

}
