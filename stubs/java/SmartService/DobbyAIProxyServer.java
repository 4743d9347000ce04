/*
 * Stand-in for the speech server: servant DobbyAIProxy, function convertVoice2Text, over HTTP on
 * 127.0.0.1, in the encoding of the WUP client stand-in (TbsWupClientProxy). It recognises no
 * speech: its texts are computed from what a session has received, its packet count and bytes.
 * Runs point WupProxy's address at it with http.proxyHost=127.0.0.1, http.proxyPort=getPort().
 */
package SmartService;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class DobbyAIProxyServer {
    private static final int REQ_TYPE_START = 1;
    private static final int REQ_TYPE_END = 3;

    private final HttpServer server;
    private final Map<String, long[]> sessions = new ConcurrentHashMap<String, long[]>();
    private final AtomicLong sessionIds = new AtomicLong();

    /**
     * Starts serving on 127.0.0.1 at port, or at any free port for 0.
     */
    public DobbyAIProxyServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                HashMap<String, Object> reply = new HashMap<String, Object>();
                try {
                    ObjectInputStream in = new ObjectInputStream(exchange.getRequestBody());
                    Object servant = in.readObject();
                    Object function = in.readObject();
                    Map<?, ?> params = (Map<?, ?>) in.readObject();
                    if ("DobbyAIProxy".equals(servant) && "convertVoice2Text".equals(function)) {
                        reply.put("", 0);
                        reply.put("rsp", convertVoice2Text((AIVoiceRequest) params.get("req")));
                    } else {
                        reply.put("", -1);
                    }
                } catch (ClassNotFoundException e) {
                    throw new IOException(e);
                }
                exchange.sendResponseHeaders(200, 0);
                ObjectOutputStream out = new ObjectOutputStream(exchange.getResponseBody());
                out.writeObject(reply);
                out.close();
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * A start opens a session; a continue adds its audio and answers a partial text; an end adds
     * its audio, answers the final text with two candidates and closes the session.
     */
    AIVoiceResponse convertVoice2Text(AIVoiceRequest req) {
        AIVoiceResponse rsp = new AIVoiceResponse();
        rsp.sRet = new AIRet();
        if (req.iReqType == REQ_TYPE_START) {
            rsp.strSessionId = "s" + sessionIds.incrementAndGet();
            sessions.put(rsp.strSessionId, new long[2]);
            return rsp;
        }
        long[] received = req.strSessionId == null ? null : sessions.get(req.strSessionId);
        if (received == null) {
            rsp.sRet.iRet = 1;
            rsp.sRet.strMsg = "unknown session " + req.strSessionId;
            return rsp;
        }
        received[0]++;
        received[1] += req.vecVoiceData.length;
        String text = received[0] + "包" + received[1] + "字节";
        rsp.strSessionId = req.strSessionId;
        rsp.iResultSeq = (int) received[0];
        rsp.vecResult = new ArrayList<String>();
        rsp.vecResult.add(text);
        if (req.iReqType == REQ_TYPE_END) {
            sessions.remove(req.strSessionId);
            rsp.bFinalResult = true;
            rsp.vRecoTextInfos = new ArrayList<RecoTextInfo>();
            rsp.vRecoTextInfos.add(candidate(text, received[1] / 1000.0, received[0]));
            rsp.vRecoTextInfos.add(candidate(received[1] + "字节", received[1] / 2000.0, received[0] / 2.0));
        }
        return rsp;
    }

    private static RecoTextInfo candidate(String text, double acousticWeight, double graphWeight) {
        RecoTextInfo info = new RecoTextInfo();
        info.sText = text;
        info.dAcousticWeight = acousticWeight;
        info.dGraphWeight = graphWeight;
        return info;
    }
}
