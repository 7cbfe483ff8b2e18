package com.xiaomi.mitv.phone.tvassistant.request;

import com.xiaomi.mitv.rpc.Result;

/** A result with its code (0 = success) and data: the RPC Result made from a code alone or a code and data. */
public class CodedResult<T> extends Result<T> {
    public CodedResult(int code) {
        super(code, null, null);
    }

    public CodedResult(int code, T data) {
        super(code, data, null);
    }
}
