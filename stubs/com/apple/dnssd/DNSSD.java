// Stand-in for Apple's DNS-SD Java classes, which no package registry serves; JmDNS does the work.
package com.apple.dnssd;

import java.io.IOException;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

/**
 * Registers and browses DNS-SD services in the "local." domain over multicast DNS.
 */
public class DNSSD {
	private static final String DOMAIN = "local.";

	/**
	 * Announces the service and reports it to the listener once registered.
	 */
	public static DNSSDRegistration register(String serviceName, String regType, int port,
			RegisterListener listener) throws DNSSDException {
		JmDNS jmdns = create();
		ServiceInfo info = ServiceInfo.create(regType + "." + DOMAIN, serviceName, port, "");
		try {
			jmdns.registerService(info);
		} catch (IOException e) {
			close(jmdns);
			throw new DNSSDException("register " + serviceName, e);
		}
		DNSSDRegistration registration = () -> {
			jmdns.unregisterService(info);
			close(jmdns);
		};
		listener.serviceRegistered(registration, 0, info.getName(), regType, DOMAIN);
		return registration;
	}

	/**
	 * Reports services of the type as they are found and lost, until the browser is stopped.
	 */
	public static DNSSDService browse(String regType, BrowseListener listener) throws DNSSDException {
		JmDNS jmdns = create();
		String type = regType + "." + DOMAIN;
		DNSSDService[] browser = new DNSSDService[1];
		ServiceListener serviceListener = new ServiceListener() {
			public void serviceAdded(ServiceEvent event) {
				listener.serviceFound(browser[0], 0, 0, event.getName(), regType, DOMAIN);
			}

			public void serviceRemoved(ServiceEvent event) {
				listener.serviceLost(browser[0], 0, 0, event.getName(), regType, DOMAIN);
			}

			public void serviceResolved(ServiceEvent event) {
			}
		};
		browser[0] = () -> {
			jmdns.removeServiceListener(type, serviceListener);
			close(jmdns);
		};
		jmdns.addServiceListener(type, serviceListener);
		return browser[0];
	}

	private static JmDNS create() throws DNSSDException {
		try {
			return JmDNS.create();
		} catch (IOException e) {
			throw new DNSSDException("multicast DNS unavailable", e);
		}
	}

	private static void close(JmDNS jmdns) {
		try {
			jmdns.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
