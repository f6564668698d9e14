/*
 * Holds the key names used to read MoMo settings from a payment method's configuration map. It
 * also holds the request-type field name and the values that choose which payment flow runs.
 * AbstractMoMoAPI, MoMoAttribute and MonoPaymentProcess look values up by these keys, so renaming
 * a key changes which stored setting is found.
 */
package com.api.mono.constant;

public class Constants {
    /* api standard argument */
    public static final String SERVICE_ENDPOINT = "service_EndPoint";
    public static final String SERVICE_PARTNER_CODE = "service_PartnerCode";
    public static final String SERVICE_VERSION = "service_Version";
    public static final String SERVICE_PUBLIC_KEY = "service_PublicKey";
    public static final String SERVICE_ACCESS_KEY = "service_AccessKey";
    public static final String SERVICE_SECRET_KEY = "service_SecretKey";
    public static final String SERVICE_NOTIFY_URL = "service_NotifyURL";
    public static final String SERVICE_RETURN_URL = "service_ReturnURL";
    public static final String SERVICE_STORE_ID = "service_StoreId";
    public static final String SERVICE_STORE_NAME = "service_StoreName";
    public static final String SERVICE_TARGET = "service_Target";


    /* api special argument */
    public static final String MOMO_REQUEST_TYPE = "requestType";



    /* define moMo payment type */
    public static final String MONO_REQUEST_TYPE_CAPTURE_MOMO = "captureMoMoWallet";
    /**
     * POS and POS_QR are compared exactly against the detail's requestType, and any other value
     * runs neither flow.
     */
    public static final String MONO_REQUEST_POS_PAY = "POS";
    public static final String MONO_REQUEST_POS_QR_PAY = "POS_QR";

}
