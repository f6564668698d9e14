/*
 * Answers payment/attributes with the attribute list of the engine that MerchantServiceAbstraction
 * resolves from the request's method and currency parameters.
 */
package com.inet.xportal.payment.dataservice;

import com.inet.xportal.payment.ProcessEngine;
import com.inet.xportal.web.action.AbstractBaseAction;
import com.inet.xportal.web.annotation.XPortalDataService;
import com.inet.xportal.web.annotation.XPortalPageRequest;
import com.inet.xportal.web.exception.WebOSBOException;
import com.inet.xportal.web.interfaces.ListWebDataservice;
import com.inet.xportal.web.interfaces.WebDataService;

import java.util.Map;

import javax.inject.Named;

@Named("paymentattributes")
@XPortalDataService(description = "Payment service")
@XPortalPageRequest(uri = "payment/attributes", inherit = true, result = "json-xstream")
public class AttributesDataservice extends MerchantServiceAbstraction {

   /**
    * The base class calls this only after rejecting a null engine, so engine is not null here.
    */
   @Override
   protected WebDataService service(ProcessEngine<?> engine, AbstractBaseAction action, Map<String, Object> params) throws WebOSBOException {
      return new ListWebDataservice(engine.attributes());
   }
}
