/*
 * Mutable holder of a payer's contact and address details. Every field is a String that stays null
 * until set. Nothing here validates, trims or joins the values, so callers decide what an absent
 * field means.
 */
package com.inet.xportal.payment.data;

/**
 * Payer details read from the "payeer" object of a payment request.
 */
public class Customer {

   private String firstName;
   private String lastName;
   /**
    * The address is a single free-text value, and city, state and country are held apart from it.
    */
   private String address;
   private String city;
   private String state;
   /**
    * The postal code stays text, which keeps leading zeros and letters as given.
    */
   private String zipPostalCode;
   private String company;
   private String country;
   private String customerId;
   /**
    * The getter and setter names give the bean property the name customerIP, with both final
    * letters in capitals.
    */
   private String customerIP;
   private String email;
   private String fax;
   private String phone;

   public String getFirstName() {
      return firstName;
   }

   public String getLastName() {
      return lastName;
   }

   public String getAddress() {
      return address;
   }

   public String getCity() {
      return city;
   }

   public String getState() {
      return state;
   }

   public String getZipPostalCode() {
      return zipPostalCode;
   }

   public String getCompany() {
      return company;
   }

   public String getCountry() {
      return country;
   }

   public String getCustomerId() {
      return customerId;
   }

   public String getCustomerIP() {
      return customerIP;
   }

   public String getEmail() {
      return email;
   }

   public String getFax() {
      return fax;
   }

   public String getPhone() {
      return phone;
   }

   public void setFirstName(String firstName) {
      this.firstName = firstName;
   }

   public void setLastName(String lastName) {
      this.lastName = lastName;
   }

   public void setAddress(String address) {
      this.address = address;
   }

   public void setCity(String city) {
      this.city = city;
   }

   public void setState(String state) {
      this.state = state;
   }

   public void setZipPostalCode(String zipPostalCode) {
      this.zipPostalCode = zipPostalCode;
   }

   public void setCompany(String company) {
      this.company = company;
   }

   public void setCountry(String country) {
      this.country = country;
   }

   public void setCustomerId(String customerId) {
      this.customerId = customerId;
   }

   public void setCustomerIP(String customerIP) {
      this.customerIP = customerIP;
   }

   public void setEmail(String email) {
      this.email = email;
   }

   public void setFax(String fax) {
      this.fax = fax;
   }

   public void setPhone(String phone) {
      this.phone = phone;
   }
}
