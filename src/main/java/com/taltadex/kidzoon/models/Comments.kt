/*
 * Serializable class with no members, so it carries no data itself.
 */
package com.taltadex.kidzoon.models

import java.io.Serializable

class Comments : Serializable
