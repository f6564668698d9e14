/*
 * Base class for MoMo data services. It adds an injected transaction store and, when the bean
 * initialises, fills a class-wide JSON map of reply texts keyed by status code. initProperties
 * reads the message properties resource, splits it into lines, and keeps each trimmed key=value
 * pair, so every subclass shares one lookup table.
 */
package com.api.mono.payment.dataservice;

import com.api.inet.payment.dataservice.PaymentAbstractDataservice;
import com.inet.xportal.module.web.bo.PaymentTransactionBO;
import com.inet.xportal.web.interfaces.BeanInitiateInvoke;
import com.inet.xportal.web.util.ResourceUtil;

import javax.inject.Inject;

import net.sf.json.JSONObject;

import org.apache.shiro.util.StringUtils;

public abstract class MoMoAbstractService extends PaymentAbstractDataservice implements BeanInitiateInvoke{

	protected static JSONObject message;
	@Inject
	protected PaymentTransactionBO transactionBO;
	
	@Override
	public void init() {
		logger.info("Init Bean MoMoAbstractService");
		initProperties();
	}
	
	public static void initProperties() {
		logger.info("Load momo message from momo-status-vi.properties");
		// The map is created only once and then reused, so a second call puts the same keys again;
		// a key that appears twice keeps its later value.
		if(message==null) message = new JSONObject();
		try {
			String config = ResourceUtil.getResourceAsString("momo-message-vi.properties");
			logger.debug("found resource length {}", config.length());
			String[] lines = config.split("\n");
			for (int i = 0; i <= lines.length - 1; i++) {
				String line = lines[i].trim();
				if (StringUtils.hasLength(line)) {
					// A line with no '=' or more than one '=' does not split into exactly two
					// parts and is skipped, as is a line whose key is empty.
					String[] keyValues = line.split("=");
					if (keyValues.length == 2 
							&& StringUtils.hasLength(keyValues[0])) {
						message.put(keyValues[0].trim(), keyValues[1].trim());
					}
				}
			}
		} catch (Exception e) {
			logger.error("read reource fail ", e);
		}
		
	}
}
