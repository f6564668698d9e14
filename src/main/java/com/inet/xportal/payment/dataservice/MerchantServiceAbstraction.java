/*
 * Shared base for payment endpoints that need an engine. service reads the method name from the
 * request and resolves its PaymentMethod configuration. It then asks MerchantFactory for an engine
 * in the requested currency and hands that engine to the subclass's own service. Resolution tries
 * the organization's configured method first, then the shared CLOUD-MNGM configuration, then a
 * bare PaymentMethod holding only the name. A missing name or a null engine adds a violation and
 * aborts with WebOSBOException.
 */
package com.inet.xportal.payment.dataservice;

import com.inet.xportal.module.web.api.MngmFactoryManager;
import com.inet.xportal.module.web.bo.PaymentMethodBO;
import com.inet.xportal.module.web.model.FirmInformation;
import com.inet.xportal.module.web.model.PaymentMethod;
import com.inet.xportal.nosql.web.discovery.DiscoveryMethodDataservice;
import com.inet.xportal.payment.MerchantFactory;
import com.inet.xportal.payment.ProcessEngine;
import com.inet.xportal.payment.utils.PaymentUtil;
import com.inet.xportal.web.action.AbstractBaseAction;
import com.inet.xportal.web.data.ViolationDTO;
import com.inet.xportal.web.exception.WebOSBOException;
import com.inet.xportal.web.interfaces.WebDataService;
import com.inet.xportal.web.util.XParamUtils;

import java.util.Map;

import javax.inject.Inject;

import org.apache.shiro.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MerchantServiceAbstraction extends DiscoveryMethodDataservice {

   protected static final Logger logger = LoggerFactory.getLogger(MerchantServiceAbstraction.class);
   @Inject
   protected PaymentMethodBO methodBO;

   protected String getFirmCode(AbstractBaseAction action, Map<String, Object> params) {
      // Users holding the $firm_admin role act on the shared CLOUD-MNGM configuration; everyone
      // else acts on their own organization id.
      return action.matchedRoles(new String[]{"$firm_admin"}) ? "CLOUD-MNGM" : action.getOrganId();
   }

   protected String getMethod(AbstractBaseAction action, Map<String, Object> params) {
      return XParamUtils.getString("method", params);
   }

   protected final String[] cardExpiredPattern(String cardExpired) {
      return PaymentUtil.cardExpiredPattern(cardExpired);
   }

   protected FirmInformation loadFirm(AbstractBaseAction action, Map<String, Object> params) {
      // The firm is cached under __payment_firm for the rest of the request. A null lookup is not
      // cached, so it is repeated on the next call.
      Object paymentFirm = action.getHttpServletRequest().getAttribute("__payment_firm");
      if (paymentFirm == null) {
         paymentFirm = MngmFactoryManager.INSTANCE.service().organization(null, action.getOrganId());
         if (paymentFirm != null) action.getHttpServletRequest().setAttribute("__payment_firm", paymentFirm);
      }
      return (FirmInformation) paymentFirm;
   }

   protected final PaymentMethod getPaymentMethod(String method) {
      return methodBO.loadByMethod("CLOUD-MNGM", method);
   }

   protected final PaymentMethod getPaymentMethod(String method, String paymentMethod) {
      // The firm's payment method id goes where the one-argument form passes CLOUD-MNGM; an empty
      // id falls back to that form.
      return StringUtils.hasLength(paymentMethod) ? methodBO.loadByMethod(paymentMethod, method) : getPaymentMethod(method);
   }

   /**
    * For method "m1" and firm method id "P1", tries loadByMethod("P1","m1"), then
    * loadByMethod("CLOUD-MNGM","m1"), then a new PaymentMethod with method "m1". An empty method
    * name ends in initiateMethod's exception.
    */
   protected PaymentMethod getPaymentMethod(String method, AbstractBaseAction action, Map<String, Object> params) throws WebOSBOException {
      FirmInformation firm = loadFirm(action, params);
      if (firm != null && StringUtils.hasLength(firm.getPaymentMethodID())) {
         PaymentMethod paymentMethod = getPaymentMethod(method, firm.getPaymentMethodID());
         if (paymentMethod != null) return paymentMethod;
      }

      PaymentMethod paymentMethod = getPaymentMethod(method);
      if (paymentMethod != null) return paymentMethod;

      return initiateMethod(method, action, params);
   }

   protected PaymentMethod initiateMethod(String method, AbstractBaseAction action, Map<String, Object> params) throws WebOSBOException {
      // The new PaymentMethod is not saved, and only its method is set here.
      if (StringUtils.hasLength(method)) {
         PaymentMethod paymentMethod = new PaymentMethod();
         paymentMethod.setMethod(method);
         return paymentMethod;
      }
      logger.error("Payment method is required!");
      action.getViolation().add(new ViolationDTO("PAYMENT_METHOD", "PAYMENT_METHOD", 1, "PAYMENT_METHOD_MISSED"));
      throw new WebOSBOException("Bad request!");
   }

   protected ProcessEngine<?> paymentEngine(AbstractBaseAction action, Map<String, Object> params) throws WebOSBOException {
      String method = getMethod(action, params);
      PaymentMethod paymentMethod = getPaymentMethod(method, action, params);
      logger.debug("Payment method {} load {}", method, paymentMethod);
      // Currency defaults to VND when the request has no currency parameter.
      return MerchantFactory.engineBuilder(paymentMethod, XParamUtils.getString("currency", params, "VND"));
   }

   /**
    * Final, so every subclass gets the same null-engine check; subclasses implement only the
    * overload that takes the engine.
    */
   protected final WebDataService service(AbstractBaseAction action, Map<String, Object> params) throws WebOSBOException {
      ProcessEngine<?> engine = paymentEngine(action, params);
      if (engine == null) {
         logger.error("Payment engine is not registered!");
         action.getViolation().add(new ViolationDTO("PAYMENT_ENGINE", "PAYMENT_ENGINE", 1, "PAYMENT_ENGINE_FAIL"));
         throw new WebOSBOException("Bad request!");
      }
      return service(engine, action, params);
   }

   protected abstract WebDataService service(ProcessEngine<?> engine, AbstractBaseAction action, Map<String, Object> params) throws WebOSBOException;
}
