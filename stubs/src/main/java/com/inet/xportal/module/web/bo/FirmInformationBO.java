package com.inet.xportal.module.web.bo;

import com.inet.xportal.module.web.model.FirmInformation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host's firm store, kept in memory and filled by the runner from a JSON file.
 */
public class FirmInformationBO {
	private final Map<String, FirmInformation> firms = new ConcurrentHashMap<>();

	public void add(FirmInformation firm) {
		firms.put(firm.getOrganId(), firm);
	}

	public FirmInformation loadByOrganId(String organId) {
		return organId == null ? null : firms.get(organId);
	}
}
