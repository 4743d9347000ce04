/*
 * Stand-in for the host browser's WUP client proxy. It posts a request by HTTP to
 * getCustomWupProxyAddress() and decodes the reply. The encoding is this stand-in's own, Java
 * serialization: the request is the servant name, the function name and the map of named
 * parameters; the reply is the map of named values, with the return code under "".
 */
package com.tencent.tbs.common.wup;

import com.tencent.common.wup.WUPResponseBase;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class TbsWupClientProxy {
    private static final int TIMEOUT_MS = 15000;

    /**
     * The address every request goes to; the host's own when a plug-in does not override it.
     */
    public String getCustomWupProxyAddress() {
        return null;
    }

    @SuppressWarnings("unchecked")
    public WUPResponseBase execute(String servantName, String funcName, HashMap<String, Object> params) throws IOException {
        // An address with an empty path means the root, which is asked for as "/".
        URL url = new URL(new URL(getCustomWupProxyAddress()), "/");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            ObjectOutputStream out = new ObjectOutputStream(connection.getOutputStream());
            out.writeObject(servantName);
            out.writeObject(funcName);
            out.writeObject(params);
            out.close();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            ObjectInputStream in = new ObjectInputStream(connection.getInputStream());
            try {
                return new WUPResponseBase((Map<String, Object>) in.readObject());
            } catch (ClassNotFoundException e) {
                throw new IOException(e);
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
