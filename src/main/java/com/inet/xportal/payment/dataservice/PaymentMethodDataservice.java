/*
 * Answers plugin/payment/method with the payment method names an organization may use. That is a
 * one-element list holding the method of the organization's configured PaymentMethod, or otherwise
 * the shared CLOUD-MNGM list.
 */
package com.inet.xportal.payment.dataservice;

import com.inet.xportal.module.web.api.MngmFactoryManager;
import com.inet.xportal.module.web.bo.PaymentMethodBO;
import com.inet.xportal.module.web.model.FirmInformation;
import com.inet.xportal.module.web.model.PaymentMethod;
import com.inet.xportal.web.action.AbstractBaseAction;
import com.inet.xportal.web.annotation.XPortalDataService;
import com.inet.xportal.web.annotation.XPortalPageRequest;
import com.inet.xportal.web.exception.WebOSBOException;
import com.inet.xportal.web.interfaces.DataServiceMarker;
import com.inet.xportal.web.interfaces.ListWebDataservice;
import com.inet.xportal.web.interfaces.WebDataService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.shiro.util.StringUtils;

@Named("pluginpaymentmethod")
@XPortalDataService(description = "Payment service")
@XPortalPageRequest(uri = "plugin/payment/method", inherit = true, result = "json-xstream")
public class PaymentMethodDataservice extends DataServiceMarker {

   @Inject
   private PaymentMethodBO methodBO;

   /**
    * Tra ve phuong thuc thanh toan cua to chuc, neu khong co thi tra ve danh sach phuong thuc mac dinh.
    */
   @Override
   protected final WebDataService service(AbstractBaseAction action, Map<String, Object> params) throws WebOSBOException {
      // Looked up directly on each call, not through the __payment_firm request cache used by
      // MerchantServiceAbstraction.
      FirmInformation information = MngmFactoryManager.INSTANCE.service().organization(null, action.getOrganId());
      if (information != null && StringUtils.hasLength(information.getPaymentMethodID())) {
         PaymentMethod method = (PaymentMethod) methodBO.load(information.getPaymentMethodID());
         // A configured id whose record is missing falls through to the default list instead of
         // failing.
         if (method != null) return new ListWebDataservice(Arrays.asList(method.getMethod()));
      }
      List methods = methodBO.methods("CLOUD-MNGM");
      // A null list from methodBO becomes an empty list, so the reply is always a list.
      if (methods == null) methods = new ArrayList<>();
      return new ListWebDataservice(methods);
   }
}
