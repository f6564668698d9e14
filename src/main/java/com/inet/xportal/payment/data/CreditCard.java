/*
 * Mutable holder of a payment's card fields, all kept as text. The setters store whatever they are
 * given without checks, and each getter returns null until its setter has run.
 */
package com.inet.xportal.payment.data;

/**
 * Card details read from the "payeer" object of a payment request.
 */
public class CreditCard {

   /**
    * Kept exactly as set, with no masking or formatting in this class.
    */
   private String creditCardNumber;
   private String cardType;
   private String expirationDate;
   /**
    * Both track fields are plain text, and nothing here parses their content.
    */
   private String track1;
   private String track2;
   private String firstName;
   private String lastName;

   public String getCreditCardNumber() {
      return creditCardNumber;
   }

   public String getCardType() {
      return cardType;
   }

   public String getExpirationDate() {
      return expirationDate;
   }

   public String getTrack1() {
      return track1;
   }

   public String getTrack2() {
      return track2;
   }

   public String getFirstName() {
      return firstName;
   }

   public String getLastName() {
      return lastName;
   }

   public void setCreditCardNumber(String creditCardNumber) {
      this.creditCardNumber = creditCardNumber;
   }

   public void setCardType(String cardType) {
      this.cardType = cardType;
   }

   public void setExpirationDate(String expirationDate) {
      this.expirationDate = expirationDate;
   }

   public void setTrack1(String track1) {
      this.track1 = track1;
   }

   public void setTrack2(String track2) {
      this.track2 = track2;
   }

   public void setFirstName(String firstName) {
      this.firstName = firstName;
   }

   public void setLastName(String lastName) {
      this.lastName = lastName;
   }
}
