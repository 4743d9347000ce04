/*
 * Stand-in for the host browser's WUP client: sends requests one after another on a background
 * thread, through the TbsWupClientProxy that the plug-in registers, and calls each request back.
 */
package com.tencent.common.wup;

import com.tencent.tbs.common.wup.TbsWupClientProxy;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class WUPTaskProxy {
    private static TbsWupClientProxy clientProxy;
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "WUPTaskProxy");
            thread.setDaemon(true);
            return thread;
        }
    });

    public static void setWupClientProxy(TbsWupClientProxy proxy) {
        clientProxy = proxy;
    }

    /**
     * Returns false when no client proxy is registered; the request is then not sent.
     */
    public static boolean send(final WUPRequestBase request) {
        final TbsWupClientProxy proxy = clientProxy;
        if (proxy == null) {
            return false;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                WUPResponseBase response;
                try {
                    response = proxy.execute(request.getServantName(), request.getFuncName(), request.getParams());
                } catch (IOException e) {
                    request.getCallBack().onWUPTaskFail(request);
                    return;
                }
                request.getCallBack().onWUPTaskSuccess(request, response);
            }
        });
        return true;
    }
}
