/*
 * Stand-in for one candidate text of the speech server's final result, with its two weights.
 */
package SmartService;

import java.io.Serializable;

public class RecoTextInfo implements Serializable {
    public String sText;
    public double dAcousticWeight;
    public double dGraphWeight;
}
