/* Stand-in for the Facebook Android SDK 3.x SessionLoginBehavior: how a login would be shown. */
package com.facebook;

public enum SessionLoginBehavior {
	SUPPRESS_SSO
}
