/*
 * Serializable class with no fields, so an instance carries no data.
 */
package com.taltadex.kidzoon.models

import java.io.Serializable

class Chat : Serializable
