package com.inet.xportal.module.web.bo;

import com.inet.xportal.module.web.model.PaymentTransaction;
import com.inet.xportal.xdb.query.impl.QueryImpl;
import com.inet.xportal.xdb.query.impl.UpdateImpl;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.sf.json.JSONObject;

/**
 * Stand-in for the host's transaction store, kept in memory.
 */
public class PaymentTransactionBO {
	private final List<PaymentTransaction> records = new CopyOnWriteArrayList<>();

	public void add(PaymentTransaction transaction) {
		records.add(transaction);
	}

	public long count(QueryImpl query) {
		return records.stream().filter(query::matches).count();
	}

	public Object load(QueryImpl query) {
		return records.stream().filter(query::matches).findFirst().orElse(null);
	}

	/** Finds a transaction by its transaction id: a copy, as a store loads it, so only update saves changes. */
	public PaymentTransaction loadTransaction(String transactionId) {
		return records.stream().filter(tx -> transactionId != null && transactionId.equals(tx.getTransactionId())).findFirst()
				.map(PaymentTransactionBO::copy).orElse(null);
	}

	private static PaymentTransaction copy(PaymentTransaction transaction) {
		PaymentTransaction copy = new PaymentTransaction();
		try {
			for (Field field : PaymentTransaction.class.getDeclaredFields()) {
				field.setAccessible(true);
				Object value = field.get(transaction);
				field.set(copy, value instanceof JSONObject ? JSONObject.fromObject(value) : value);
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		return copy;
	}

	public void update(UpdateImpl update, QueryImpl query) {
		records.stream().filter(query::matches).forEach(update::apply);
	}

	public void update(String uuid, PaymentTransaction transaction) {
		records.replaceAll(tx -> tx.getUuid().equals(uuid) ? transaction : tx);
	}
}
