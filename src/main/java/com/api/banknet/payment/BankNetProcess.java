/*
 * Starts a payment with a SOAP web service by sending goods and cost data, and returns the parsed
 * reply as a Result. initiateVerification collects name/value pairs in an integer-keyed map,
 * filling it from the request JSON and the payment method's attributes. It signs selected values
 * with an MD5 Trans_key, and createSOAPRequest wraps the pairs in a Send_GoodInfo body. The call
 * goes to the configured endpoint, and reponseParser maps the pipe-separated answer into a code, a
 * status and a text. The request JSON is changed along the way: paymentTxId moves sequence_id
 * under transaction, and the summed amount is written back under amount.
 */
package com.api.banknet.payment;

import com.inet.xportal.module.web.data.PaymentStatus;
import com.inet.xportal.module.web.model.PaymentMethod;
import com.inet.xportal.payment.ProcessEngine;
import com.inet.xportal.payment.annotation.PaymentService;
import com.inet.xportal.payment.data.Customer;
import com.inet.xportal.payment.data.ECheck;
import com.inet.xportal.payment.data.Result;
import com.inet.xportal.payment.utils.PaymentUtil;
import com.inet.xportal.web.util.HttpRequestUtil;
import com.inet.xportal.web.util.XParamUtils;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

import net.sf.json.JSONObject;

import org.apache.shiro.util.CollectionUtils;
import org.apache.shiro.util.StringUtils;

@PaymentService(name = "BANKNET")
public class BankNetProcess extends ProcessEngine<BankNetProcess> {

    /**
     * Key names read from the request JSON.
     */
    public static final String ATTRIBUTE_SEQUENCE_ID = "sequence_id";
    public static final String ATTRIBUTE_GOOD_CODE = "good_code";
    public static final String ATTRIBUTE_DESCRIPTION = "xml_description";
    public static final String ATTRIBUTE_QUERYSTRING_CODE = "querystring_code";

    /**
     * Key names read from the payment method's attributes; attributes() advertises them together
     * with the endpoint key.
     */
    public static final String ATTRIBUTE_SUCCESS_URL = "successURL";
    public static final String ATTRIBUTE_FAIL_URL = "failURL";
    public static final String ATTRIBUTE_COUNTRY_CODE = "countryCode";

    public BankNetProcess(PaymentMethod paymentMethod, String currencyCode) {
        super(paymentMethod, currencyCode);
    }

    @Override
    public List<String> attributes() {
        return CollectionUtils.asList(URL_ENDPOINT, ATTRIBUTE_SUCCESS_URL, ATTRIBUTE_FAIL_URL, ATTRIBUTE_COUNTRY_CODE);
    }

    @Override
    protected String paymentTxId(JSONObject paymentMetaData) {
        // An existing transaction entry wins, so repeated calls return the same id.
        Object txid = getValue(paymentMetaData, "transaction", null);
        if (txid != null) {
            return XParamUtils.getString(txid);
        }
        String sequenceId = XParamUtils.getString(getValue(paymentMetaData, ATTRIBUTE_SEQUENCE_ID, null));
        if (sequenceId != null) {
            // Moves the value rather than copying it, so afterwards sequence_id is absent and the
            // first branch serves later calls.
            paymentMetaData.put("transaction", paymentMetaData.remove(ATTRIBUTE_SEQUENCE_ID));
        }
        // Empty string when neither key has a value.
        return XParamUtils.getString(sequenceId, "");
    }

    @Override
    protected Result initiateVerification(String agent, JSONObject paymentMetaData) {
        Result result = new Result();
        result.setAgentID(agent);
        if (method == null) {
            result.setResponseCode(PaymentStatus.FAIL.name());
            result.setResponseText("Token is empty!");
            return result;
        }
        // APPROVED is the preset status; it changes only when a parsed response or a caught error
        // overwrites it.
        result.setResponseCode(PaymentStatus.APPROVED.name());
        String soapUri = null;
        SOAPConnection soapConnection = null;
        String[] responseParser = null;
        try {
            // Submit payment request to BankNet
            final HashMap<Integer, String[]> request = new HashMap<>();
            // textPad gathers the signed values in a fixed order: transaction id, merchant code,
            // short good code, net cost, ship fee, tax, and finally the merchant key.
            String transactionId = paymentTxId(paymentMetaData);
            String textPad = transactionId;
            logger.debug("Merchant_trans_id {}", textPad);
            // The map keys run 0 to 10 without gaps, because createSOAPRequest looks them up by
            // counting from 0 to size minus 1.
            request.put(0, getArray("Merchant_trans_id", textPad));
            textPad += method.getMerchantId();
            logger.debug("Merchant_code {}", method.getMerchantId());
            request.put(1, getArray("Merchant_code", method.getMerchantId()));
            String countryCode = PaymentUtil.getAttribute(method, ATTRIBUTE_COUNTRY_CODE);
            if (!StringUtils.hasLength(countryCode)) {
                // Default used when the method has no country code; the country code is not part
                // of the signed textPad.
                countryCode = "+84";
            }
            request.put(2, getArray("Country_code", countryCode));
            String goodCode = XParamUtils.getString(ATTRIBUTE_GOOD_CODE, paymentMetaData);
            if (!StringUtils.hasLength(goodCode)) {
                // Default used when the request JSON has no good_code.
                goodCode = "0000198723456";
            }
            // Good_code must be shorter than 20 characters, so only its beginning is sent
            String shortGoodCode = goodCode;
            if (goodCode.length() >= 20) {
                // Keeps the first 19 characters, so a 25-character code is sent and signed as its
                // 19-character prefix.
                shortGoodCode = goodCode.substring(0, 19);
            }
            textPad += shortGoodCode;
            logger.debug("Good_code: {}", shortGoodCode);
            request.put(3, getArray("Good_code", shortGoodCode));
            // The description starts from the full, untruncated good code, joined to any
            // xml_description text with " - ".
            String xml_description = goodCode;
            String description = XParamUtils.getString(ATTRIBUTE_DESCRIPTION, paymentMetaData);
            if (StringUtils.hasLength(description)) {
                xml_description += " - " + description;
            }
            logger.debug("Xml_description: {}", xml_description);
            request.put(4, getArray("Xml_description", xml_description));

            //SUMARY VALUE
            float net_cost = XParamUtils.getFloat(getValue(paymentMetaData, "net_cost", null), 0.0f);
            // vndFormat drops the decimal part and any commas, so a string such as "1500.0"
            // becomes "1500".
            String rate = vndFormat(XParamUtils.getString(net_cost));
            logger.debug("Net_cost (VND) : {}", rate);
            // Applying vndFormat a second time changes nothing, since its output already has no
            // dot or comma.
            textPad += vndFormat(rate);
            request.put(5, getArray("Net_cost", rate));

            float ship_fee = XParamUtils.getFloat(getValue(paymentMetaData, "ship_fee", null), 0.0f);
            rate = vndFormat(XParamUtils.getString(ship_fee));
            logger.debug("Ship_fee (VND) : {}", rate);
            textPad += rate;
            request.put(6, getArray("Ship_fee", rate));

            float tax_fee = XParamUtils.getFloat(getValue(paymentMetaData, "tax_fee", null), 0.0f);
            rate = vndFormat(XParamUtils.getString(tax_fee));
            logger.debug("Tax (VND) : {}", rate);
            textPad += rate;
            request.put(7, getArray("Tax", rate));
            //update payment amount requirement
            paymentMetaData.put("amount", net_cost + ship_fee + tax_fee);

            String queryString = "";
            if (StringUtils.hasLength(transactionId)) {
                // Built only when a transaction id exists. It reads the amount after the sum of
                // the three costs has been stored, so the redirect carries the total.
                queryString = HttpRequestUtil.queryStringSecured(null, "?transaction=" + transactionId + "&amount=" + paymentAmount(paymentMetaData));
            }
            // The same query string is appended to both the success and fail URLs; neither URL is
            // part of the signature.
            request.put(8, getArray("Url_success", PaymentUtil.getAttribute(method, ATTRIBUTE_SUCCESS_URL) + queryString));
            request.put(9, getArray("Url_fail", PaymentUtil.getAttribute(method, ATTRIBUTE_FAIL_URL) + queryString));
            textPad += method.getMerchantKey();
            // The merchant key is appended last and only enters the hash, never the request
            // itself.
            request.put(10, getArray("Trans_key", md5(textPad)));

            // Define service endpoint and execute the request
            soapUri = PaymentUtil.getAttribute(method, URL_ENDPOINT);
            logger.debug("Url_EndPoint: {}", soapUri);
            // An empty endpoint aborts before any connection is opened, and the catch block turns
            // this into FAIL.
            if (!StringUtils.hasLength(soapUri)) {
                throw new Exception("Service endpoint Uri must be required!");
            }
            logger.debug("Creating SOAP Connection...");
            soapConnection = SOAPConnectionFactory.newInstance().createConnection();
            logger.debug("Call SOAP : {}", soapUri);
            // The endpoint URI serves as both the call target and the SOAPAction header.
            SOAPMessage soapResponse = soapConnection.call(createSOAPRequest(request, soapUri), soapUri);
            if (soapResponse != null) {
                logger.debug("SOAPMessage : {}", soapResponse);
                responseParser = reponseParser(soapResponse);
                // reponseParser always returns three elements, so this check only guards against a
                // null array.
                if (responseParser != null && responseParser.length == 3) {
                    // the result code
                    result.setCode(responseParser[1]);
                    // Element 0 becomes the response code, element 1 the code and element 2 the
                    // text.
                    result.setResponseCode(responseParser[0]);
                    result.setResponseText(responseParser[2]);
                }
            }
        } catch (Throwable throwable) {
            // Catching Throwable also covers parse failures inside reponseParser, such as a
            // non-numeric length.
            logger.error("Payment error: {}", throwable);
            result.setResponseCode(PaymentStatus.FAIL.name());
            result.setResponseText(throwable.getMessage());
        } finally {
            // The connection is closed on every path; a failure to close is ignored so the result
            // is still returned.
            if (soapConnection != null) {
                try {
                    soapConnection.close();
                } catch (SOAPException soapException) {
                }
            }
        }
        return result;
    }

    @Override
    public Result excution(String agent, ECheck eCheck, Customer customer, String longDescription, BigDecimal amount) {
        return null;
    }

    @Override
    public Result refund(String agent, String txid, String currencyCode, BigDecimal amount) {
        return null;
    }

    /**
     * Returns the lowercase hex MD5 of s, two characters for each of the 16 digest bytes.
     */
    protected final String md5(final String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // OR-ing 0x100 forces three hex digits and substring(1,3) keeps the last two, so
                // byte 0x0A gives "10a" and then "0a", with its leading zero kept.
                hexString.append(Integer.toHexString(0xFF & messageDigest[i] | 0x100).substring(1, 3));
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {

        }
        return s;
    }

    /**
     * Builds a two-element pair of element name and text value for the request map.
     */
    protected final String[] getArray(String key, String value) {
        String array[] = new String[2];
        array[0] = key;
        array[1] = value;
        return array;
    }

    /**
     * Turns each pair into a pgw-prefixed child of Send_GoodInfo, in key order from 0 upward.
     */
    protected SOAPMessage createSOAPRequest(final HashMap<Integer, String[]> request, String soapAction) throws Exception {
        logger.debug("start SOAP creating...");
        MessageFactory messageFactory = MessageFactory.newInstance();
        SOAPMessage soapMessage = messageFactory.createMessage();

        logger.debug("Build body of SOAP");
        SOAPPart soapPart = soapMessage.getSOAPPart();

        SOAPEnvelope envelope = soapPart.getEnvelope();
        // The pgw prefix declared here qualifies the body element and every child added below.
        envelope.addNamespaceDeclaration("pgw", "http://pgWebservices");

        /* Notice the use of the name of the namespace in the
             addChildElement methods.
          */
        SOAPBody soapBody = envelope.getBody();
        SOAPElement Send_GoodInfo = soapBody.addChildElement("Send_GoodInfo", "pgw");
        for (int i = 0; i <= request.size() - 1; i++) {
            String qr[] = request.get(i);
            SOAPElement soapElement = Send_GoodInfo.addChildElement(qr[0], "pgw");
            soapElement.addTextNode(qr[1]);
        }
        soapMessage.getMimeHeaders().addHeader("SOAPAction", soapAction);

        logger.debug("Save changes");
        // saveChanges must run after the body and headers are set, so that the message written out
        // and sent reflects them.
        soapMessage.saveChanges();

        // The message is serialized only for the debug log; the SOAPMessage object itself is what
        // gets sent.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        soapMessage.writeTo(out);
        String strMsg = new String(out.toByteArray());

        logger.debug("SOAP Message : {}", strMsg);

        return soapMessage;
    }

    protected String[] reponseParser(SOAPMessage message) throws Exception {
        // Reads the text of the first child of the body's first element, which must hold a
        // pipe-separated string.
        final String soapResponse = message.getSOAPPart().getEnvelope().getBody().getFirstChild().getFirstChild().getTextContent();
        logger.debug("Banknet result: {}", soapResponse);
        String arrSplit[] = soapResponse.split("\\|");
        String responseCode = null;
        String trans_code = null;
        String approve_english = null;
        String approve = null;
        String returnVal[] = null;
        // Exactly three parts are needed; any other count maps to status "99".
        if (arrSplit.length == 3) {
            responseCode = arrSplit[0];
            trans_code = arrSplit[1];
            approve_english = arrSplit[2];
            if (responseCode.equals("010")) {
                // The second part is the length of the approval text. For "010|4|ABCD1234" approve
                // becomes "ABCD" and the method returns {"00","ABCD1234","ABCD"}. A non-numeric or
                // too-large length throws.
                approve = approve_english.substring(0, Integer.valueOf(trans_code));
                returnVal = new String[]{"00", approve_english, approve};
            } else {
                // Any code other than "010" moves the second part into the status slot with a
                // fixed failure text.
                returnVal = new String[]{trans_code, "FAIL", "transaction was fail!"};
            }
        } else {
            returnVal = new String[]{"99", "FAIL", "transaction was fail!"};
        }
        return returnVal;
    }

    protected final String vndFormat(String s) {
        if (StringUtils.hasLength(s)) {
            int index = s.indexOf(".");
            // Uses index > 0, so the text is cut only at a dot after the first character; ".5" is
            // kept as it is.
            if (index > 0) {
                s = s.substring(0, index);
            }
            if (s.contains(",")) {
                s = s.replace(",", "");
            }
        }
        return s;
    }

    /**
     * Puts the method attribute key, with appendValue added when that is non-empty, at the given
     * index; it puts nothing when the attribute is empty.
     */
    protected void setAttribute(HashMap<Integer, String[]> request, int index, String key, String appendValue) {
        String value = PaymentUtil.getAttribute(method, key);
        logger.debug("{} value is {}", key, value);
        if (StringUtils.hasLength(value)) {
            if (StringUtils.hasLength(appendValue)) {
                request.put(index, getArray(key, value + appendValue));
            } else {
                request.put(index, getArray(key, value));
            }
        }
    }
}
