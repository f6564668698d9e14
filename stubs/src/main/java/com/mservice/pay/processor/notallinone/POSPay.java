package com.mservice.pay.processor.notallinone;

import com.mservice.pay.models.POSPayResponse;
import com.mservice.shared.sharedmodels.Environment;

/**
 * Stand-in for the MoMo SDK's POS payment call.
 */
public class POSPay {
	/**
	 * publicKey is ignored in this stub, unlike the MoMo SDK, which uses it to RSA-encrypt the
	 * payment data into the request's hash field.
	 */
	public static POSPayResponse process(Environment env, String partnerRefId, long amount, String storeId, String storeName,
			String publicKey, String description, String paymentCode, double version, int payType) throws Exception {
		return env.post(POSPayResponse.class, "partnerRefId", partnerRefId, "amount", amount, "storeId", storeId,
				"storeName", storeName, "description", description, "paymentCode", paymentCode, "version", version,
				"payType", payType);
	}
}
