/*
 * Keeps one shared DevPack client and session for the plugin, built lazily from the three global
 * properties. Both getters log in only while invalidateSession is true, and then clear it. That
 * flag starts true and is set again by the settings Save. Whichever getter runs first after that
 * logs in, and the other reuses its client and session.
 */
package gran.plugin.jbuilder;

import com.borland.primetime.properties.GlobalProperty;

import gran.trackstudio.DevPack;

public class TSPlugin {
	private static String session=null;
	private static DevPack dp=null;

    public static boolean invalidateSession = true;

    public static final String TS = "TrackStudio";

    public static final GlobalProperty TS_URL = new GlobalProperty(TS,"url",
        "http://localhost:8888/TrackStudio");
    public static final GlobalProperty TS_LOGIN = new GlobalProperty(TS,"login",
        "root");
    public static final GlobalProperty TS_PASSWORD = new GlobalProperty(TS,"password",
        "root");

	public static DevPack getDevPack() throws Exception
	{
		if (invalidateSession) {
			dp = new DevPack(TS_URL.getValue());
				session = dp.getUserService().authenticate(TS_LOGIN.getValue(),
                                                       TS_PASSWORD.getValue());
			// Cleared only after authenticate returns, so a failed login leaves it true, and the
			// next call tries again.
			invalidateSession = false;
		}
		return dp;
	}
	public static String getSession() throws Exception
	{
		if (invalidateSession) {
			dp = new DevPack(TS_URL.getValue());
				session = dp.getUserService().authenticate(TS_LOGIN.getValue(),
                                                       TS_PASSWORD.getValue());
			invalidateSession = false;
		}
		return session;
	}

}
