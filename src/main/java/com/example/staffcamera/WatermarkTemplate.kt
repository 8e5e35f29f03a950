/*
 * Lists the watermark layouts the user can pick, each with the string it is saved under and the
 * title and subtitle shown for it. fromStorageValue maps a saved string back to its entry.
 */
package com.example.staffcamera

enum class WatermarkTemplate(
    val storageValue: String,
    val title: String,
    val subtitle: String
) {
    STAFF_FULL("staff_full", "Tiêu chuẩn", "Giờ lớn, ngày, thứ, địa chỉ và dòng chữ thêm"),
    MINIMAL_COMPACT("minimal_compact", "Tối giản", "Một dòng giờ ngày và địa chỉ gọn"),
    CONSTRUCTION("construction", "Công trường", "Bảng thông tin tọa độ, vị trí, thời gian"),
    WORK_REPORT("work_report", "Báo cáo công việc", "Mã báo cáo, thời gian và địa điểm");

    companion object {
        val default = STAFF_FULL

        /**
         * Null or unknown stored strings fall back to the default, STAFF_FULL.
         */
        fun fromStorageValue(value: String?): WatermarkTemplate =
            entries.firstOrNull { it.storageValue == value } ?: default
    }
}
