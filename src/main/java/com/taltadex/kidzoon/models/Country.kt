/*
 * One country, stored as a Room row in tbl_country.
 */
package com.taltadex.kidzoon.models

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * id is the primary key; columns take the field names.
 */
@Entity(tableName = "tbl_country")
data class Country (
    var dial_code: String,
    var en_name: String,
    var flag: String,
    @PrimaryKey
    var id: Int,
    var name: String
)
