/*
 * Shared string constants: JSON field names used in signed messages, status labels, and the keys
 * for looking up payment-method configuration in attribute maps, such as endpoint, merchant id,
 * secret key, timeouts and retries.
 */
package com.api.dvcqg.payment.constant;

public interface Constants {
    String DVCQG_PAYMENT = "DVCQGPAYMENT";
    String AUTH_CODE = "MaXacThuc";
    String STATUS_SUCCESS = "SUCCESS";
    String STATUS_FAIL = "FAIL";

    /**
     * Keys read from a method's attribute map, for example by RequestBuilder and the data
     * services.
     */
    String SERVICE_ENDPOINT = "service_EndPoint";
    String SERVICE_MERCHANT_ID = "service_MerchantId";
    String SERVICE_URL_VIEW_BILL = "service_UrlViewBill";
    String SERVICE_VERSION = "service_Version";
    String SERVICE_SECRET_KEY = "service_SecretKey";
    String SERVICE_ENVIRONMENT = "service_Environment";

    String ENV_UAT = "UAT";

    String SERVICE_INIT = "service_init";
    String SERVICE_GETBILL = "service_getBill";
    String SERVICE_REPORT = "service_report";
    String SERVICE_URL_CALLBACK = "url_callback";
    String HTTP_CONNECTION_TIMEOUT = "http_ConnectionTimeOut";
    String HTTP_RETRY = "http_Retry";
    String HTTP_READ_TIMEOUT = "http_ReadTimeOut";
    String HTTP_MAX_CONNECTION = "http_MaxConnection";

}
