/*
 * Empty Serializable class; an instance holds no state of its own.
 */
package com.taltadex.kidzoon.models

import java.io.Serializable

class ChatList : Serializable
