/*
 * Stand-in for the speech server's request struct (servant DobbyAIProxy, function
 * convertVoice2Text), with the fields that the SDK writes.
 */
package SmartService;

import java.io.Serializable;

public class AIVoiceRequest implements Serializable {
    public String strGUID;
    public String strQUA;
    public AIVoiceMeta sVoiceMeta;
    public String strAppAccessToken;
    public String strAppKey;
    public int iReqType;
    public String strSessionId;
    public byte[] vecVoiceData;
    public int iOrder;
}
