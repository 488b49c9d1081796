/*
 * Empty interface that declares no callbacks for implementers to provide.
 */
package com.taltadex.kidzoon.Room.Listeners

interface PostListener {
}
