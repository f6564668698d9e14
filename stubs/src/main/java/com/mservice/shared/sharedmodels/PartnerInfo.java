package com.mservice.shared.sharedmodels;

/**
 * Stand-in for the MoMo SDK's partner credentials (the SDK is not served by any registry).
 */
public class PartnerInfo {
	private final String partnerCode;
	private final String accessKey;
	private final String secretKey;

	public PartnerInfo(String partnerCode, String accessKey, String secretKey) {
		this.partnerCode = partnerCode;
		this.accessKey = accessKey;
		this.secretKey = secretKey;
	}

	public String getPartnerCode() {
		return partnerCode;
	}

	public String getAccessKey() {
		return accessKey;
	}

	@Override
	public String toString() {
		return "PartnerInfo{partnerCode=" + partnerCode + "}";
	}
}
