package com.inet.xportal.module.web.api;

import com.inet.xportal.module.web.bo.FirmInformationBO;
import com.inet.xportal.module.web.bo.PaymentTransactionBO;
import com.inet.xportal.module.web.model.FirmInformation;
import com.inet.xportal.module.web.model.PaymentTransaction;
import com.inet.xportal.web.context.WebContext;

import java.util.UUID;

import net.sf.json.JSONObject;

/**
 * Stand-in for the host's management services: firm lookup and storing a submitted payment.
 */
public enum MngmFactoryManager {
	INSTANCE;

	private final MngmService service = new MngmService();

	public MngmService service() {
		return service;
	}

	public static class MngmService {
		public FirmInformation organization(Object context, String organId) {
			return WebContext.INSTANCE.cache().getBean(FirmInformationBO.class).loadByOrganId(organId);
		}

		public PaymentTransaction payment(Object context, String firmCode, JSONObject data) {
			PaymentTransaction tx = new PaymentTransaction();
			tx.setUuid(UUID.randomUUID().toString());
			tx.setTransactionId(data.optString("transaction"));
			tx.setFirmCode(firmCode);
			tx.setPaymentMethod(data.optString("method"));
			tx.setAmount(data.optDouble("amount", 0));
			tx.setCurrencyCode(data.optString("currencyCode"));
			tx.setDetail(JSONObject.fromObject(data));
			tx.setPayeer(data.has("payeer") ? JSONObject.fromObject(data.get("payeer")) : new JSONObject());
			tx.setResponseID(data.optString("responseID", null));
			tx.setResponseText(data.optString("responseText", null));
			tx.setCallbackUrl(data.optString("callbackUrl", null));
			tx.setActionService(data.optString("actionService", null));
			tx.setActionAppname(data.optString("actionAppname", null));
			tx.setPaidTime(System.currentTimeMillis());
			WebContext.INSTANCE.cache().getBean(PaymentTransactionBO.class).add(tx);
			return tx;
		}
	}
}
