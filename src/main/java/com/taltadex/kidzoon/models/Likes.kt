/*
 * An empty serializable class with no fields, so instances carry no data.
 */
package com.taltadex.kidzoon.models

import java.io.Serializable

class Likes : Serializable
