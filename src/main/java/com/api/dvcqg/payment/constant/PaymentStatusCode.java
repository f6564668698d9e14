/*
 * Two static tables map two-digit status codes to display texts, and both are filled once when the
 * class loads. processCodes is one table. confirmStatusCode holds the codes 00, 01, 02, 97 and 99,
 * the fixed values that VerifyDataService.paymentVerify returns, plus 08.
 */
package com.api.dvcqg.payment.constant;

import java.util.HashMap;
import java.util.Map;

public class PaymentStatusCode {
    /**
     * Both maps are public, mutable and static, so an entry put at runtime changes the text every
     * caller gets.
     */
    public static Map<String, String> processCodes = new HashMap<>();
    public static Map<String, String> confirmStatusCode;
    static {
        processCodes.put("00", "Thành công");
        processCodes.put("01", "Giao dịch thất bại");
        processCodes.put("02", "Dữ liệu không đúng định dạng");
        processCodes.put("03", "Mã giao dịch đã tồn tại");
        processCodes.put("04", "Timeout");
        processCodes.put("05", "Không tìm thấy dữ liệu");
        processCodes.put("06", "Lỗi hệ thống");
        processCodes.put("07", "Mã xác thực không đúng");
        processCodes.put("08", "Tài khoản đối tác đang bị khóa");
        processCodes.put("09", "Tài khoản đối tác  không tồn tại");
        processCodes.put("96", "Hệ thống đang bảo trì");
        processCodes.put("99", "Lỗi không xác định");

        confirmStatusCode = new HashMap<>();
        confirmStatusCode.put("00", "Thành công");
        confirmStatusCode.put("01", "Không tìm thấy giao dịch");
        confirmStatusCode.put("02", "Giao dịch đã được xử lý");
        confirmStatusCode.put("08", "Hệ thống bận hoặc timeout");
        confirmStatusCode.put("97", "Mã xác thực không hợp lệ ");
        confirmStatusCode.put("99", "Các lỗi khác");
    }

    /**
     * A code absent from the table, including null, yields the fixed text "Status code is not
     * defined" rather than null.
     */
    public static String getProcessText(String status) {
        return processCodes.getOrDefault(status, "Status code is not defined");
    }

    /**
     * Same fallback as getProcessText, but looked up in the confirmation table.
     */
    public static String getConfirmText(String status) {
        return confirmStatusCode.getOrDefault(status, "Status code is not defined");
    }
}
