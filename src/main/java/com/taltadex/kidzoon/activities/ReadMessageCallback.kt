/*
 * Response callback typed for BaseResponse<Blank> whose onResponse ignores every result, including
 * null.
 */
package com.taltadex.kidzoon.activities

import com.taltadex.kidzoon.models.BaseResponse
import com.taltadex.kidzoon.models.Blank
import com.taltadex.kidzoon.netUtils.APIResponse

class ReadMessageCallback internal constructor() : APIResponse<BaseResponse<Blank>> {
    override fun onResponse(response: BaseResponse<Blank>?) {
    }

}
