package pelvono.models;

import pelvono.sm.SystemMessage;

/**
 * A channel model registered with a portal. The portal hands it every message of its channel
 * instead of calling passSmToApp.
 */
public abstract class BaseModel {

	public abstract void handleMessage(String channelName, SystemMessage sm);

}
