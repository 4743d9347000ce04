/*
 * Stand-in for the host browser's GUIDFactory: one 32-hex id for this install, made once.
 */
package com.tencent.tbs.common.baseinfo;

import java.util.UUID;

public class GUIDFactory {
    private static final GUIDFactory instance = new GUIDFactory();
    private final String guid = UUID.randomUUID().toString().replace("-", "");

    public static GUIDFactory getInstance() {
        return instance;
    }

    public String getStrGuid() {
        return guid;
    }
}
