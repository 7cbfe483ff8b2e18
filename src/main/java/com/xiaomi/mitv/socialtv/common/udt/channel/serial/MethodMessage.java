/*
 * Carries one remote method call or its reply as JSON, with type code 0. Which public constructor
 * is used decides whether the message holds call arguments or a result, alongside a method name
 * and a numeric call id. toJSONObject nests everything under the key method, and the nested
 * PageInfo, MethodArguments and MethodResult each serialise themselves. fromJSONObject reverses
 * this through their own readers. Invoker id and verify code are attached after construction with
 * setInvokerInfo, and the page info with setDataChannel.
 */
package com.xiaomi.mitv.socialtv.common.udt.channel.serial;

import android.util.Log;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MethodMessage extends UdtMessage implements JsonConverter {

    private MethodArguments methodCall;
    private MethodResult methodReturn;
    private PageInfo dataChannel;
    /**
     * methodName and methodCallId are the only fields fromJSONObject requires, and if either is
     * missing the whole read yields null.
     */
    private String methodName;
    private long methodCallId;
    private String invokerId;
    private String verifyCode;

    public PageInfo getDataChannel() {
        return dataChannel;
    }

    public void setDataChannel(PageInfo dataChannel) {
        this.dataChannel = dataChannel;
    }

    /**
     * Neither public constructor sets these; left null, both are absent from the JSON, because put
     * with a null value removes the key.
     */
    public void setInvokerInfo(String invokerId, String verifyCode) {
        this.invokerId = invokerId;
        this.verifyCode = verifyCode;
    }

    public MethodMessage(String methodName, long methodCallId,
                         MethodArguments methodCall) {
        this(methodName, methodCallId);
        this.methodCall = methodCall;
    }

    public MethodMessage(String methodName, long methodCallId,
                         MethodResult methodReturn) {
        this(methodName, methodCallId);
        this.methodReturn = methodReturn;
    }

    /**
     * Shared by both public constructors: it passes type code 0 to UdtMessage, and each public
     * constructor then assigns only one of methodCall or methodReturn.
     */
    private MethodMessage(String methodName, long methodCallId) {
        super(0);
        this.methodName = methodName;
        this.methodCallId = methodCallId;
    }

    public String getMethodName() {
        return methodName;
    }

    public long getMethodCallId() {
        return methodCallId;
    }

    @Override
    public JSONObject toJSONObject() {
        // Result shape: {type:0, method:{methodName, methodCallID, invokerID, verifyCode,
        // methodCall or methodReturn, dataChannel}}, with each optional part left out when null.
        JSONObject obj = super.toJSONObject();
        JSONObject methodObj = new JSONObject();
        try {
            methodObj.put("methodName", methodName);
            methodObj.put("methodCallID", methodCallId);
            methodObj.put("invokerID", invokerId);
            methodObj.put("verifyCode", verifyCode);


            if (methodCall != null)
                methodObj.put("methodCall", methodCall.toJSONObject());
            if (methodReturn != null)
                methodObj.put("methodReturn", methodReturn.toJSONObject());
            if (dataChannel != null)
                methodObj.put("dataChannel", dataChannel.toJSONObject());
            obj.put("method", methodObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Returns null when method, methodName or methodCallID is missing, or when neither methodCall
     * nor methodReturn is present, since only those two branches create the message.
     */
    public static MethodMessage fromJSONObject(JSONObject obj) {
        MethodMessage methodMsg = null;
        try {
            JSONObject methodObj = obj.getJSONObject("method");
            String methodName = methodObj.getString("methodName");
            long methodCallID = methodObj.getLong("methodCallID");


            if (methodObj.has("methodCall")) {
                JSONObject o = methodObj.getJSONObject("methodCall");
                Log.i("UDTMethodController", "method call json: " + o);
                if (o != null && !o.toString().equals("")) {
                    MethodArguments methodCall = MethodArguments
                            .fromJSONObject(o);
                    methodMsg = new MethodMessage(methodName,
                            methodCallID,
                            methodCall);
                    // Invoker fields are restored only for calls; a reply rebuilt below never gets
                    // them.
                    String id = methodObj.has("invokerID") ? methodObj.getString("invokerID") : null;
                    String verify = methodObj.has("verifyCode") ? methodObj.getString("verifyCode") : null;
                    methodMsg.setInvokerInfo(id, verify);
                }
            }
            if (methodObj.has("methodReturn")) {
                JSONObject o = methodObj.getJSONObject("methodReturn");
                Log.i("UDTMethodController", "method return json: " + o);
                if (o != null && !o.toString().equals("")) {
                    MethodResult methodReturn = MethodResult
                            .fromJSONObject(o);
                    // When both keys are present this branch runs last, so the returned message is
                    // the reply.
                    methodMsg = new MethodMessage(methodName,
                            methodCallID,
                            methodReturn);
                }
            }
            if (methodObj.has("dataChannel")) {
                JSONObject o = methodObj.getJSONObject("dataChannel");
                Log.i("UDTMethodController", "method data channel json: " + o);
                if (o != null && !o.toString().equals("")) {
                    PageInfo pageInfo = new PageInfo(o);
                    // A dataChannel with no call or return to attach to is discarded, and the
                    // result stays null.
                    if (methodMsg != null) {
                        methodMsg.setDataChannel(pageInfo);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return methodMsg;
    }


    public MethodArguments getMethodCall() {
        return methodCall;
    }

    public MethodResult getMethodReturn() {
        return methodReturn;
    }

    /**
     * Holds pageNo, total, pageSize, totalSize and md5, written under the keys page_no, total,
     * page_size, total_size and md5.
     */
    public static class PageInfo implements JsonConverter {
        private int pageNo;
        private int total;
        private long pageSize;
        private long totalSize;
        private String md5;

        public void setMd5(String md5) {
            this.md5 = md5;
        }

        public PageInfo(int pageNo, int total, long pageSize, long totalSize) {
            this.pageNo = pageNo;
            this.total = total;
            this.pageSize = pageSize;
            this.totalSize = totalSize;
        }

        /**
         * Keys are read in order, and the first missing one throws into the catch: earlier fields
         * keep their values and later ones stay 0 or null. A missing md5 alone leaves only md5
         * null.
         */
        public PageInfo(JSONObject obj) {
            try {
                pageNo = obj.getInt("page_no");
                total = obj.getInt("total");
                pageSize = obj.getLong("page_size");
                totalSize = obj.getLong("total_size");
                md5 = obj.getString("md5");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public int getPageNo() {
            return pageNo;
        }

        public int getTotal() {
            return total;
        }

        public long getTotalSize() {
            return totalSize;
        }

        public JSONObject toJSONObject() {
            JSONObject obj = new JSONObject();
            try {
                obj.put("page_no", pageNo);
                obj.put("total", total);
                obj.put("page_size", pageSize);
                obj.put("total_size", totalSize);
                // A null md5 removes the key, so the JSON constructor reads it as missing and md5
                // is null on the receiving side too.
                obj.put("md5", md5);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return obj;
        }

    }

    /**
     * Holds the status, an optional result object and the error text of a reply. errorMsg starts
     * as the empty string, so it is written unless set to null.
     */
    public static class MethodResult implements JsonConverter {
        private int status = 0;
        private JSONObject result;
        private String errorMsg = "";

        public MethodResult(JSONObject result, int status) {
            this.result = result;
            this.status = status;
        }

        public String getErrorMsg() {
            return errorMsg;
        }

        public void setErrorMsg(String errorMsg) {
            this.errorMsg = errorMsg;
        }

        public int getStatus() {
            return status;
        }

        public JSONObject getResult() {
            return result;
        }

        public JSONObject toJSONObject() {
            JSONObject obj = new JSONObject();
            try {
                obj.put("status", status);
                obj.put("result", result);
                obj.put("error_msg", errorMsg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return obj;
        }

        /**
         * status is required, and a missing one yields null. result comes from optJSONObject, so
         * an absent or non-object value becomes null, and error_msg keeps the empty default when
         * absent.
         */
        public static MethodResult fromJSONObject(JSONObject obj) {
            MethodResult methodResult = null;
            try {
                int s = obj.getInt("status");
                JSONObject r = obj.optJSONObject("result");
                methodResult = new MethodResult(r, s);
                if (obj.has("error_msg"))
                    methodResult.setErrorMsg(obj.getString("error_msg"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return methodResult;
        }

    }

    /**
     * Holds the positional arguments of a call plus a flag sent as useDataChannelReturn. The
     * constructor always assigns the flag, so the field's true default is replaced.
     */
    public static class MethodArguments implements JsonConverter {
        private Object[] args;
        private boolean useDataChannelReturn = true;

        public Object[] getArgs() {
            return args;
        }


        public MethodArguments(Object[] args, boolean useDataChannelReturn) {
            this.args = args;
            this.useDataChannelReturn = useDataChannelReturn;

        }

        /**
         * args must be non-null, because the loop iterates it directly. Any Collection becomes a
         * nested JSONArray of its elements, and other values are put as they are: {5, List[a,b]}
         * gives args [5,["a","b"]].
         */
        public JSONObject toJSONObject() {
            JSONObject jsonObject = new JSONObject();
            JSONArray array = new JSONArray();
            for (Object o : args) {
                if (o instanceof Collection) {//flatten collection into JSONArray
                    JSONArray arr = new JSONArray();
                    Collection collection = (Collection) o;
                    for (Object ele : collection) {
                        arr.put(ele);
                    }
                    array.put(arr);
                } else {
                    array.put(o);
                }
            }
            try {
                jsonObject.put("args", array);
                jsonObject.put("useDataChannelReturn", useDataChannelReturn);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject;
        }

        /**
         * Inverse of toJSONObject, except that nested arrays come back as Object[] and not as the
         * original Collection: args [5,["a","b"]] yields {5, Object[]{"a","b"}}. A missing args or
         * useDataChannelReturn yields null.
         */
        public static MethodArguments fromJSONObject(JSONObject obj) {
            MethodArguments methodArguments = null;
            try {

                JSONArray jsonArray = obj.getJSONArray("args");
                Object[] os = new Object[jsonArray.length()];


                for (int i = 0; i < jsonArray.length(); i++) {
                    Object o = jsonArray.get(i);
                    if (o instanceof JSONArray) {//re construct a array object
                        JSONArray arr = (JSONArray) o;
                        Object[] oarr = new Object[arr.length()];
                        for (int j = 0; j < oarr.length; j++) {
                            try {
                                // A failure here leaves oarr[j] null, and the loop carries on with
                                // the next element.
                                oarr[j] = arr.get(j);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        os[i] = oarr;
                        continue;
                    }
                    os[i] = o;
                }
                boolean useDataChannelReturn = obj.getBoolean("useDataChannelReturn");
                methodArguments = new MethodArguments(os, useDataChannelReturn);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return methodArguments;
        }

    }
}
