// Stand-in for Apple's DNS-SD Java classes, which no package registry serves; JmDNS does the work.
package com.apple.dnssd;

public interface RegisterListener {

	public void operationFailed(DNSSDService service, int errorCode);

	public void serviceRegistered(DNSSDRegistration registration, int flags, String serviceName,
			String regType, String domain);
}
