package com.mservice.pay.processor.notallinone;

import com.mservice.pay.models.PayConfirmationResponse;
import com.mservice.shared.sharedmodels.Environment;

/**
 * Stand-in for the MoMo SDK's payment confirmation call.
 */
public class PayConfirmation {
	/**
	 * Sent unsigned here; the MoMo SDK signs the request with the partner's secret key.
	 */
	public static PayConfirmationResponse process(Environment env, String partnerRefId, String requestType, String requestId,
			String momoTransId, String customerNumber, String description) throws Exception {
		return env.post(PayConfirmationResponse.class, "partnerRefId", partnerRefId, "requestType", requestType,
				"requestId", requestId, "momoTransId", momoTransId, "customerNumber", customerNumber, "description", description);
	}
}
