package com.mservice.pay.models;

/**
 * Stand-in for the MoMo SDK's transaction query reply; no member is used.
 */
public class TransactionQueryResponse {
}
