/* Stand-in for the Facebook Android SDK 3.x AccessToken: a token string with its expiry date. */
package com.facebook;

import java.util.Date;
import java.util.List;

public class AccessToken {

	private final String token;
	final Date expires;

	private AccessToken(String token, Date expires) {
		this.token = token;
		this.expires = expires;
	}

	/* Refresh date, token source and permissions are not kept by the stand-in. */
	public static AccessToken createFromExistingAccessToken(String accessToken, Date expirationTime, Date lastRefreshTime, Object accessTokenSource, List<String> permissions) {
		return new AccessToken(accessToken, expirationTime);
	}

	public String getToken() {
		return token;
	}
}
