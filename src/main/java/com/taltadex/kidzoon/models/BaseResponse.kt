/*
 * Generic wrapper that pairs a payload of any type T with a message string.
 */
package com.taltadex.kidzoon.models

data class BaseResponse<T>(
    var data: T,
    var message: String,
)
