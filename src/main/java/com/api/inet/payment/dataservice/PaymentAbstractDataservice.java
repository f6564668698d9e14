package com.api.inet.payment.dataservice;

import com.inet.xportal.module.web.model.PaymentMethod;
import com.inet.xportal.module.web.model.PaymentTransaction;
import com.inet.xportal.payment.MerchantFactory;
import com.inet.xportal.payment.ProcessEngine;
import com.inet.xportal.payment.dataservice.MerchantServiceAbstraction;
import com.inet.xportal.web.action.AbstractBaseAction;
import com.inet.xportal.web.exception.WebOSBOException;
import com.inet.xportal.web.interfaces.ObjectWebDataservice;
import com.inet.xportal.web.interfaces.WebDataService;

import java.util.Map;

import org.apache.shiro.util.StringUtils;

/**
 * Class xử lý lớp kế thừa để thực hiện các tác vụ
 */
public abstract class PaymentAbstractDataservice extends MerchantServiceAbstraction {

    /**
     * Tải đối tượng {@link PaymentTransaction}
     *
     * @param action  thông tin request
     * @param attributes tham số request gửi lên
     * @return đối tượng giao dịch, null nếu không tìm thấy
     */
    protected abstract PaymentTransaction transactionLoad(AbstractBaseAction action, Map<String, Object> attributes)
            throws WebOSBOException;

    /**
     * Interface verify kết quả gửi về
     *
     * @param engine action xử lý
     * @param transaction thông tin giao dịch
     * @param action              thông tin request
     * @param attributes             tham số request gửi lên
     * @return trạng thái xử lý (nếu lỗi trả về mã lỗi)
     */
    protected String paymentVerify(ProcessEngine<?> engine, PaymentTransaction transaction, AbstractBaseAction action, Map<String, Object> attributes) throws WebOSBOException {
        // The default verify returns an empty code; subclasses override it to report a result.
        return "";
    }

    /**
     * Xây dựng nội dung trả về
     *
     * @param engine action xử lý
     * @param payload trạng thái trả về của hàm {@link PaymentAbstractDataservice#paymentVerify(ProcessEngine, PaymentTransaction, AbstractBaseAction, Map)}
     * @param transaction thông tin giao dịch
     * @param action              thông tin request
     * @param attributes             tham số request gửi lên
     * @return nội dung trả về trên web
     */
    protected Object paymentBuilder(ProcessEngine<?> engine, String payload, PaymentTransaction transaction, AbstractBaseAction action, Map<String, Object> attributes) throws WebOSBOException {
        // Never returns null; an empty PaymentTransaction stands in for a missing one.
        if (transaction == null)
            return new PaymentTransaction();
        else
            return transaction;
    }

    /**
     * Cập nhật giao dịch theo kết quả verify
     *
     * @param engine action xử lý
     * @param payload trạng thái trả về của hàm {@link PaymentAbstractDataservice#paymentVerify(ProcessEngine, PaymentTransaction, AbstractBaseAction, Map)}
     * @param transaction thông tin giao dịch
     * @param action              thông tin request
     * @param attributes             tham số request gửi lên
     */
    protected void paymentUpdate(ProcessEngine<?> engine, String payload, PaymentTransaction transaction, AbstractBaseAction action, Map<String, Object> attributes) throws WebOSBOException {

    }

    /**
     * Verify, cập nhật giao dịch và trả về nội dung
     *
     * @param engine action xử lý
     * @param action              thông tin request
     * @param attributes             tham số request gửi lên
     */
    @Override
    final protected WebDataService service(ProcessEngine<?> engine, AbstractBaseAction action, Map<String, Object> attributes) throws WebOSBOException {
        // Set by paymentEngine in the same request; null if paymentEngine did not store it.
        PaymentTransaction transaction = (PaymentTransaction) action.getHttpServletRequest().getAttribute("__payment_transaction");
        logger.debug("Transaction {}", transaction);
        String code = this.paymentVerify(engine, transaction, action, attributes);
        logger.debug("Transaction code {} verifing", code);

        // Update runs after verify so it receives the verify code, and before the builder so the
        // response reflects the updated transaction.
        this.paymentUpdate(engine, code, transaction, action, attributes);
        logger.debug("Transaction updated");

        return new ObjectWebDataservice(paymentBuilder(engine, code, transaction, action, attributes));
    }

    /**
     * Gọi lại bên merchant
     *
     * @param engine action xử lý
     * @param transaction chứng từ thanh toán
     */
    final protected Object businessCallback(ProcessEngine<?> engine, PaymentTransaction transaction, AbstractBaseAction action, Map<String, Object> attributes) throws WebOSBOException {

        Object result = null;

        if (transaction != null) {
            if (StringUtils.hasLength(transaction.getActionService())) {
                // An actionService of "completed" skips the service call, but the callback
                // redirect can still happen.
                if (!"completed".equals(transaction.getActionService())) {
                    // The transaction id and uuid are passed in the request parameters, under the
                    // names "transaction" and "actionService", for the service to read.
                    action.getRequestParams().put("transaction", transaction.getTransactionId());
                    action.getRequestParams().put("actionService", transaction.getUuid());
                    try {
                        // "name" with no colon calls discovery by service name alone.
                        // "target:method" passes the request parameters as the single argument.
                        // Any part after a second colon is ignored.
                        String[] target = transaction.getActionService().split(":");
                        if (target.length == 1) {
                            result = this.discovery(transaction.getActionAppname(), transaction.getActionService());
                            logger.debug("business callback service {} is executing .....!", transaction.getActionService());
                        } else {
                            result = this.discovery(transaction.getActionAppname(), target[0], target[1], new Object[]{action.getRequestParams()});
                            logger.debug("business callback {} to {} service is executing .....!", target[0], target[1]);
                        }
                    } catch (Throwable nt) {
                        logger.warn("Service {} is executed fail! ", transaction.getActionService(), nt);
                    }
                }
            }
            if (StringUtils.hasLength(transaction.getCallbackUrl())) {
                logger.debug("businessCallback {}", transaction.getCallbackUrl());
                action.setRedirectToSavedRequest(true);
                action.addRedirectParam("transaction", transaction.getTransactionId());
                action.addRedirectParam("actionService", transaction.getUuid());
                action.setRedirectPage(transaction.getCallbackUrl());
            }
        }

        return result;
    }

    /**
     * Get the merchant service payment
     *
     * @param action              thông tin request
     * @param attributes             tham số request gửi lên
     * @return Instance {@link ProcessEngine}
     */
    @Override
    final protected ProcessEngine<?> paymentEngine(AbstractBaseAction action, Map<String, Object> attributes) throws WebOSBOException {
        PaymentTransaction transaction = this.transactionLoad(action, attributes);
        if (transaction == null) {
            // No transaction means no engine, so service and the steps after it cannot run for
            // this request.
            logger.error("Transaction not found", attributes);
            return null;
        }

        // Stored under "__payment_transaction" so that service can read it; both must use the same
        // key.
        action.getHttpServletRequest().setAttribute("__payment_transaction", transaction);

        logger.info("Get payment method with FirmCode :{} and PaymentMethod: {} ", transaction.getFirmCode(), transaction.getPaymentMethod());
        PaymentMethod method = getPaymentMethod(transaction.getPaymentMethod(), transaction.getFirmCode());
        if (method == null) {
            logger.warn("Payment method is not found with FirmCode :{} and PaymentMethod: {} ", transaction.getFirmCode(), transaction.getPaymentMethod());
            return null;
        }

        // The transaction's currency is passed to the engine builder, defaulting to "VND" when it
        // is empty.
        return MerchantFactory.engineBuilder(method, StringUtils.hasLength(transaction.getCurrencyCode()) ? transaction.getCurrencyCode() : "VND");
    }
}
