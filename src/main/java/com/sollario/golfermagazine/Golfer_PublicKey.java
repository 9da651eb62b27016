/*
 * Holds the in-app billing public key as a single encoded string in a static field, so it can be
 * read without an instance. The field is not final, so code can also reassign it.
 */
package com.sollario.golfermagazine;

public class Golfer_PublicKey {
	
	//public key for in-app billing

	public static String GOOGLE_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAhPYGvAL5EVwE9nI5IOp5o3K10gmeHQz0fV3sgZLgMIICh+Pp8tRs/hPUCDn7d64ROcbvbf554MibjvakeQyO+Br2lFjVm9S2d1rQA+kjH9hA91nVMIncTtB5YlSFlia6dNiUV7WSlQaoOsbrnPOrgmZZssAJhOFwUO/GUn9TTdScLjpb9tR6aiBb88ImfIrwZ73A+OdJjUOobMT97unrEK+FlSBtD+nuuJarPvf1dHQp06cCx1HknFX5kDgWEDLjQLjlo277xVK6jwswUe+jAQlAFltZ5ru+RcqZI9KEdOrwrFjwznUIAHTChK9xR7dwla/7ofsgyCoJJD1fITUkBwIDAQAB";

}
