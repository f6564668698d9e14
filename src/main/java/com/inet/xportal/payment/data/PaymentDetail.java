/*
 * Holds the cost breakdown of a payment as four text amounts.
 */
package com.inet.xportal.payment.data;

/**
 * Amounts are kept as strings with no parsing, format check or sum; nothing here ties subtotal,
 * shipping, tax and fee together.
 */
public class PaymentDetail {

   /**
    * Chi phí vận chuyển.
    */
   private String shipping;
   /**
    * Tổng giá trị dịch vụ/hàng hóa.
    */
   private String subtotal;
   /**
    * Thuế.
    */
   private String tax;
   /**
    * Phí.
    */
   private String fee;

   public String getShipping() {
      return shipping;
   }

   public String getSubtotal() {
      return subtotal;
   }

   public String getTax() {
      return tax;
   }

   public String getFee() {
      return fee;
   }

   public void setShipping(String shipping) {
      this.shipping = shipping;
   }

   public void setSubtotal(String subtotal) {
      this.subtotal = subtotal;
   }

   public void setTax(String tax) {
      this.tax = tax;
   }

   public void setFee(String fee) {
      this.fee = fee;
   }
}
