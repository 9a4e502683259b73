import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the ad SDK's mid-app ad (an ad service is not rebuilt): it shows no ad and prints
 * one line with the placement and zone it was given, so a run shows each request.
 */
public class AdLauncher {
    public AdLauncher(MIDlet midlet, Hashtable config) {
        System.out.println("AdLauncher: showAt=" + config.get("showAt") + " zoneId=" + config.get("zoneId"));
    }
}
