/*
 * Answers payment/merchant with the name of each engine PaymentScanner has registered, with no
 * per-organization filtering.
 */
package com.inet.xportal.payment.dataservice;

import com.inet.xportal.payment.annotation.PaymentScanner;
import com.inet.xportal.web.action.AbstractBaseAction;
import com.inet.xportal.web.annotation.XPortalDataService;
import com.inet.xportal.web.annotation.XPortalPageRequest;
import com.inet.xportal.web.exception.WebOSBOException;
import com.inet.xportal.web.interfaces.DataServiceMarker;
import com.inet.xportal.web.interfaces.ListWebDataservice;
import com.inet.xportal.web.interfaces.WebDataService;

import java.util.ArrayList;
import java.util.Map;

import javax.inject.Named;

@Named("paymentmerchant")
@XPortalDataService(description = "Payment service")
@XPortalPageRequest(uri = "payment/merchant", inherit = true, result = "json-xstream")
public class PaymentMerchantDataservice extends DataServiceMarker {

   @Override
   protected WebDataService service(AbstractBaseAction action, Map<String, Object> params) throws WebOSBOException {
      // Copies the registry's live key view into a new list at call time. The order follows
      // HashMap iteration, not scan order, and the list is empty if scanning registered nothing.
      return new ListWebDataservice(new ArrayList<>(PaymentScanner.getMerchants()));
   }

}
