// Stand-in for Apple's DNS-SD Java classes, which no package registry serves; JmDNS does the work.
package com.apple.dnssd;

public interface DNSSDService {

	/** Ends the registration or browse. */
	public void stop();
}
