package se.elnolia.security.corba.interceptor;

import java.net.Socket;
import java.util.List;
import java.util.Map;

import org.jacorb.orb.ProfileSelector;
import org.jacorb.orb.giop.ClientConnectionManager;
import org.jacorb.orb.iiop.IIOPAddress;
import org.jacorb.orb.iiop.IIOPProfile;
import org.omg.ETF.Profile;

import se.elnolia.security.corba.socket.CSUSocketFactory;

/**
 * This ProfileSelector checks if at least one profile is reachable. The first
 * profile in the list that is reachable is returned.
 * 
 */
public class CppProfileSelector implements ProfileSelector {
	/**
	 * Read with default "true". Only the value "false", ignoring case, disables probing.
	 */
	public static final String SE_ERICSSON_SECURITY_CORBA_PROFILE_CHECK_ENABLED = "se.elnolia.security.corba.profile_check_enabled";

	public static final String SE_ERICSSON_SECURITY_CORBA_PROFILE_CHECK_TIMEOUT = "se.elnolia.security.corba.profile_check_timeout";

	/**
	 * Define a logger for this class.
	 */
	private static TraceErrorLogger logger = new TraceErrorLogger();

	/**
	 * Returns the first reachable profile according to the list order that is the order that
	 * the profiles are given in the ior. If no profile is reachable, the first profile of the list
	 * will be returned.
	 * 
	 * @param list_p
	 * @param ccMgr
	 * @return Profile 
	 */
	public Profile selectProfile(
			List list_p,
			ClientConnectionManager ccMgr) {

		for (int i = 0; i < list_p.size(); ++i) {
			logger.trace(1,
					this.getClass(),
					"Profile idx " + i + ": " + list_p.get(i).toString());
		}

		// if list is empty, null is returned.
		// else, it iterates through the list and checks all profile whether they are reachable or not.
		// the first reachable addr will be returned.
		// If non is reachable, the primary adr (index 0) will be returned.

		if (list_p.size() == 0) {
			logger.trace(1,
					this.getClass(),
				"No profiles available");
			return null;
		} else {
			Profile selectedProfile = null;
			// A single profile is returned without being probed.
			if (list_p.size() == 1) {
				// only one profile exists in the list
				selectedProfile = (Profile) list_p.get(0);
			} else if (System.getProperty(
					SE_ERICSSON_SECURITY_CORBA_PROFILE_CHECK_ENABLED, "true")
					.equalsIgnoreCase("false") == false) {
				logger.trace(1,
					this.getClass(),
					"Profile check enabled");
				// Profiles are probed one after another by opening a socket. Three unreachable
				// profiles with the default timeout of 10000 cost three full timeouts before the
				// fallback.
				selectedProfile = getReachableProfile(list_p);

				if(selectedProfile == null) {
					logger.trace(1,
							this.getClass(),
							 "No profile reachable, returning first profile");
					selectedProfile = (Profile)list_p.get(0);
				}
			} else {
				selectedProfile = (Profile) list_p.get(0);
			}

			logger.trace(1,
				this.getClass(),
				"Returning profile " + selectedProfile.toString());
			return selectedProfile;
		}
	}

	/**
	 * Returns false since no more profiles are available.
	 * 
	 * @param selectedProfileMap
	 * @return boolean
	 */
	public boolean selectNext(Map selectedProfileMap) {
		// No alternative is offered after the selected profile, so the ORB gets no failover from
		// this selector.
		return false;
	}

	/**
	 * Checks for each profile in the list whether it is reachable or not.
	 * The first reachable profile will be returned.
	 * If no profile is reachable, null will be returned.
	 * 
	 * @param list
	 * @return Profile
	 */
	private Profile getReachableProfile(List<IIOPProfile> list) {

		IIOPProfile selectedProfile = null;
		int timeoutValue = 10000;
		try {
			// A non-numeric property value keeps the default of 10000.
			timeoutValue =
				Integer.parseInt(System.getProperty(SE_ERICSSON_SECURITY_CORBA_PROFILE_CHECK_TIMEOUT, "10000"));
		} catch(NumberFormatException e) {
			// keep the default timeout
		}
		for (int i = 0; i < list.size(); i++) {
			// Try to connect to first available address
			IIOPProfile profileToCheck = list.get(i);

			Socket profileCheckSocket = null;

			if (profileToCheck != null) {
				IIOPAddress addr = (IIOPAddress) profileToCheck.getAddress();

				String host = addr.getHostname();
				int port = addr.getPort();

				logger.trace(1,
					this.getClass(),
					"Trying profile with address " + host);

				// Check if the address is reachable
				try {
						CSUSocketFactory f = new CSUSocketFactory();
						
						profileCheckSocket = f.createSocket(host, port, timeoutValue);
						
						selectedProfile = profileToCheck;
						
						logger.trace(1,
							this.getClass(),
							"Profile is reachable");
						// The socket only proves reachability and is closed at once. Any
						// exception, including one from close(), marks the profile unreachable.
						profileCheckSocket.close();
						return selectedProfile;

				} catch (Exception e) {
					logger.trace(1,
						this.getClass(),
						"Profile is not reachable");
				}
			}
		}

		// Null here means no profile answered. selectProfile then falls back to index 0.
		return selectedProfile;
	}
}
