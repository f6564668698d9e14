package com.inet.xportal.nosql.web.discovery;

import com.inet.xportal.nosql.web.model.SiteDataModel;
import com.inet.xportal.nosql.web.model.SubFirmProfile;
import com.inet.xportal.web.action.AbstractBaseAction;
import com.inet.xportal.web.interfaces.DataServiceMarker;

import java.util.Map;

import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the host's data service base with service discovery. Other host applications are not
 * here, so a discovery call finds no service.
 */
public abstract class DiscoveryMethodDataservice extends DataServiceMarker {
	protected static final Logger logger = LoggerFactory.getLogger(DiscoveryMethodDataservice.class);

	protected void amountBuiler(JSONObject body, AbstractBaseAction action, Map<String, Object> params) {
	}

	protected void paymentRequestCommit(SiteDataModel siteDataModel, SubFirmProfile firms, JSONObject body,
			AbstractBaseAction action, Map<String, Object> params) {
	}

	/** The record written to the system log for a data service's result. */
	protected JSONObject systemLogBuilder(Object object) {
		JSONObject log = new JSONObject();
		log.put("service", getClass().getName());
		return log;
	}

	protected Object discovery(String appName, String service) throws Exception {
		throw new UnsupportedOperationException("No host application " + appName + " to serve " + service);
	}

	protected Object discovery(String appName, String target, String method, Object[] args) throws Exception {
		throw new UnsupportedOperationException("No host application " + appName + " to serve " + target + ":" + method);
	}

	/** Runs systemLogBuilder for the runner. */
	public final JSONObject systemLog(Object object) {
		return systemLogBuilder(object);
	}
}
