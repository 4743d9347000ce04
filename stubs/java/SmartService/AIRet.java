/*
 * Stand-in for the speech server's status in a reply: iRet is 0 on success.
 */
package SmartService;

import java.io.Serializable;

public class AIRet implements Serializable {
    public int iRet;
    public String strMsg;
}
