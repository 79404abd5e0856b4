package com.talnoria.android.util;

import com.talnoria.android.data.User;

/**
 * Receives raw JSON responses. Implementers may leave unused methods empty.
 */
public interface HttpCallback {
    /**
     * Executes a callback method with the response
     */
    public void executeCallBack(String json);
    public void saveS3Token(String json);
    public void saveTalnoRiaContacts(String json, User user);
}
