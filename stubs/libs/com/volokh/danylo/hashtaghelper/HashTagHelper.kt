// Stand-in (stubs/) for the hashtag-helper library (com.volokh.danylo.hashtaghelper), which no
// registry serves. The app only declares a field of this type (FeedsAdapter) and calls nothing on
// it; hashtags are found and coloured by AutoLinkTextView.
package com.volokh.danylo.hashtaghelper

class HashTagHelper
