package com.inet.xportal.payment.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime retention is required because PaymentScanner reads the annotation by reflection while
 * scanning.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PaymentService {

   /**
    * Ten phuong thuc thanh toan dung de dang ky engine.
    */
   public String name();
}
