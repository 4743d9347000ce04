/*
 * Supplies the WUP client proxy with a custom address by returning the WUP_SERVER_ADDRESS constant
 * from getCustomWupProxyAddress.
 */
package com.tencent.smtt.asr.core.wup;

import com.tencent.tbs.common.wup.TbsWupClientProxy;

public class WupProxy extends TbsWupClientProxy {

    public static final String WUP_SERVER_ADDRESS = "http://wup.example:8080";
    public static final String FALLBACK_SERVER_ADDRESS = "http://203.0.113.1:18000";

    @Override
    public String getCustomWupProxyAddress() {
        return WUP_SERVER_ADDRESS;
    }
}
