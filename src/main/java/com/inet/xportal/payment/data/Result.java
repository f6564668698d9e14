/*
 * Plain carrier of an engine's answer, filled field by field by each engine. No constructor sets
 * anything, so every field may be null.
 */
package com.inet.xportal.payment.data;

import net.sf.json.JSONObject;

/**
 * Outcome of an engine call: the response code and text, the transaction code, and where to send the payer next.
 */
public class Result {

   private String agentID;
   /**
    * Engines fill this differently: DVCQG init sets a PaymentStatus name, while the PAYPAL refund
    * test expects the sale id here and the refund state in responseText.
    */
   private String responseCode;
   private String responseText;
   /**
    * Transaction code of the engine. In the tests it is a PAY- or REF- id for PAYPAL and the
    * reference id for AUTHORIZE_NET.
    */
   private String code;
   /**
    * DVCQG init stores the payment page URL here, and the submit test expects a redirect to it.
    */
   private String callbackUrl;
   private String callbackParams;
   private JSONObject responseData;

   public String getAgentID() {
      return agentID;
   }

   public String getResponseCode() {
      return responseCode;
   }

   public String getResponseText() {
      return responseText;
   }

   public String getCode() {
      return code;
   }

   public String getCallbackUrl() {
      return callbackUrl;
   }

   public String getCallbackParams() {
      return callbackParams;
   }

   public JSONObject getResponseData() {
      return responseData;
   }

   public void setAgentID(String agentID) {
      this.agentID = agentID;
   }

   public void setResponseCode(String responseCode) {
      this.responseCode = responseCode;
   }

   public void setResponseText(String responseText) {
      this.responseText = responseText;
   }

   public void setCode(String code) {
      this.code = code;
   }

   public void setCallbackUrl(String callbackUrl) {
      this.callbackUrl = callbackUrl;
   }

   public void setCallbackParams(String callbackParams) {
      this.callbackParams = callbackParams;
   }

   public void setResponseData(JSONObject responseData) {
      this.responseData = responseData;
   }

   @Override
   public String toString() {
      // responseData is left out of this text.
      return "Result(agentID=" + agentID + ", responseCode=" + responseCode + ", responseText=" + responseText + ", code=" + code
         + ", callbackUrl=" + callbackUrl + ", callbackParams=" + callbackParams + ")";
   }
}
