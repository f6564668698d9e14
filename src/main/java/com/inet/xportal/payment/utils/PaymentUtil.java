/*
 * Helpers for building payment requests: signing selected fields with a secret, hex MD5 and
 * SHA-256 digests, URL query strings (optionally encrypted), and reading or setting optional
 * attributes. Every method is static; the only outside state read is ProcessEngine.secureKeys and
 * the shared encryption instance.
 */
package com.inet.xportal.payment.utils;

import com.inet.xportal.module.web.model.PaymentMethod;
import com.inet.xportal.payment.ProcessEngine;
import com.inet.xportal.web.owasp.TrippleDesManager;
import com.inet.xportal.web.util.HttpRequestUtil;
import com.inet.xportal.web.util.XParamUtils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.shiro.util.CollectionUtils;
import org.apache.shiro.util.StringUtils;

public class PaymentUtil {

    /**
     * Joins the values named in ProcessEngine.secureKeys with "|", in that list's order, then
     * appends the secret key and returns the lowercase SHA-256 hex. A missing field contributes an
     * empty value, so keys [A, B] with only B=7 hash "|7|secret".
     */
    public static  final String hashSHA256(JSONObject dataSign, String secretKey) throws Exception {
        if (!StringUtils.hasLength(secretKey)) {
            throw new IllegalArgumentException("SecretKey is null");
        }
        if (null == dataSign) {
            throw new IllegalArgumentException("Data sign is null");
        }

        StringBuilder builder = new StringBuilder();
        for (String securityParam: ProcessEngine.secureKeys) {
            if ("PaymentCode".equals(securityParam) && dataSign.containsKey("PaymentCode")) {
                builder.append(dataSign.getOrDefault(securityParam, "").toString()).append("|");
            } else {
                builder.append(dataSign.getOrDefault(securityParam, "").toString()).append("|");
            }
        }
        builder.append(secretKey);

        return DigestUtils.sha256Hex(builder.toString());
    }

    /**
     * Splits an expiry such as "12/25" into ["12","25"]. Text with no slash gives one element, and
     * null or empty input gives null.
     */
    public static String[] cardExpiredPattern(String cardExpired) {
        return StringUtils.hasLength(cardExpired) ? cardExpired.split("/") : null;
    }

    /**
     * Pairs follow the map's iteration order. Only the values are URL-encoded; keys are written as
     * they are.
     */
    public static String queryString(Map<String, String> params) {
        StringBuilder builder = new StringBuilder("");
        String delimiter = "";
        for (String key : params.keySet()) {
            builder.append(delimiter).append(String.format("%s=%s", key, HttpRequestUtil.urlEncode(params.get(key))));
            delimiter = "&";
        }
        return builder.toString();
    }

    public static String queryStringSecured(Map<String, String> params) {
        StringBuilder builder = new StringBuilder("");
        String delimiter = "";
        for (String key : params.keySet()) {
            builder.append(delimiter).append(String.format("%s=%s", key, HttpRequestUtil.urlEncode(params.get(key))));
            delimiter = "&";
        }

        String sign  = builder.toString();

        // An empty map yields an empty string, which is returned without encryption.
        if (StringUtils.hasLength(sign)) {
            try {
                sign = TrippleDesManager.INSTANCE.secure().encrypt(null, sign);
            } catch (Throwable t ) {
                throw new IllegalStateException("Unable to encrypt query string", t);
            }

        }
        return sign;
    }

    /**
     * Returns an empty string when the model has no attribute map or lacks the key.
     */
    public static String getAttribute(PaymentMethod paymentMethodModel, String key) {
        if (paymentMethodModel.getAttributes() != null && paymentMethodModel.getAttributes().containsKey(key)) {
            return paymentMethodModel.getAttributes().get(key);
        }
        return "";
    }

    public static void setAttribute(JSONObject requestData, String key, String value) {
        // Null or empty values are skipped, so an existing key is not overwritten with a blank.
        if (null != requestData && StringUtils.hasLength(value)) {
            requestData.put(key, value);
        }
    }

    public static String md5(String input) {
        String md5 = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");

            byte[] input_bytes = input.getBytes("UTF-8");
            byte[] thedigest = md.digest(input_bytes);

            StringBuilder sb = new StringBuilder(2 * thedigest.length);
            // Each byte widens to a sign-extended int, so masking with 0xff is needed: byte -1
            // becomes 255 and prints "ff" rather than "ffffffff". The %02x format keeps the
            // leading zero.
            for (int b : thedigest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            md5 = sb.toString();

        } catch (Exception ex) {
            // Any failure, including a null input, returns an empty string rather than throwing.
            md5 = "";
        }

        return md5;
    }

    public  static String sha256(String input) {
        String sha256 = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");

            //Add input bytes to digest
            byte[] bytes = input.getBytes("UTF-8");
            md.update(bytes);

            //Get the hash's bytes
            byte[] bytesOfMessage = md.digest();

            //Convert it to hexadecimal format
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < bytesOfMessage.length; i++) {
                String hex = Integer.toHexString(0xff & bytesOfMessage[i]);
                // toHexString drops leading zeros, so byte 0x0a gives "a" and is padded to "0a" to
                // keep two digits per byte.
                if(hex.length() == 1) sb.append('0');
                sb.append(hex);
            }

            sha256 = sb.toString();
        }
        catch(Exception ex){
            // As in md5, any failure yields an empty string.
            sha256 = "";
        }

        return sha256;
    }

    /**
     * Returns a two-element array: the raw key=value pairs joined by "&" for hashing, and the same
     * pairs URL-encoded for a query string. Keys are sorted alphabetically, so keys {b, a} are
     * emitted a first. Null or empty values are left out of both strings.
     */
    public static String[] hashFields(Map<String, ?> fields) {

        if (CollectionUtils.isEmpty(fields)) {
            // A null or empty map gives two empty strings.
            return new String[] {"", ""};
        }

        try {
            // Create a list of the keys from the dictionary
            List<String> keys = new ArrayList<>(fields.keySet());
            // Sort the array of keys in alphabetical order
            Collections.sort(keys);
            StringBuilder hashData = new StringBuilder();
            StringBuilder queryData = new StringBuilder();
            Iterator<String> iterator = keys.iterator();

            while(iterator.hasNext()) {
                String fieldName = iterator.next();
                String fieldValue = XParamUtils.getString(fields.get(fieldName));
                if (fieldValue != null && fieldValue.length() > 0) {
                    hashData.append(fieldName);
                    hashData.append('=');
                    hashData.append(fieldValue);
                    queryData.append(URLEncoder.encode(fieldName, StandardCharsets.US_ASCII.toString()));
                    queryData.append('=');
                    // Only the query part is encoded: a value "x y" stays as is in the hash part
                    // but becomes "x+y" here.
                    queryData.append(URLEncoder.encode(fieldValue, StandardCharsets.US_ASCII.toString()));
                    if (iterator.hasNext()) {
                        queryData.append('&');
                        hashData.append('&');
                    }
                }
            }

            return new String[]{hashData.toString(), queryData.toString()};
        } catch (Throwable t) {
            // Any failure also collapses to two empty strings.
            return new String[] {"", ""};
        }

    }

}
