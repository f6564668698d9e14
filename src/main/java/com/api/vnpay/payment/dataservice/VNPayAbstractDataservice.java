/*
 * Holds the steps shared by the two VNPay endpoints. It finds the transaction by the VNPay
 * reference and checks the returned fields' MD5 signature against the owning firm's merchant key.
 * After that it lets the subclass turn the bank's response code into a reply code. When the
 * subclass's isTransactionUpdate agrees, it copies VNPay's return fields onto the transaction's
 * payer and saves the transaction. Codes produced here are "01" for no transaction or method, "99"
 * for a missing key, signature or response code, and "97" for a signature mismatch. bankCodes
 * gives subclasses a fixed translation of bank codes into a stored ID and text.
 */
package com.api.vnpay.payment.dataservice;

import com.api.inet.payment.dataservice.PaymentAbstractDataservice;
import com.api.vnpay.payment.VNPayProcess;
import com.inet.xportal.module.web.bo.PaymentMethodBO;
import com.inet.xportal.module.web.bo.PaymentTransactionBO;
import com.inet.xportal.module.web.data.PaymentStatus;
import com.inet.xportal.module.web.model.PaymentMethod;
import com.inet.xportal.module.web.model.PaymentTransaction;
import com.inet.xportal.payment.ProcessEngine;
import com.inet.xportal.payment.utils.PaymentUtil;
import com.inet.xportal.web.action.AbstractBaseAction;
import com.inet.xportal.web.context.WebContext;
import com.inet.xportal.web.exception.WebOSBOException;
import com.inet.xportal.web.util.XParamUtils;

import java.util.Map;

import javax.inject.Inject;

import org.apache.shiro.util.StringUtils;

public abstract class VNPayAbstractDataservice extends PaymentAbstractDataservice {

    /**
     * Loads transactions in transactionLoad and saves them in paymentUpdate.
     */
    @Inject
    private PaymentTransactionBO transactionBO;

    /**
     * Kiểm tra transaction đã cập nhật hay chưa
     * Kiểm tra theo mã xử lý từ bank
     * @param code - mã xử lý của bank
     * @param transaction - đối tượng dữ liệu giao dịch
     */
    protected abstract boolean isTransactionUpdate(String code, PaymentTransaction transaction);

    @Override
    protected final PaymentTransaction transactionLoad(AbstractBaseAction action, Map<String, Object> value) throws WebOSBOException {
        String transactionId = XParamUtils.getString(VNPayProcess.ATTRIBUTE_TRANSACTION_REF,
                value, XParamUtils.getString("transactionID", value));
        if (!StringUtils.hasLength(transactionId)) {
            logger.error("Payment transaction is fail");
            return null;
        }
        // find transaction
        PaymentTransaction transaction = transactionBO.loadTransaction(transactionId);
        if (transaction == null) {
            logger.error("Payment transaction {} is not found.", transactionId);
            return null;
        }
        return transaction;
    }

    /**
     * Called only after the signature matches and vnp_ResponseCode is non-empty; its return value
     * is the code the subclass's paymentBuilder maps into a reply.
     */
    protected abstract String transactionVerify(String code, PaymentTransaction transaction);

    @Override
    protected final String paymentVerify(ProcessEngine<?> processEngine, PaymentTransaction transaction,
            AbstractBaseAction action, Map<String, Object> transactionValue) throws WebOSBOException {
        // A transaction without a firm code or method name cannot be tied to a merchant key, so it
        // is treated as not found.
        if (transaction == null || !StringUtils.hasLength(transaction.getFirmCode())
                || !StringUtils.hasLength(transaction.getPaymentMethod())) {
            return "01";
        }
        // find payment method of the firm
        PaymentMethodBO methodBO = WebContext.INSTANCE.cache().getBean(PaymentMethodBO.class);
        // The method is looked up per firm and method name, so the key checked below belongs to
        // the firm that owns this transaction.
        PaymentMethod method = methodBO.loadByMethod(transaction.getFirmCode(), transaction.getPaymentMethod());
        if (method == null) {
            return "01";
        } else {
            logger.debug("found payment method {} for firm {}", method, transaction.getFirmCode());
        }
        // VNPayProcess appends the hash type and hash after signing, so both must be removed
        // before recomputing. The removal changes the caller's map in place, and later steps
        // reading the same map no longer find these two keys.
        String secureHash = "";
        if (transactionValue.containsKey(VNPayProcess.ATTRIBUTE_SECURE_HASH)) {
            secureHash = transactionValue.get(VNPayProcess.ATTRIBUTE_SECURE_HASH).toString();
            transactionValue.remove(VNPayProcess.ATTRIBUTE_SECURE_HASH);
        }
        if (transactionValue.containsKey(VNPayProcess.ATTRIBUTE_SECURE_HASH_TYPE)) {
            transactionValue.remove(VNPayProcess.ATTRIBUTE_SECURE_HASH_TYPE);
        }
        logger.debug("found secureHash {} begin valid ......", secureHash);
        // With no merchant key or no returned hash there is nothing to compare, so the result is
        // "99" rather than "97".
        if (!StringUtils.hasLength(method.getMerchantKey()) || !StringUtils.hasLength(secureHash)) {
            return "99";
        }
        // The hash is recomputed exactly as VNPayProcess built it, as MD5 of the merchant key
        // followed by hashed[0]. The comparison with the returned hash is case-sensitive.
        String[] hashed = PaymentUtil.hashFields(transactionValue);
        String transactionHash = PaymentUtil.md5(method.getMerchantKey() + hashed[0]);
        logger.debug("hash md5 is {} !", transactionHash);
        if (!secureHash.equals(transactionHash)) {
            return "97";
        } else {
            // A matching signature without a vnp_ResponseCode falls through to "99".
            String errorCode = XParamUtils.getString("vnp_ResponseCode", transactionValue);
            if (StringUtils.hasLength(errorCode)) {
                return transactionVerify(errorCode, transaction);
            }
        }
        return "99";
    }

    @Override
    protected final void paymentUpdate(ProcessEngine<?> processEngine, String code, PaymentTransaction transaction,
            AbstractBaseAction action, Map<String, Object> transactionValue) throws WebOSBOException {
        // The subclass decides whether to write. When it agrees, VNPay's return fields are stored
        // as payer attributes and the transaction is saved by its UUID.
        boolean isUpdatedTransaction = isTransactionUpdate(code, transaction);
        logger.debug("isTransactionUpdate {} with currenPath {}", isUpdatedTransaction, action.getCurrenPath());
        if (isUpdatedTransaction == true) {
            // Only the reference gets an empty-string default; the other attributes receive
            // whatever getString returns for an absent key.
            PaymentUtil.setAttribute(transaction.getPayeer(), "txnRef",
                    XParamUtils.getString(VNPayProcess.ATTRIBUTE_TRANSACTION_REF, transactionValue, ""));

            PaymentUtil.setAttribute(transaction.getPayeer(), "bankCode", XParamUtils.getString("vnp_BankCode", transactionValue));
            PaymentUtil.setAttribute(transaction.getPayeer(), "bankTranNo", XParamUtils.getString("vnp_BankTranNo", transactionValue));
            PaymentUtil.setAttribute(transaction.getPayeer(), "cardType", XParamUtils.getString("vnp_CardType", transactionValue));
            PaymentUtil.setAttribute(transaction.getPayeer(), "orderInfo", XParamUtils.getString(VNPayProcess.ATTRIBUTE_ORDER_INFO, transactionValue));
            PaymentUtil.setAttribute(transaction.getPayeer(), "payDate", XParamUtils.getString("vnp_PayDate", transactionValue));
            PaymentUtil.setAttribute(transaction.getPayeer(), "tmnCode", XParamUtils.getString("vnp_TmnCode", transactionValue));
            PaymentUtil.setAttribute(transaction.getPayeer(), "transactionNo", XParamUtils.getString("vnp_TransactionNo", transactionValue));
            PaymentUtil.setAttribute(transaction.getPayeer(), "secureHashType", XParamUtils.getString(VNPayProcess.ATTRIBUTE_SECURE_HASH_TYPE, transactionValue));
            PaymentUtil.setAttribute(transaction.getPayeer(), "secureHash", XParamUtils.getString(VNPayProcess.ATTRIBUTE_SECURE_HASH, transactionValue));
            // An existing code ID is kept. Only an empty one is filled from vnp_TransactionNo, or
            // with NOTHING's name when that value is absent.
            if (!StringUtils.hasLength(transaction.getCodeID())) {
                transaction.setCodeID(XParamUtils.getString("vnp_TransactionNo", transactionValue, PaymentStatus.NOTHING.name()));
            }
            transactionBO.update(transaction.getUuid(), transaction);
        }
    }

    /**
     * Returns a pair of stored response ID and text for a bank code. "00" and "04" both give "00"
     * with completed's name, so bankCodes("04", COMPLETED) yields ["00", "COMPLETED"]. Unlisted
     * codes such as "08" give ["99", "System error!"].
     */
    protected final String[] bankCodes(String code, PaymentStatus completed) {
        switch (code) {
            case "00":
            case "04":
                return new String[]{"00", completed.name()};
            case "01":
                return new String[]{code, "There is no order code."};
            case "02":
                return new String[]{code, "The request is already processed."};
            case "03":
                return new String[]{code, "IP address is not allowed to access."};
            case "05":
                return new String[]{code, "Enter the wrong password."};
            case "06":
                return new String[]{code, "Enter the wrong transaction password (OTP)."};
            case "07":
                return new String[]{code, "Suspected transactions (involving fraud, unusual transactions). For this transaction the merchant needs to be verification."};
            case "09":
                return new String[]{code, "Card has not yet registered for Internet Banking service."};
            case "10":
                return new String[]{code, "Verify account information incorrectly validated 3 times."};
            case "11":
                return new String[]{code, "Payment expired."};
            case "24":
                return new String[]{code, "Customer cancels the transaction."};
            case "51":
                return new String[]{code, "Account does not have sufficient balance to trade."};
            case "65":
                return new String[]{code, "Account has exceeded the daily limit."};
            case "75":
                return new String[]{code, "Payment banks are under maintenance"};
            case "97":
                return new String[]{code, "Wrong signature (checksum does not match)"};
            default:
                return new String[]{"99", "System error!"};
        }
    }
}
