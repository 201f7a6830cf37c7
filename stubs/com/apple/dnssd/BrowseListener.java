// Stand-in for Apple's DNS-SD Java classes, which no package registry serves; JmDNS does the work.
package com.apple.dnssd;

public interface BrowseListener {

	public void operationFailed(DNSSDService service, int errorCode);

	public void serviceFound(DNSSDService browser, int flags, int ifIndex, String serviceName,
			String regType, String domain);

	public void serviceLost(DNSSDService browser, int flags, int ifIndex, String serviceName,
			String regType, String domain);
}
