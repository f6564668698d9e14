/*
 * Carries the parameters of a payment status check as plain text fields.
 */
package com.inet.xportal.payment.data;

/**
 * Does not extend AbstractMerchantRequest, so it has no verifySecureCode; secureCode is only
 * stored here, and any check is left to the caller.
 */
public class CheckStatusRequest {

   /**
    * Phien ban cua API.
    */
   private String version;
   /**
    * Ma doi tac.
    */
   private String merchantId;
   /**
    * Ma tham chieu.
    */
   private String referenceId;
   /**
    * Thoi gian thanh toan.
    */
   private String paidTime;
   /**
    * Ma an toan.
    */
   private String secureCode;

   public String getVersion() {
      return version;
   }

   public String getMerchantId() {
      return merchantId;
   }

   public String getReferenceId() {
      return referenceId;
   }

   /**
    * paidTime is kept as the text received and is never parsed here.
    */
   public String getPaidTime() {
      return paidTime;
   }

   public String getSecureCode() {
      return secureCode;
   }

   public void setVersion(String version) {
      this.version = version;
   }

   public void setMerchantId(String merchantId) {
      this.merchantId = merchantId;
   }

   public void setReferenceId(String referenceId) {
      this.referenceId = referenceId;
   }

   public void setPaidTime(String paidTime) {
      this.paidTime = paidTime;
   }

   public void setSecureCode(String secureCode) {
      this.secureCode = secureCode;
   }
}
