package com.inet.xportal.module.web.bo;

import com.inet.xportal.module.web.model.PaymentMethod;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * Stand-in for the host's payment method store, kept in memory.
 */
public class PaymentMethodBO {
	private final List<PaymentMethod> records = new CopyOnWriteArrayList<>();

	public PaymentMethod loadByMethod(String firmCode, String method) {
		return records.stream().filter(m -> m.getFirmCode().equals(firmCode) && m.getMethod().equals(method)).findFirst().orElse(null);
	}

	public Object load(String uuid) {
		return records.stream().filter(m -> m.getUuid().equals(uuid)).findFirst().orElse(null);
	}

	/** The names of the methods registered for a firm. */
	public List<String> methods(String firmCode) {
		return records.stream().filter(m -> m.getFirmCode().equals(firmCode)).map(PaymentMethod::getMethod).collect(Collectors.toList());
	}

	public PaymentMethod add(PaymentMethod method) {
		method.setUuid(UUID.randomUUID().toString());
		records.add(method);
		return method;
	}

	public PaymentMethod update(String uuid, PaymentMethod method) {
		method.setUuid(uuid);
		records.replaceAll(m -> m.getUuid().equals(uuid) ? method : m);
		return method;
	}

	public PaymentMethod remove(String uuid) {
		PaymentMethod method = (PaymentMethod) load(uuid);
		records.remove(method);
		return method;
	}
}
