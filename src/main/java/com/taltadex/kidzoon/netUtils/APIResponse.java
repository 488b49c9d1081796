package com.taltadex.kidzoon.netUtils;

/**
 * The answer of one request as ClientResponse hands it on: the parsed body, or null when the
 * request failed with an error the app handles (422, blacklisted).
 */
public interface APIResponse<T> {
    void onResponse(T response);
}
