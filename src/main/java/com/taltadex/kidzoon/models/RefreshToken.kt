/*
 * Gson model of a token response holding token type, access token, expiry amount and expiry unit,
 * each a nullable string left null when its key is absent.
 */
package com.taltadex.kidzoon.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class RefreshToken() {
    @SerializedName("token_type")
    @Expose
    var tokenType: String? = null

    @SerializedName("expires_in")
    @Expose
    var expiresIn: String? = null

    @SerializedName("access_token")
    @Expose
    var accessToken: String? = null

    @SerializedName("expires_unit")
    @Expose
    var expiresUnit: String? = null
}
