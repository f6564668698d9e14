package com.mservice.pay.processor.notallinone;

import com.mservice.pay.models.PayConfirmationResponse;
import com.mservice.shared.sharedmodels.Environment;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the MoMo SDK's payment confirmation call.
 */
public class PayConfirmation {
	public static PayConfirmationResponse process(Environment env, String partnerRefId, String requestType, String requestId,
			String momoTransId, String customerNumber, String description) throws Exception {
		Map<String, Object> fields = new HashMap<>();
		fields.put("partnerRefId", partnerRefId);
		fields.put("requestType", requestType);
		fields.put("requestId", requestId);
		fields.put("momoTransId", momoTransId);
		fields.put("customerNumber", customerNumber);
		fields.put("description", description);
		return env.post(fields, PayConfirmationResponse.class);
	}
}
