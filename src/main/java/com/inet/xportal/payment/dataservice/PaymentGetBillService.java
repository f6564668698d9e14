/*
 * Handles cloud/paymentgetbill, which returns a bill download link for a DVCQG payment.
 * transactionLoad parses the JSON body into a GetBillRequest and checks its required fields. It
 * then looks up the merchant's firm, verifies the secure code with the firm's secret and finds the
 * stored transaction by merchantId, referenceId and paidTime. paymentBuilder either reports the
 * first recorded violation or asks the DVCQG engine for the bill. It always answers with
 * responseCode, responseText and billUrl.
 */
package com.inet.xportal.payment.dataservice;

import com.api.dvcqg.payment.DVCQGPaymentProcess;
import com.api.dvcqg.payment.model.bill.GetBillResult;
import com.api.dvcqg.payment.model.bill.GetBillingRequest;
import com.api.inet.payment.dataservice.PaymentAbstractDataservice;
import com.google.common.base.Strings;
import com.google.gson.GsonBuilder;
import com.inet.xportal.module.web.bo.FirmInformationBO;
import com.inet.xportal.module.web.bo.PaymentTransactionBO;
import com.inet.xportal.module.web.model.FirmInformation;
import com.inet.xportal.module.web.model.PaymentTransaction;
import com.inet.xportal.payment.ProcessEngine;
import com.inet.xportal.payment.data.GetBillRequest;
import com.inet.xportal.web.action.AbstractBaseAction;
import com.inet.xportal.web.annotation.XPortalDataService;
import com.inet.xportal.web.annotation.XPortalPageRequest;
import com.inet.xportal.web.context.WebContext;
import com.inet.xportal.web.data.ViolationDTO;
import com.inet.xportal.web.exception.WebOSBOException;
import com.inet.xportal.xdb.query.impl.QueryImpl;

import java.util.Date;
import java.util.Map;

import javax.inject.Named;

import net.sf.json.JSONObject;

import org.apache.shiro.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named("cloudpaymentgetbill")
@XPortalDataService(description = "Payment service")
@XPortalPageRequest(uri = "cloud/paymentgetbill", inherit = true, result = "json-xstream")
public class PaymentGetBillService extends PaymentAbstractDataservice {
   private static final Logger log = LoggerFactory.getLogger(PaymentGetBillService.class);

   @Override
   protected Object paymentBuilder(ProcessEngine<?> engine, String method, PaymentTransaction paymentTransaction, AbstractBaseAction action, Map<String, Object> params) throws WebOSBOException {
      // The defaults of FAIL, empty text and empty URL stand unless the engine returns a result;
      // an exception also leaves them in place.
      JSONObject response = new JSONObject();
      String responseCode = "FAIL";
      String responseMsg = "";
      String billUrl = "";
      // Any violation on the action, including the unsupported-method one added by
      // transactionLoad, yields FAIL with the first violation's field and message in brackets.
      if (action.getViolation().size() > 0) {
         log.warn("Request invalid");
         responseMsg = String.format("[%s - %s]", ((ViolationDTO) action.getViolation().get(0)).getField(),
            ((ViolationDTO) action.getViolation().get(0)).getMessage());
      } else {
         // Reached only when the action has no violations; transactionLoad flags each transaction
         // whose method is not DVCQG.
         DVCQGPaymentProcess dvcqgPaymentProcess = (DVCQGPaymentProcess) engine;
         try {
            GetBillingRequest getBillingRequest = new GetBillingRequest(paymentTransaction.getTransactionId(), new Date(paymentTransaction.getPaidTime()));
            GetBillResult result = dvcqgPaymentProcess.getBilling(getBillingRequest);
            // A null result or an empty URL leaves billUrl as the empty string; status and error
            // description are copied from the result as given.
            String tmpBillUrl = null != result ? result.getUrlDownload() : "";
            if (StringUtils.hasLength(tmpBillUrl)) {
               billUrl = tmpBillUrl;
            }
            responseCode = null != result ? result.getStatus() : "FAIL";
            responseMsg = null != result ? result.getErrorDesc() : "";
         } catch (Exception e) {
            logger.error("Error while get bill: ", e);
         }
      }
      response.put("responseCode", responseCode);
      response.put("responseText", responseMsg);
      response.put("billUrl", billUrl);
      return response;
   }

   @Override
   protected PaymentTransaction transactionLoad(AbstractBaseAction action, Map<String, Object> params) throws WebOSBOException {
      // Each check below adds a violation and returns null, so the request is refused with the
      // violations; only a transaction of another method reaches paymentBuilder's FAIL reply.
      GetBillRequest billRequest = getBillRequest(action, params);
      if (null == billRequest) {
         log.warn("Get bill request is null !");
         action.getViolation().add(new ViolationDTO("RequestData", "NULL", 0, "Request data is null"));
         return null;
      }
      // paidTime and version are not required. A missing one enters the hash as the text null and
      // is passed to the query unchanged.
      if (Strings.isNullOrEmpty(billRequest.getReferenceId()) || Strings.isNullOrEmpty(billRequest.getMerchantId()) || Strings.isNullOrEmpty(billRequest.getSecureCode())) {
         log.warn("Invalid request params: {}", billRequest);
         action.getViolation().add(new ViolationDTO("RequestData", "INVALID", 0, "Request data invalid"));
         return null;
      }
      FirmInformationBO firmInformationBO = WebContext.INSTANCE.cache().getBean(FirmInformationBO.class);
      // merchantId doubles as the organization id for the firm lookup.
      FirmInformation firmInformation = firmInformationBO.loadByOrganId(billRequest.getMerchantId());
      // the merchant must have a secret configured to verify the secure code
      if (null == firmInformation || !StringUtils.hasLength(firmInformation.getSecret())) {
         log.warn("MerchantId not config: {}", billRequest.getMerchantId());
         action.getViolation().add(new ViolationDTO("MerchantId", "INVALID", 0, "MerchantId is not config"));
         return null;
      }
      // The firm's secret must sign merchantId|version|referenceId|paidTime, as built by
      // GetBillRequest.getDataVerify.
      if (!billRequest.verifySecureCode(firmInformation.getSecret())) {
         log.warn("Secure code invalid");
         action.getViolation().add(new ViolationDTO("SecureCode", "INVALID", 0, "Secure code invalid"));
         return null;
      }
      // The stored transaction must match all three request fields; paidTime is compared as the
      // text the caller sent.
      QueryImpl query = new QueryImpl();
      query.field("detail.merchantId").equal(billRequest.getMerchantId());
      query.field("detail.referenceId").equal(billRequest.getReferenceId());
      query.field("detail.paidTime").equal(billRequest.getPaidTime());
      PaymentTransactionBO paymentTransactionBO = WebContext.INSTANCE.cache().getBean(PaymentTransactionBO.class);
      PaymentTransaction transaction = (PaymentTransaction) paymentTransactionBO.load(query);
      if (null == transaction) {
         log.warn("Transaction not found: {}", billRequest.getReferenceId());
         action.getViolation().add(new ViolationDTO("ReferenceId", "INVALID", 0, "Transaction not found"));
         return null;
      }
      // Compares case-sensitively against DVCQG, and a null method also fails the match.
      if (!"DVCQG".equals(transaction.getPaymentMethod())) {
         action.getViolation().add(new ViolationDTO("Method", "INVALID", 0, "Payment method not support get bill"));
      }
      return transaction;
   }

   private GetBillRequest getBillRequest(AbstractBaseAction action, Map<String, Object> params) {
      String data = "";
      // The body is kept on the request under _json_get_bill, so a second call in the same request
      // reuses it instead of reading the body again.
      if (null != action.getHttpServletRequest().getAttribute("_json_get_bill")) {
         data = (String) action.getHttpServletRequest().getAttribute("_json_get_bill");
      }
      GetBillRequest result = null;
      try {
         if (Strings.isNullOrEmpty(data)) {
            data = action.getRequestBody();
         }
         log.debug("Confirm result : {}", data);
         action.getHttpServletRequest().setAttribute("_json_get_bill", data);
         // Unparseable JSON is caught below and leaves result null, which transactionLoad reports
         // as null request data.
         result = new GsonBuilder().create().fromJson(data, GetBillRequest.class);
      } catch (Exception e) {
         log.error("Error while get information", e);
      }
      return result;
   }
}
