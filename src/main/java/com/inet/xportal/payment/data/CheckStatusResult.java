/*
 * Holds the answer to a payment status check: an error code and message, plus the merchant,
 * reference, transaction, response code, paid time and secure code of the payment.
 */
package com.inet.xportal.payment.data;

/**
 * A plain bean with no validation or derived values; each field is set on its own through its
 * setter.
 */
public class CheckStatusResult {

   /**
    * Mã lỗi.
    */
   private int errorCode;
   /**
    * Nội dung lỗi/Thông báo.
    */
   private String message;
   /**
    * Mã đối tác.
    */
   private String merchantId;
   /**
    * Mã tham chiếu.
    */
   private String referenceId;
   /**
    * Mã giao dịch.
    */
   private String transactionId;
   /**
    * Mã phản hồi xử lý giao dịch.
    */
   private String responseCode;
   /**
    * Thời gian thanh toán.
    */
   private String paidTime;
   /**
    * Mã an toàn.
    */
   private String secureCode;

   /**
    * errorCode is a primitive int, so a result whose code was never set reads 0, while every other
    * unset field reads null.
    */
   public int getErrorCode() {
      return errorCode;
   }

   public String getMessage() {
      return message;
   }

   public String getMerchantId() {
      return merchantId;
   }

   public String getReferenceId() {
      return referenceId;
   }

   public String getTransactionId() {
      return transactionId;
   }

   public String getResponseCode() {
      return responseCode;
   }

   public String getPaidTime() {
      return paidTime;
   }

   /**
    * Returned as stored; nothing in this class computes or checks it.
    */
   public String getSecureCode() {
      return secureCode;
   }

   public void setErrorCode(int errorCode) {
      this.errorCode = errorCode;
   }

   public void setMessage(String message) {
      this.message = message;
   }

   public void setMerchantId(String merchantId) {
      this.merchantId = merchantId;
   }

   public void setReferenceId(String referenceId) {
      this.referenceId = referenceId;
   }

   public void setTransactionId(String transactionId) {
      this.transactionId = transactionId;
   }

   public void setResponseCode(String responseCode) {
      this.responseCode = responseCode;
   }

   public void setPaidTime(String paidTime) {
      this.paidTime = paidTime;
   }

   public void setSecureCode(String secureCode) {
      this.secureCode = secureCode;
   }
}
