/*
 * Stand-in for the host browser's WUP client: one request to a servant's function, with its named
 * parameters and an object bound to it for the caller.
 */
package com.tencent.common.wup;

import java.util.HashMap;

public class WUPRequestBase {
    private final String servantName;
    private final String funcName;
    private final IWUPRequestCallBack callBack;
    private final HashMap<String, Object> params = new HashMap<String, Object>();
    private Object bindObject;

    public WUPRequestBase(String servantName, String funcName, IWUPRequestCallBack callBack) {
        this.servantName = servantName;
        this.funcName = funcName;
        this.callBack = callBack;
    }

    public void put(String name, Object value) {
        params.put(name, value);
    }

    public void setBindObject(Object bindObject) {
        this.bindObject = bindObject;
    }

    public Object getBindObject() {
        return bindObject;
    }

    String getServantName() {
        return servantName;
    }

    String getFuncName() {
        return funcName;
    }

    HashMap<String, Object> getParams() {
        return params;
    }

    IWUPRequestCallBack getCallBack() {
        return callBack;
    }
}
