package com.taltadex.kidzoon.models

import java.io.Serializable

/**
 * With no properties, a parsed or serialized instance holds no data.
 */
class FollowRequest : Serializable{
}
