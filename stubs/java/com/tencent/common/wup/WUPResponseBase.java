/*
 * Stand-in for the host browser's WUP client: the named values of a reply. The name "" holds the
 * servant's integer return code.
 */
package com.tencent.common.wup;

import java.util.Map;

public class WUPResponseBase {
    private final Map<String, Object> values;

    public WUPResponseBase(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String name) {
        return values.get(name);
    }
}
