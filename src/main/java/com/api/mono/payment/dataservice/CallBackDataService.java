/*
 * Declares the MoMo payment data-service package and a class with no members.
 */
package com.api.mono.payment.dataservice;

public class CallBackDataService {

}
