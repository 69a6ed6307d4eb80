// Stands in for the dorrevex SDK: a small local replacement (the HTTP methods AnSocial knows).
package com.dorrevex.social;

public enum AnSocialMethod {
	GET, POST
}
