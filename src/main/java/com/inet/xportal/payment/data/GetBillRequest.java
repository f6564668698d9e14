/*
 * Body of a get-bill request, signed over merchantId, version, referenceId and paidTime.
 */
package com.inet.xportal.payment.data;

public class GetBillRequest extends AbstractMerchantRequest {

   /**
    * Ma tham chieu.
    */
   private String referenceId;
   /**
    * Thoi gian thanh toan.
    */
   private String paidTime;

   @Override
   public StringBuilder getDataVerify() {
      // Nulls print as the text null: merchant M1, version 1.0, reference R9 and no paidTime give
      // "M1|1.0|R9|null". The result is never empty, so the hash check always runs.
      return new StringBuilder(String.format("%s|%s|%s|%s", getMerchantId(), getVersion(), getReferenceId(), getPaidTime()));
   }

   public String getReferenceId() {
      return referenceId;
   }

   public String getPaidTime() {
      return paidTime;
   }

   public void setReferenceId(String referenceId) {
      this.referenceId = referenceId;
   }

   public void setPaidTime(String paidTime) {
      this.paidTime = paidTime;
   }

   @Override
   public String toString() {
      // Leaves out merchantId, version and secureCode.
      return "GetBillRequest(" +
         "referenceId=" + getReferenceId() +
         ", paidTime=" + getPaidTime() +
         ")";
   }
}
