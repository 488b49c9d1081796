/*
 * Holds AWS storage settings as five mutable strings: two access keys, bucket, region and URL.
 */
package com.taltadex.kidzoon.models

data class Aws(
    var AWS_ACCESS_KEY_ID: String,
    var AWS_BUCKET: String,
    var AWS_DEFAULT_REGION: String,
    var AWS_SECRET_ACCESS_KEY: String,
    var AWS_URL: String,
)
