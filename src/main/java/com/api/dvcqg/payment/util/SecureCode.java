/*
 * Computes signatures for payment messages: each SIGNATURE_* constant lists, in order, the JSON
 * field names whose values hashSHA256 joins with '|'. It then adds a secret key and hashes the
 * result with SHA-256 into lowercase hex. The one-argument overload hashes a given string as is.
 */
package com.api.dvcqg.payment.util;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.shiro.util.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecureCode {
	private static final Logger logger = LoggerFactory.getLogger(SecureCode.class);

	public static final String SIGNATURE_INIT_FORMAT =
			"LoaiBanTin|PhienBan|MaDoiTac|MaThamChieu|SoTien|LoaiHinhThanhToan|MaKenhThanhToan|MaThietBi|NgonNgu|MaTienTe|MaNganHang|ThongTinGiaoDich|ThoiGianGD|Ip";
	public static final String SIGNATURE_BILL_FORMAT = "LoaiBanTin|PhienBan|MaDoiTac|MaThamChieu|ThoiGianGD";
	public static final String SIGNATURE_CONFIRM_FORMAT =
			"LoaiBanTin|MaLoi|MaDoiTac|MaThamChieu|SoTien|MaTienTe|MaGiaoDich|MaNganHang|ThoiGianGD|ThongTinGiaoDich";
	public static final String SIGNATURE_RETURN_FORMAT = "MaLoi|MaDoiTac|MaThamChieu|ThoiGianGD";
	public static final String SIGNATURE_REPORT = "MaDoiTac|ThoiGianGD";

	/**
	 * Ký dữ liệu: nối các giá trị theo thứ tự khóa trong format (phân tách bởi "|"),
	 * thêm secretKey rồi băm SHA-256.
	 */
	public static final String hashSHA256(JSONObject data, String format, String secretKey) throws JSONException {

		if (!StringUtils.hasLength(secretKey)) {
			throw new IllegalArgumentException("SecretKey is null");
		}

		if (!StringUtils.hasLength(format)) {
			throw new IllegalArgumentException("Format is null");
		}

		if (null == data) {
			throw new IllegalArgumentException("Data sign is null");
		}

		// Keys are split on a literal '|', and each value is followed by '|'. For example, format
		// "MaDoiTac|ThoiGianGD" with values A and T and key K hashes "A|T|K". A key absent from
		// data makes org.json throw JSONException.
		String[] keys = format.split("\\|");

		StringBuilder builder = new StringBuilder();
		for (String key : keys) {
			builder.append(data.get(key).toString()).append("|");
		}

		// The log is written before the secret is appended, so it shows only the data values.
		logger.info("Signature will be sign with data {} and secretKey: *************",builder.toString());

		builder.append(secretKey);
		return DigestUtils.sha256Hex(builder.toString());
	}

	public static final String hashSHA256(String value) {
		return DigestUtils.sha256Hex(value);
	}

}
