package com.taltadex.kidzoon.models

import java.io.Serializable

/**
 * A report or block reason in Arabic (report_list) and English (en_report_list); show_remarks
 * "Yes" asks the user for a remark.
 */
class Report : Serializable {
    var id: Int = 0
    var report_list: String = ""
    var en_report_list: String = ""
    var show_remarks: String = ""
}
