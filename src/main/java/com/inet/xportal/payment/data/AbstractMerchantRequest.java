/*
 * Base for merchant requests signed with a SHA-256 secure code. Each subclass builds the
 * pipe-joined text to sign in getDataVerify, and verifySecureCode appends the merchant secret and
 * compares the hex digest.
 */
package com.inet.xportal.payment.data;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.shiro.util.StringUtils;

public abstract class AbstractMerchantRequest {

   /**
    * Phien ban cua API.
    */
   private String version;
   /**
    * Ma doi tac.
    */
   private String merchantId;
   /**
    * Ma an toan.
    */
   private String secureCode;

   /**
    * Hashes data then "|" then the secret, for example "M1|1.0|R9|T1|s". The lowercase hex digest
    * must equal secureCode exactly, so a null code fails, while empty data returns true without
    * any check.
    */
   public boolean verifySecureCode(String secretKey) {
      if (StringUtils.hasLength(getDataVerify().toString())) {
         StringBuilder builder = getDataVerify();
         builder.append("|").append(secretKey);
         return DigestUtils.sha256Hex(builder.toString()).equals(secureCode);
      }
      return true;
   }

   /**
    * Must return a new builder on each call, because verifySecureCode appends the secret to the
    * builder it receives.
    */
   public abstract StringBuilder getDataVerify();

   public String getVersion() {
      return version;
   }

   public String getMerchantId() {
      return merchantId;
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

   public void setSecureCode(String secureCode) {
      this.secureCode = secureCode;
   }
}
