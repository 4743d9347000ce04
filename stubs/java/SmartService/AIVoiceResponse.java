/*
 * Stand-in for the speech server's reply struct, with the fields that the SDK reads.
 */
package SmartService;

import java.io.Serializable;
import java.util.ArrayList;

public class AIVoiceResponse implements Serializable {
    public AIRet sRet;
    public String strSessionId;
    public int iResultSeq;
    public boolean bFinalResult;
    public ArrayList<String> vecResult;
    public ArrayList<RecoTextInfo> vRecoTextInfos;
}
