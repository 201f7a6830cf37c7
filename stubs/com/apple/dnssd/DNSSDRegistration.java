// Stand-in for Apple's DNS-SD Java classes, which no package registry serves; JmDNS does the work.
package com.apple.dnssd;

public interface DNSSDRegistration extends DNSSDService {
}
