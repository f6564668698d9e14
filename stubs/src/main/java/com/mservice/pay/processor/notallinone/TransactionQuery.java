package com.mservice.pay.processor.notallinone;

import com.mservice.pay.models.TransactionQueryResponse;
import com.mservice.shared.sharedmodels.Environment;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the MoMo SDK's transaction query call.
 */
public class TransactionQuery {
	public static TransactionQueryResponse process(Environment env, String partnerRefId, String requestId, String publicKey,
			String momoTransId, double version) throws Exception {
		Map<String, Object> fields = new HashMap<>();
		fields.put("partnerRefId", partnerRefId);
		fields.put("requestId", requestId);
		fields.put("momoTransId", momoTransId);
		fields.put("version", version);
		return env.post(fields, TransactionQueryResponse.class);
	}
}
