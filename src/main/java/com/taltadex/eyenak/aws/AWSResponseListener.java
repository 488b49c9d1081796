package com.taltadex.eyenak.aws;

/**
 * Answer of an upload: the stored file name, or null when the upload failed.
 */
public interface AWSResponseListener {
    void onResponse(Object data);
}
