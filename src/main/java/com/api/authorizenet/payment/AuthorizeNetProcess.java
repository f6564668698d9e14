/*
 * Charges credit cards and voids transactions through the Authorize.Net AIM SDK for one configured
 * payment method. The constructor builds a single Merchant from the method's environment, id and
 * key. Both initiateVerification and refund create an AIM transaction from that merchant, post it,
 * and turn the SDK's approved, declined, error and review flags into PaymentStatus names on a
 * Result. initiateVerification reads the amount, currency, card and customer data from the request
 * JSON through the inherited builders and authorizeCustomer. Exceptions are caught and reported as
 * FAIL with their message as the response text, so neither method throws to its caller.
 */
package com.api.authorizenet.payment;

import com.inet.xportal.module.web.data.PaymentStatus;
import com.inet.xportal.module.web.model.PaymentMethod;
import com.inet.xportal.payment.ProcessEngine;
import com.inet.xportal.payment.annotation.PaymentService;
import com.inet.xportal.payment.data.Customer;
import com.inet.xportal.payment.data.ECheck;
import com.inet.xportal.payment.data.Result;
import com.inet.xportal.payment.utils.PaymentUtil;

import java.math.BigDecimal;
import java.util.List;

import net.authorize.Environment;
import net.authorize.Merchant;
import net.authorize.TransactionType;
import net.authorize.aim.Transaction;
import net.authorize.data.creditcard.CardType;
import net.authorize.data.creditcard.CreditCard;
import net.sf.json.JSONObject;

import org.apache.shiro.util.CollectionUtils;
import org.apache.shiro.util.StringUtils;

@PaymentService(name = "AUTHORIZE_NET")
public class AuthorizeNetProcess extends ProcessEngine<AuthorizeNetProcess> {

    /**
     * Null when the payment method has no merchant id; in that case initiateVerification returns
     * FAIL without building a transaction.
     */
    private final Merchant merchant;

    public AuthorizeNetProcess(PaymentMethod paymentMethod, String currencyCode) {
        super(paymentMethod, currencyCode);
        // Environment.valueOf needs the stored environment string to match an SDK Environment
        // constant name exactly, otherwise construction throws IllegalArgumentException.
        merchant = StringUtils.hasLength(paymentMethod.getMerchantId()) ? Merchant.createMerchant(Environment.valueOf(paymentMethod.getEnvironment()), paymentMethod.getMerchantId(), paymentMethod.getMerchantKey()) : null;
    }

    @Override
    public List<String> cardTypes() {
        // Fixed brand names that do not depend on the payment method or its environment.
        return CollectionUtils.asList("Visa", "MasterCard", "American Express", "Discover", "Diner's Club", "JCB", "Signature Debit Cards");
    }

    /**
     * Copies each field of the portal customer built from the request JSON onto a new SDK
     * customer. When customerBuilder yields null the transaction is posted with no customer data
     * at all.
     */
    private void authorizeCustomer(Transaction transaction, JSONObject paymentData) {
        Customer _customer = customerBuilder(paymentData);
        if (_customer != null) {
            net.authorize.data.Customer customer = net.authorize.data.Customer.createCustomer();
            customer.setFirstName(_customer.getFirstName());
            customer.setLastName(_customer.getLastName());
            customer.setAddress(_customer.getAddress());
            customer.setCity(_customer.getCity());
            customer.setState(_customer.getState());
            customer.setZipPostalCode(_customer.getZipPostalCode());
            customer.setCompany(_customer.getCompany());
            customer.setCountry(_customer.getCountry());
            customer.setCustomerId(_customer.getCustomerId());
            customer.setCustomerIP(_customer.getCustomerIP());
            customer.setEmail(_customer.getEmail());
            customer.setFax(_customer.getFax());
            customer.setPhone(_customer.getPhone());
            transaction.setCustomer(customer);
        }
    }

    @Override
    public Result initiateVerification(String paymentTracker, JSONObject paymentMetaData) {
        Result result = new Result();
        result.setAgentID(paymentTracker);
        if (merchant == null) {
            result.setResponseCode(PaymentStatus.FAIL.name());
            return result;
        }
        // NOTHING is kept only if the gateway returns a result that is none of approved, declined,
        // error or review.
        result.setResponseCode(PaymentStatus.NOTHING.name());
        try {
            // AUTH_CAPTURE authorizes and captures in one post. A missing amount key or
            // non-numeric text throws here and ends in the FAIL branch below.
            Transaction paymentTransaction = merchant.createAIMTransaction(TransactionType.AUTH_CAPTURE, new BigDecimal(paymentMetaData.getString("amount")));
            CreditCard creditCard = CreditCard.createCreditCard();
            com.inet.xportal.payment.data.CreditCard pCreditCard = creditBuilder(paymentMetaData);
            // A card number is the minimum input; without one the method returns FAIL and posts
            // nothing.
            if (pCreditCard != null && StringUtils.hasLength(pCreditCard.getCreditCardNumber())) {
                // CardType.valueOf needs an exact enum constant name; an unknown name throws and
                // ends in FAIL.
                creditCard.setCardType(CardType.valueOf(pCreditCard.getCardType()));
                creditCard.setCreditCardNumber(pCreditCard.getCreditCardNumber());
                creditCard.setTrack1(pCreditCard.getTrack1());
                creditCard.setTrack2(pCreditCard.getTrack2());
                if (StringUtils.hasLength(pCreditCard.getExpirationDate())) {
                    String[] expired = PaymentUtil.cardExpiredPattern(pCreditCard.getExpirationDate());
                    // The first element is the month and the last the year, so {"12","25"} gives
                    // month 12 and year 25, and any middle element is ignored. With fewer than two
                    // elements no expiration is set.
                    if (expired != null && expired.length >= 2) {
                        creditCard.setExpirationMonth(expired[0]);
                        creditCard.setExpirationYear(expired[expired.length - 1]);
                    }
                }
                paymentTransaction.setCreditCard(creditCard);
                // The currency comes from the request JSON, not from the constructor's
                // currencyCode; a missing key passes null.
                paymentTransaction.setCurrencyCode((String) paymentMetaData.get("currencyCode"));
                authorizeCustomer(paymentTransaction, paymentMetaData);
                net.authorize.aim.Result postTransactionResult = (net.authorize.aim.Result) merchant.postTransaction(paymentTransaction);
                if (postTransactionResult != null) {
                    if (postTransactionResult.isApproved()) {
                        result.setResponseCode(PaymentStatus.APPROVED.name());
                        // On approval the gateway's transaction id replaces the result code;
                        // refund later sends this id back as paymentTxId.
                        net.authorize.aim.Transaction _result = (net.authorize.aim.Transaction) postTransactionResult.getTarget();
                        result.setCode(_result.getTransactionId());
                    } else if (postTransactionResult.isDeclined()) {
                        result.setResponseCode(PaymentStatus.DECLINED.name());
                        result.setResponseText(postTransactionResult.getResponseText());
                    } else if (postTransactionResult.isError()) {
                        result.setResponseCode(PaymentStatus.FAIL.name());
                        result.setResponseText(postTransactionResult.getResponseText());
                    } else if (postTransactionResult.isReview()) {
                        result.setResponseCode(PaymentStatus.REVIEWED.name());
                        result.setResponseText(postTransactionResult.getResponseText());
                    }
                }
            } else {
                result.setResponseCode(PaymentStatus.FAIL.name());
            }
        } catch (Exception ex) {
            // Any exception, including bad card or amount input, becomes FAIL with its message
            // rather than propagating.
            result.setResponseCode(PaymentStatus.FAIL.name());
            result.setResponseText(ex.getMessage());
        }
        return result;
    }

    @Override
    public Result excution(String paymentTracker, ECheck eCheck, Customer customerData, String invoiceNumber, BigDecimal amount) {
        return null;
    }

    @Override
    public Result refund(String paymentTracker, String paymentTxId, String currencyCode, BigDecimal refundAmount) {
        Result result = new Result();
        // The code starts as paymentTxId, so declined, error and review results still carry the
        // original transaction id.
        result.setResponseCode(PaymentStatus.NOTHING.name());
        result.setCode(paymentTxId);
        result.setAgentID(paymentTracker);
        try {
            // Posts a VOID that references the earlier transaction id, with refundAmount as the
            // transaction amount.
            Transaction paymentTransaction = merchant.createAIMTransaction(net.authorize.TransactionType.VOID, refundAmount);
            paymentTransaction.setTransactionId(paymentTxId);
            paymentTransaction.setCurrencyCode(currencyCode);
            net.authorize.aim.Result postTransactionResult = (net.authorize.aim.Result) merchant.postTransaction(paymentTransaction);
            if (postTransactionResult != null) {
                if (postTransactionResult.isApproved()) {
                    result.setResponseCode(PaymentStatus.APPROVED.name());
                    net.authorize.aim.Transaction _result = (net.authorize.aim.Transaction) postTransactionResult.getTarget();
                    // An approved void replaces the code with the id the gateway returns for the
                    // void.
                    result.setCode(_result.getTransactionId());
                } else if (postTransactionResult.isDeclined()) {
                    result.setResponseCode(PaymentStatus.DECLINED.name());
                    result.setResponseText(postTransactionResult.getResponseText());
                } else if (postTransactionResult.isError()) {
                    result.setResponseCode(PaymentStatus.FAIL.name());
                    result.setResponseText(postTransactionResult.getResponseText());
                } else if (postTransactionResult.isReview()) {
                    result.setResponseCode(PaymentStatus.REVIEWED.name());
                    result.setResponseText(postTransactionResult.getResponseText());
                }
            }
        } catch (Exception ex) {
            result.setResponseCode(PaymentStatus.FAIL.name());
            result.setResponseText(ex.getMessage());
        }
        return result;
    }
}
