/*
 * Holds one activity as three strings; being Serializable lets instances be written with Java
 * object serialization.
 */
package com.taltadex.kidzoon.models

import java.io.Serializable

data class Acti(
    val activity: String,
    val en_activity: String,
    val type: String
):Serializable
