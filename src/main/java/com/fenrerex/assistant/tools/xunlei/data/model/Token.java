/*
 * Pairs a token string with its modification time; only the string has a getter, and the time
 * appears only in toString.
 */
package com.fenrerex.assistant.tools.xunlei.data.model;

public class Token {
    private long modifyTime = -1;
    private String token;

    public Token(String token, long modifyTime) {
        this.token = token;
        this.modifyTime = modifyTime;
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return "XLToken [token=" + token + ", modifyTime=" + modifyTime + "]";
    }
}
