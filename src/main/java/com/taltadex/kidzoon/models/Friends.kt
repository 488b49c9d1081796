package com.taltadex.kidzoon.models

import java.io.Serializable

/**
 * A friend suggestion shown by FindFriendsFragment.
 */
class Friends : Serializable
