package com.taltadex.kidzoon.models

/**
 * Not Serializable, unlike the other models; equality compares all five fields.
 */
data class Country (
    var dial_code: String,
    var en_name: String,
    var flag: String,
    var id: Int,
    var name: String
)
