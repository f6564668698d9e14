package com.mservice.pay.processor.notallinone;

import com.mservice.pay.models.POSPayResponse;
import com.mservice.shared.sharedmodels.Environment;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the MoMo SDK's POS payment call.
 */
public class POSPay {
	public static POSPayResponse process(Environment env, String partnerRefId, long amount, String storeId, String storeName,
			String publicKey, String description, String paymentCode, double version, int payType) throws Exception {
		Map<String, Object> fields = new HashMap<>();
		fields.put("partnerRefId", partnerRefId);
		fields.put("amount", amount);
		fields.put("storeId", storeId);
		fields.put("storeName", storeName);
		fields.put("description", description);
		fields.put("paymentCode", paymentCode);
		fields.put("version", version);
		fields.put("payType", payType);
		return env.post(fields, POSPayResponse.class);
	}
}
