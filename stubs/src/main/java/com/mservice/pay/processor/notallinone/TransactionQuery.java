package com.mservice.pay.processor.notallinone;

import com.mservice.pay.models.TransactionQueryResponse;
import com.mservice.shared.sharedmodels.Environment;

/**
 * Stand-in for the MoMo SDK's transaction query call.
 */
public class TransactionQuery {
	/**
	 * publicKey is ignored here, while the MoMo SDK encrypts the request with it.
	 */
	public static TransactionQueryResponse process(Environment env, String partnerRefId, String requestId, String publicKey,
			String momoTransId, double version) throws Exception {
		return env.post(TransactionQueryResponse.class, "partnerRefId", partnerRefId, "requestId", requestId,
				"momoTransId", momoTransId, "version", version);
	}
}
