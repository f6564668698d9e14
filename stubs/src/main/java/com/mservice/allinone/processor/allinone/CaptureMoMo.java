package com.mservice.allinone.processor.allinone;

import com.mservice.allinone.models.CaptureMoMoResponse;
import com.mservice.shared.sharedmodels.Environment;

/**
 * Stand-in for the MoMo SDK's wallet capture call.
 */
public class CaptureMoMo {
	public static CaptureMoMoResponse process(Environment env, String orderId, String requestId, String amount, String orderInfo,
			String returnUrl, String notifyUrl, String extraData) throws Exception {
		return env.post(CaptureMoMoResponse.class, "orderId", orderId, "requestId", requestId, "amount", amount,
				"orderInfo", orderInfo, "returnUrl", returnUrl, "notifyUrl", notifyUrl, "extraData", extraData);
	}
}
