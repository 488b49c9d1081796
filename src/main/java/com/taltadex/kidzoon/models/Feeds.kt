/*
 * Declares an empty serializable model class with no fields or behavior.
 */
package com.taltadex.kidzoon.models

import java.io.Serializable

class Feeds: Serializable{
}
