/* Stand-in for Amazon in-app purchasing's Offset: where a purchase updates request starts. */
package com.amazon.inapp.purchasing;

public enum Offset {
	BEGINNING
}
