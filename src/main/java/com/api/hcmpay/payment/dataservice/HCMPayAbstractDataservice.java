package com.api.hcmpay.payment.dataservice;

import com.api.inet.payment.dataservice.PaymentAbstractDataservice;
import com.inet.xportal.module.web.bo.PaymentTransactionBO;
import com.inet.xportal.module.web.model.PaymentTransaction;
import com.inet.xportal.web.action.AbstractBaseAction;
import com.inet.xportal.web.exception.WebOSBOException;
import com.inet.xportal.web.util.XParamUtils;

import java.util.Map;

import javax.inject.Inject;

import org.apache.shiro.util.StringUtils;

/**
 * Xử lý kết quả thanh toán HCMPay, giao dịch được tải theo tham số hcm_TxnRef
 */
public abstract class HCMPayAbstractDataservice extends PaymentAbstractDataservice {

    @Inject
    private PaymentTransactionBO transactionBO;

    /**
     * Kiểm tra giao dịch có cần cập nhật hay không
     *
     * @param txnRef mã tham chiếu giao dịch
     * @param txn    thông tin giao dịch
     * @return true nếu cần cập nhật
     */
    protected abstract boolean isTransactionUpdate(String txnRef, PaymentTransaction txn);

    /**
     * Kiểm tra kết quả thanh toán của giao dịch
     *
     * @param txnRef      mã tham chiếu giao dịch
     * @param transaction bản tin thanh toán
     * @return trạng thái giao dịch
     */
    protected abstract String transactionVerify(String txnRef, PaymentTransaction transaction);

    /**
     * Tải giao dịch theo tham số hcm_TxnRef
     *
     * @param action     thông tin request
     * @param attributes tham số request gửi lên
     * @return giao dịch, null nếu thiếu tham số hoặc không tìm thấy
     */
    @Override
    final protected PaymentTransaction transactionLoad(AbstractBaseAction action, Map<String, Object> attributes) throws WebOSBOException {

        // hcm_TxnRef is the only lookup key; a missing or empty value returns null, and
        // paymentEngine then returns no engine.
        String hcm_TxnRef = XParamUtils.getString("hcm_TxnRef", attributes);
        if (!StringUtils.hasLength(hcm_TxnRef)) {
            logger.error("Payment transaction is fail");
            return null;
        }

        // Returns null when no stored transaction matches the reference.
        PaymentTransaction transaction = transactionBO.loadTransaction(hcm_TxnRef);
        if (transaction == null) {
            logger.error("Payment transaction {} is not found.", hcm_TxnRef);
            return null;
        }
        return transaction;
    }
}
