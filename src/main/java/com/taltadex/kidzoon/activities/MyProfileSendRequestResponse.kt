/*
 * Receives the API reply to sending a request; onResponse ignores the body, null or not.
 */
package com.taltadex.kidzoon.activities

import com.taltadex.kidzoon.models.BaseResponse
import com.taltadex.kidzoon.models.Blank
import com.taltadex.kidzoon.netUtils.APIResponse

class MyProfileSendRequestResponse : APIResponse<BaseResponse<Blank>> {
    override fun onResponse(response: BaseResponse<Blank>?) {

    }
}
