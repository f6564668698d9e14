/*
 * Base for MoMo API clients that keeps one configuration map, chosen at construction, and exposes
 * each setting through a getter keyed by Constants. A null map falls back to a shared built-in
 * test map. Subclasses call createEnvironment with a request path to get the SDK Environment,
 * which combines endpoint plus path, the PartnerInfo from getPartnerInfo, and the target.
 */
package com.api.mono.payment;

import com.api.mono.constant.Constants;
import com.mservice.shared.sharedmodels.Environment;
import com.mservice.shared.sharedmodels.PartnerInfo;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractMoMoAPI {
    private final static Logger logger = LoggerFactory.getLogger(AbstractMoMoAPI.class);
    /**
     * Shared by every instance built with a null map. It sets no access key, notify or return URL,
     * store id or store name, so those getters return null in that mode.
     */
    private static Map<String,String> defaultMap = new HashMap<>();
    private final Map<String,String> configurationMap;
    static {
        defaultMap.put(Constants.SERVICE_ENDPOINT, "https://test-payment.momo.vn");
        defaultMap.put(Constants.SERVICE_PARTNER_CODE, "MOMO_PARTNER_CODE_PLACEHOLDER");
        defaultMap.put(Constants.SERVICE_VERSION, "2.0");
        defaultMap.put(Constants.SERVICE_PUBLIC_KEY, "MOMO_PUBLIC_KEY_PLACEHOLDER");
        defaultMap.put(Constants.SERVICE_SECRET_KEY, "MOMO_SECRET_KEY_PLACEHOLDER");
        defaultMap.put(Constants.SERVICE_TARGET, "dev");
    }

    public AbstractMoMoAPI(Map<String, String> map) {
        if(null == map){
            logger.info("MoMo does not config, system will load default using for testing not product ........");
            this.configurationMap = defaultMap;

        }else {
            // The caller's map is kept by reference, not copied, so later edits to it are visible
            // through the getters.
            this.configurationMap = map;
        }
    }

    public String getMomoEndpoint() {
        return configurationMap.get(Constants.SERVICE_ENDPOINT);
    }

    public String getSecretKey() {
        return configurationMap.get(Constants.SERVICE_SECRET_KEY);
    }

    public String getAccessKey() {
        return configurationMap.get(Constants.SERVICE_ACCESS_KEY);
    }

    public String getPublicKey() {
        return configurationMap.get(Constants.SERVICE_PUBLIC_KEY);
    }

    public String getNotifyURL() {
        return configurationMap.get(Constants.SERVICE_NOTIFY_URL);
    }

    public String getReturnURL() {
        return configurationMap.get(Constants.SERVICE_RETURN_URL);
    }

    public String getStoreId() {
        return configurationMap.get(Constants.SERVICE_STORE_ID);
    }

    public String getStoreName() {
        return configurationMap.get(Constants.SERVICE_STORE_NAME);
    }

    public String getPartnerCode() {
        return configurationMap.get(Constants.SERVICE_PARTNER_CODE);
    }

    /**
     * Falls back to "2.0" only when the key is absent. A stored value such as "2" gives 2.0, while
     * a non-numeric one throws NumberFormatException.
     */
    public double getVersion() {
        return Double.parseDouble(configurationMap.getOrDefault(Constants.SERVICE_VERSION, "2.0"));
    }

    public String getTarget() {
        return configurationMap.get(Constants.SERVICE_TARGET);
    }

    protected PartnerInfo getPartnerInfo() {
        System.out.println(">> PartnerInfo");
        System.out.println("PartnerCode: " + getPartnerCode());
        System.out.println("AccessKey:" + getAccessKey());
        // The secret key is masked in the printout but passed unmasked to PartnerInfo.
        System.out.println("SecretKey:" + "******");
        return new PartnerInfo(getPartnerCode(), getAccessKey(), getSecretKey());
    }

    protected Environment createEnvironment(String path) {
        System.out.println(getMomoEndpoint() + path);
        System.out.println(getPartnerInfo());
        System.out.println(getTarget());
        System.out.println(">>>>>>>>>>> Environment >>>");
        return new Environment(getMomoEndpoint() + path, getPartnerInfo(), getTarget());
    }
}
