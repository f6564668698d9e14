/*
 * Builds a static registry that maps payment method names to engine classes. The annotation
 * scanner hands each candidate class name to analysis, which records classes carrying
 * PaymentService under the annotation's name. Later, engine creates a new instance for a
 * PaymentMethod whose method string matches a registered name. Only analysis fills the map, so
 * lookups made before scanning find nothing.
 */
package com.inet.xportal.payment.annotation;

import com.inet.xportal.module.web.model.PaymentMethod;
import com.inet.xportal.payment.ProcessEngine;
import com.inet.xportal.web.annotation.XPortalAnnotationScanner;
import com.inet.xportal.web.scanner.AnnotationScanner;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.shiro.util.ClassUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XPortalAnnotationScanner(annotations = {"com.inet.xportal.payment.annotation.PaymentService"})
public class PaymentScanner extends AnnotationScanner {

   private static final Logger logger = LoggerFactory.getLogger(PaymentScanner.class);
   // Keyed by PaymentService.name(); a second class with the same name replaces the first.
   private static final Map<String, Class<?>> engines = new HashMap<>();

   ///////////////////////////////////////////////////////////////////////////////////////////////////////
   /////////////////////////////////// STATIC METHOD   ///////////////////////////////////////////////////
   ///////////////////////////////////////////////////////////////////////////////////////////////////////
   public static Collection<String> getMerchants() {
      // Returns the map's live key view, not a copy; its order follows HashMap hashing, not
      // registration.
      return engines.keySet();
   }

   public static ProcessEngine<?> engine(PaymentMethod method, String currencyUnit) {
      // Returns null for a null method, an empty registry or an unregistered name, and callers
      // must handle that.
      if (method == null || engines.size() <= 0 || !engines.containsKey(method.getMethod())) return null;
      // Each call builds a new engine with method and currencyUnit passed as constructor
      // arguments, so no instance is shared between calls.
      return (ProcessEngine<?>) ClassUtils.newInstance(engines.get(method.getMethod()), method, currencyUnit);
   }

   ///////////////////////////////////////////////////////////////////////////////////////////////////////
   /////////////////////////////////// OVERRIDE METHOD  ///////////////////////////////////////////////////
   ///////////////////////////////////////////////////////////////////////////////////////////////////////
   @Override
   public void analysis(String className) {
      Class<?> clazz = ClassUtils.forName(className);
      if (clazz.isAnnotationPresent(PaymentService.class)) {
         PaymentService annotation = clazz.getAnnotation(PaymentService.class);
         try {
            logger.debug("PaymentScanner {}: {}", annotation.name(), clazz);
            engines.put(annotation.name(), clazz);
         } catch (Exception e) {
            logger.error("newInstance {} fail !...", annotation.name());
         }
      }
   }
}
