// Stand-in for Apple's DNS-SD Java classes, which no package registry serves; JmDNS does the work.
package com.apple.dnssd;

public class DNSSDException extends Exception {

	public DNSSDException(String message, Throwable cause) {
		super(message, cause);
	}
}
