/*
 * Maps a reply error code to its Vietnamese description text, for the same codes that DVCQGResult
 * and ConfirmResult carry in MaLoi.
 */
package com.api.dvcqg.payment.model;

public class ErrorDetail {
  public static String renderMoTaLoi(String maLoi) {
      String retStr = "";
    // Switching on a String throws NullPointerException for a null maLoi. Matching is exact, so
    // "4" finds no case while "04" does.
    switch (maLoi) {
      case "00":
        retStr =  "Thành công";
        break;
      case "01":
        retStr =  "Giao dịch thất bại";
        break;
      case "02":
        retStr =  "Dữ liệu không đúng định dạng";
        break;
      case "03":
        retStr =  "Mã giao dịch đã tồn tại";
        break;
      case "04":
        retStr =  "Timeout";
        break;
      case "05":
        retStr =  "Không tìm thấy dữ liệu";
        break;
      case "06":
        retStr =  "Lỗi hệ thống";
        break;
      case "07":
        retStr =  "Mã xác thực không đúng";
        break;
      case "08":
        retStr =  "Tài khoản đối tác đang bị khóa";
        break;
      case "09":
        retStr =  "Tài khoản đối tác  không tồn tại";
        break;
      case "96":
        retStr =  "Hệ thống đang bảo trì";
        break;
      case "99":
        retStr =  "Lỗi không xác định";
        break;
      // Any unlisted code gives an empty string rather than an error.
      default:
          retStr = "";
    }
    return retStr;
  }
}
