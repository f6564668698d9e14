package com.inet.xportal.module.web.bo;

import com.inet.xportal.module.web.model.PaymentTransaction;
import com.inet.xportal.xdb.query.impl.QueryImpl;
import com.inet.xportal.xdb.query.impl.UpdateImpl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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

	/** Finds a transaction by its transaction id. */
	public PaymentTransaction loadTransaction(String transactionId) {
		return records.stream().filter(tx -> transactionId != null && transactionId.equals(tx.getTransactionId())).findFirst().orElse(null);
	}

	public void update(UpdateImpl update, QueryImpl query) {
		records.stream().filter(query::matches).forEach(update::apply);
	}

	public void update(String uuid, PaymentTransaction transaction) {
		records.replaceAll(tx -> tx.getUuid().equals(uuid) ? transaction : tx);
	}
}
