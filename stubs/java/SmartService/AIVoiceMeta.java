/*
 * Stand-in for the speech server's description of the audio in a request.
 */
package SmartService;

import java.io.Serializable;

public class AIVoiceMeta implements Serializable {
    public int iSampleRate;
    public int iEngineType;
    public int iCompressType;
    public String strSessionId;
    public int iOffset;
    public int iReqType;
    public int iAsrDomain;
    public boolean bUseCloudVad;
    public int iLangType;
}
