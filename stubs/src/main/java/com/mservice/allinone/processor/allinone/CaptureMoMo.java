package com.mservice.allinone.processor.allinone;

import com.mservice.allinone.models.CaptureMoMoResponse;
import com.mservice.shared.sharedmodels.Environment;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the MoMo SDK's wallet capture call.
 */
public class CaptureMoMo {
	public static CaptureMoMoResponse process(Environment env, String orderId, String requestId, String amount, String orderInfo,
			String returnUrl, String notifyUrl, String extraData) throws Exception {
		Map<String, Object> fields = new HashMap<>();
		fields.put("orderId", orderId);
		fields.put("requestId", requestId);
		fields.put("amount", amount);
		fields.put("orderInfo", orderInfo);
		fields.put("returnUrl", returnUrl);
		fields.put("notifyUrl", notifyUrl);
		fields.put("extraData", extraData);
		return env.post(fields, CaptureMoMoResponse.class);
	}
}
