/*
 * Contract between an app portal and its cell connection: plain and synchronous sending, receipt
 * of parsed, sync, raw and bridge MQTT messages, the channel name, and the signal that connecting
 * has finished.
 */
package pelvono.portal;

import org.eclipse.paho.client.mqttv3.MqttMessage;

import pelvono.sm.SystemMessage;

public interface PelvonoAppPortalInterface {
  public boolean sendSmToCell(SystemMessage sm);
  public SystemMessage sendSyncSmToCell(SystemMessage sm, String syncId);
  public void receiveMessageFromCell(SystemMessage sm);
  public void receiveSyncMessageFromCell(SystemMessage sm, String syncId);
  public void receiveRawMessageFromCell(MqttMessage msg, String channel);
  public void receiveBridgeMessageFromCell(MqttMessage msg, String channel);
  public String getChannelName();
	public void finishConnection();
}
