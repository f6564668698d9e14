/*
 * Charges and refunds credit cards through the PayPal REST SDK as the payment engine registered
 * under the name "PAYPAL". The constructor turns the payment method's non-empty attributes into an
 * SDK configuration map and, when a merchant id is set, fetches an OAuth access token once; both
 * are kept for the object's life. initiateVerification builds a single-transaction "sale" payment
 * funded by the client's card and reports PayPal's state, while refund refunds an amount against
 * an existing capture. Both return FAIL with "Token is empty!" when no token was obtained.
 */
package com.api.paypal.payment;

import com.inet.xportal.module.web.data.PaymentStatus;
import com.inet.xportal.module.web.model.PaymentMethod;
import com.inet.xportal.payment.ProcessEngine;
import com.inet.xportal.payment.annotation.PaymentService;
import com.inet.xportal.payment.data.CreditCard;
import com.inet.xportal.payment.data.Customer;
import com.inet.xportal.payment.data.ECheck;
import com.inet.xportal.payment.data.Result;
import com.inet.xportal.payment.utils.PaymentUtil;
import com.inet.xportal.web.util.XParamUtils;
import com.paypal.api.payments.Address;
import com.paypal.api.payments.Amount;
import com.paypal.api.payments.Capture;
import com.paypal.api.payments.FundingInstrument;
import com.paypal.api.payments.Payer;
import com.paypal.api.payments.Payment;
import com.paypal.api.payments.Refund;
import com.paypal.api.payments.RelatedResources;
import com.paypal.api.payments.Transaction;
import com.paypal.core.rest.APIContext;
import com.paypal.core.rest.OAuthTokenCredential;
import com.paypal.core.rest.PayPalRESTException;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

import org.apache.shiro.util.CollectionUtils;
import org.apache.shiro.util.StringUtils;

@PaymentService(name = "PAYPAL")
public class PaypalProcess extends ProcessEngine<PaypalProcess> {

	/**
	 * SDK configuration built once in the constructor, keyed with dots instead of underscores; it
	 * goes to the token request and to each payment's APIContext.
	 */
	private final Map<String, String> attributes = new HashMap<>();
	/**
	 * Access token, or an empty string when the payment method has no merchant id; both payment
	 * operations test its length before calling PayPal.
	 */
	private final String oauthToken;

	public PaypalProcess(PaymentMethod paymentMethod, String currencyCode) {
		super(paymentMethod, currencyCode);
		// Attributes with null or empty values are dropped, so only configured settings reach the
		// SDK.
		if (!CollectionUtils.isEmpty(paymentMethod.getAttributes())) {
			for (String key : paymentMethod.getAttributes().keySet()) {
				final String value = paymentMethod.getAttributes().get(key);
				if (StringUtils.hasLength(value)) {
					// configuration keys use "." where the stored attribute names use "_"
					final String attributeKey = key.replace("_", ".");
					logger.debug("Attribute {} with value {}", attributeKey, value);
					// For example the listed attribute http_ReadTimeOut is stored here as
					// http.ReadTimeOut.
					attributes.put(attributeKey, value);
				}
			}
		}
		if (StringUtils.hasLength(paymentMethod.getMerchantId())) {
			// The token is fetched eagerly with the merchant id and key as credentials; any
			// failure, checked or not, is rethrown wrapped in a RuntimeException, so with a
			// merchant id set the engine cannot be built without a token.
			try {
				oauthToken = new OAuthTokenCredential(paymentMethod.getMerchantId(), paymentMethod.getMerchantKey(), attributes).getAccessToken();
			} catch (final Throwable error) {
				logger.debug("Access token error {}", error);
				throw new RuntimeException(error);
			}
		} else {
			oauthToken = "";
		}
	}

	@Override
	public List<String> cardTypes() {
		// Display names; initiateVerification lowercases whatever type the card carries before
		// sending it.
		return CollectionUtils.asList("Visa", "MasterCard", "American Express", "Discover");
	}

	@Override
	public List<String> attributes() {
		// Attribute names as stored on the payment method; the constructor turns each underscore
		// into a dot before handing them to the SDK.
		return CollectionUtils.asList("service_EndPoint", "http_ConnectionTimeOut", "http_Retry", "http_ReadTimeOut", "http_MaxConnection");
	}

	/**
	 * Runs an immediate card sale: builds a PayPal Payment from clientData, creates it, and
	 * returns the payment id as code with PayPal's state as response code. Only
	 * PayPalRESTException becomes a FAIL result; other exceptions thrown while building leave this
	 * method.
	 */
	@Override
	protected Result initiateVerification(String agentId, JSONObject clientData) {
		final Result result = new Result();
		result.setAgentID(agentId);

		// A null card, like an empty token, skips PayPal entirely and yields FAIL.
		final CreditCard creditCardInfo = creditBuilder(clientData);
		if (StringUtils.hasLength(oauthToken) && creditCardInfo != null) {
			try {
				// Placeholder status; on success it is replaced by the created payment's state and
				// on a PayPal error by FAIL.
				result.setResponseCode(PaymentStatus.APPROVED.name());
				logger.debug("Token is ready");

				// Billing address
				Address address = null;
				final Customer customer = customerBuilder(clientData);
				// Without customer data no billing address is attached to the card.
				if (customer != null) {
					address = new Address();
					address.setCity(customer.getCity());
					address.setCountryCode(customer.getCountry());
					address.setLine1(customer.getAddress());
					if (StringUtils.hasLength(customer.getZipPostalCode())) {
						address.setPostalCode(customer.getZipPostalCode());
					} else {
						// default postal code when the customer has none
						address.setPostalCode("70000");
					}
					address.setState(customer.getState());
				}
				logger.debug("Billing address is completed {}", address);

				// Credit card
				final com.paypal.api.payments.CreditCard creditCard = new com.paypal.api.payments.CreditCard();
				if (address != null) {
					creditCard.setBillingAddress(address);
				}
				creditCard.setCvv2(creditCardInfo.getTrack2());
				logger.debug("Credit card is building...");
				// The first part of the parsed expiry becomes the month and the last part the
				// year; with fewer than two parts, or no expiry text, neither is set.
				if (StringUtils.hasLength(creditCardInfo.getExpirationDate())) {
					final String[] expired = PaymentUtil.cardExpiredPattern(creditCardInfo.getExpirationDate());
					if (expired != null && expired.length >= 2) {
						creditCard.setExpireMonth(XParamUtils.getInteger(expired[0]));
						creditCard.setExpireYear(XParamUtils.getInteger(expired[expired.length - 1]));
					}
				}
				creditCard.setFirstName(creditCardInfo.getFirstName());
				creditCard.setLastName(creditCardInfo.getLastName());
				creditCard.setNumber(creditCardInfo.getCreditCardNumber());
				// A missing card type is left out, and PayPal refuses the card.
				if (StringUtils.hasLength(creditCardInfo.getCardType())) {
					// For example "MasterCard" is sent as "mastercard" and "American Express" as
					// "american express".
					creditCard.setType(creditCardInfo.getCardType().toLowerCase());
				}
				logger.debug("Creadit card is completed");

				// Amount
				final BigDecimal amount = new BigDecimal(XParamUtils.getString(getValue(clientData, ATTRIBUTE_AMOUNT, 0)));
				final String currency = getCurrency(clientData);
				final Amount amountLists = new Amount();
				logger.debug("Currentcy code {}", currency);
				amountLists.setCurrency(currency);
				// Rounded half up to cents; e.g. 12.5 is sent as "12.50".
				amountLists.setTotal(String.format("%.2f", amount));

				// Transactions
				final Transaction transaction = new Transaction();
				transaction.setAmount(amountLists);
				final List<Transaction> transactions = new ArrayList<>();
				transactions.add(transaction);

				// Funding instrument
				final FundingInstrument fundingInstrument = new FundingInstrument();
				fundingInstrument.setCreditCard(creditCard);
				final List<FundingInstrument> fundingInstrumentLists = new ArrayList<>();
				fundingInstrumentLists.add(fundingInstrument);

				// Payer
				final Payer payer = new Payer();
				payer.setFundingInstruments(fundingInstrumentLists);
				payer.setPaymentMethod("credit_card");

				final Payment payment = new Payment();
				// Intent "sale" asks PayPal to authorise and capture in one call, so no separate
				// capture step follows here.
				payment.setIntent("sale");
				payment.setPayer(payer);
				payment.setTransactions(transactions);

				// The token authorises the call and the dotted attribute map supplies the
				// configured settings.
				final APIContext apiContext = new APIContext(oauthToken);
				apiContext.setConfigurationMap(attributes);
				logger.debug("Paying process...");
				// Network call to PayPal; its failures surface as PayPalRESTException and are
				// handled below.
				final Payment createdPayment = payment.create(apiContext);
				for (Transaction tx : createdPayment.getTransactions()) {
					for (RelatedResources resources : tx.getRelatedResources()) {
						if (resources.getSale() != null) {
							result.setCode(resources.getSale().getId());
						} else if (resources.getRefund() != null) {
							result.setCode(resources.getRefund().getId());
						}
					}
				}
				result.setCode(createdPayment.getId());
				// PayPal's state text replaces the APPROVED placeholder, so callers see PayPal's
				// own status rather than a PaymentStatus name.
				result.setResponseCode(createdPayment.getState());
				logger.debug("Paid with status {}", result.getResponseCode());

			} catch (final PayPalRESTException error) {
				logger.error("Payment error: {}", error);
				result.setResponseCode(PaymentStatus.FAIL.name());
				result.setResponseText(error.getMessage());
			}
		} else {
			result.setResponseCode(PaymentStatus.FAIL.name());
			result.setResponseText("Token is empty!");
		}
		return result;
	}

	/**
	 * Refunds amount in the given currency against the capture whose id is pnReference, returning
	 * the refund id as code, the capture id as response code and the refund state as text. Any
	 * exception thrown while fetching or refunding, including one from a null amount, yields FAIL
	 * with the exception message.
	 */
	@Override
	public Result refund(String agentID, String pnReference, String currency, BigDecimal amount) {
		final Result result = new Result();
		result.setAgentID(agentID);
		// Placeholder that every later path overwrites.
		result.setResponseCode("NOTHING");

		if (!StringUtils.hasLength(oauthToken)) {// access token is empty
			result.setResponseCode("FAIL");
			result.setResponseText("Token is empty!");
			return result;
		}

		try {
			final Capture capture = Capture.get(oauthToken, pnReference);

			final Amount refundedAmount = new Amount();
			refundedAmount.setCurrency(currency);
			// The amount is sent as BigDecimal.toString() without rounding, so 12.5 goes out as
			// "12.5", unlike the two-decimal total used when paying.
			refundedAmount.setTotal(amount.toString());

			final Refund refund = new Refund();
			refund.setAmount(refundedAmount);

			final Refund response = capture.refund(oauthToken, refund);
			result.setCode(response.getId());
			result.setResponseCode(response.getCaptureId());
			result.setResponseText(response.getState());

		} catch (final Exception error) {
			result.setResponseCode("FAIL");
			result.setResponseText(error.getMessage());
		}
		return result;
	}

	@Override
	public Result excution(String agentId, ECheck echeckInfo, Customer customerInfo, String ref, BigDecimal amount) {
		return null;
	}

}
