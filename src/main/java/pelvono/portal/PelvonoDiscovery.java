/*
 * Advertises this process over DNS-SD through the com.apple.dnssd library and hands out fixed MQTT
 * broker URLs. createDns registers a service and stores the handle in the shared static dnsReg,
 * which closeDns stops, so registration must come first. The class is its own listener.
 * Registration success and failure are printed, while a single static instance receives browse
 * events and ignores them.
 */
package pelvono.portal;

import com.apple.dnssd.BrowseListener;
import com.apple.dnssd.DNSSD;
import com.apple.dnssd.DNSSDException;
import com.apple.dnssd.DNSSDRegistration;
import com.apple.dnssd.DNSSDService;
import com.apple.dnssd.RegisterListener;

public class PelvonoDiscovery implements RegisterListener, BrowseListener {
  private static DNSSDRegistration dnsReg = null;
  private static PelvonoDiscovery dnsBrowser = new PelvonoDiscovery();
  /**
   * Constant URLs returned by cellAddress and floorAddress; nothing in this class reassigns them.
   */
  private static String cellAddress = "tcp://localhost:1883";
  private static String floorAddress = "tcp://192.168.1.148:1883";
  
  public static String cellAddress() {
    return cellAddress;
  }
  public static String floorAddress() {
    return floorAddress;
  }

  /* dns code */
  private void createDns() {
    try {
      // Registers "pelvono" as _http._tcp on port 7501. On failure dnsReg stays null.
      dnsReg = DNSSD.register("pelvono", "_http._tcp", 7501, this);
    } catch (DNSSDException e) {
      e.printStackTrace();
    }            
  }
  
  private void closeDns() {
   dnsReg.stop();
  }
  
  public void operationFailed(DNSSDService service, int errorCode) {
    System.out.println("dns failure");
  }
  
  public void serviceRegistered(
      DNSSDRegistration reg, 
      int flags, 
      String serviceName, 
      String regType, 
      String domain) 
  {
    System.out.println("Registered Name  : "+serviceName);
    System.out.println("           Type  : "+regType);
    System.out.println("           Domain: "+domain);
  }
  
  public void search() {
    try {

      // The browse handle is stopped right after it is started.
      DNSSDService browser = DNSSD.browse("_example._tcp", dnsBrowser);
        browser.stop();
    } catch (DNSSDException e) {
      e.printStackTrace();
    }
  }
  
  public void serviceFound(DNSSDService browser, int flags, int ifIndex, 
      String serviceName, String regType, String domain) {
  }
  
  public void serviceLost(DNSSDService browser, int flags, int ifIndex, 
      String serviceName, String regType, String domain) {
  }

  public static void main(String[] args) {
  }

}
