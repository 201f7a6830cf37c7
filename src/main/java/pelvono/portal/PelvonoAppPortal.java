/*
 * Base class for applications that exchange system messages with a cell over an MQTT connector.
 * The argument constructor builds a PelvonoMqttConnector and connects. It then waits up to ten
 * seconds for finishConnection before subscribing to the "subscribe" argument, if one is given.
 * Synchronous sends wait in SmSyncDelay for a reply matched by sync id. Each incoming message that
 * no waiting send claims is handled on its own thread: it goes to the channel's registered
 * BaseModel, or to passSmToApp when none is registered. Logging goes through the connector once it
 * exists and to standard output before that.
 */
package pelvono.portal;

import java.util.HashMap;
import java.util.Scanner;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttMessage;

import pelvono.models.BaseModel;
import pelvono.sm.SystemMessage;
import pelvono.util.PelvonoLoggerInterface;

public abstract class PelvonoAppPortal 
		implements PelvonoAppPortalInterface, PelvonoLoggerInterface {
  protected SmSyncDelay _syncDelay = new SmSyncDelay(this);
  protected PelvonoMqttConnector _connection;
  public String _channel;
  protected HashMap<String,String> _args;
  protected HashMap<String,BaseModel> _models = new HashMap<String,BaseModel>();
	/**
	 * Created only by createConnectionSync; finishConnection calls made while it is still null are
	 * dropped.
	 */
	private LinkedBlockingQueue<PelvonoAppPortal> _connSync = null;

	/**
	 * Leaves the connection unset, so a subclass must call createConnection before sending; until
	 * then the log methods print to standard output.
	 */
	public PelvonoAppPortal() {
	}
	
  public PelvonoAppPortal(HashMap<String,String> args) {
	_args = args;
    createConnection(args);
  }

  protected void createConnection(HashMap<String,String> args) {
		_args = args;
    _connection = new PelvonoMqttConnector(this, args);
		createConnectionSync();
  }

	private boolean createConnectionSync() {
		_connSync = new LinkedBlockingQueue<PelvonoAppPortal>();
		_connection.connect();
		PelvonoAppPortal rtn = null;
		try {
			// On a ten-second timeout the method returns false without subscribing;
			// createConnection ignores the result either way.
			rtn = _connSync.poll(10, TimeUnit.SECONDS);
			
			if (rtn == null) {
					return false;
			} else if (_args == null) {
					return true;
			} else if (!_args.containsKey("subscribe")) {
					return true;
			}

			_connection.subscribe(_args.get("subscribe"), 2);
			return true;
		} catch (InterruptedException e) {
				e.printStackTrace();
				return false;
		}
	}

	@Override
	public void finishConnection() {
			if (_connSync != null) {
					// The queue keeps the signal until createConnectionSync polls for it.
					_connSync.offer(this);
			}
	}
	
  @Override
  public String getChannelName() {
    return _channel;
  }

  @Override
  public boolean sendSmToCell(SystemMessage sm) {
		// Messages on the log channel or with the id nolog are not echoed, so log traffic does not
		// log itself.
		if (_connection._logSm && !sm.getChannel().equals("log") && !sm.getMessageId().equals("nolog")) {
			String eol = System.getProperty("line.separator");
			if (sm.isSync()) {
				logDebug("publish sync "+sm.getPrintTopic()+" "+eol						+"               "+sm.printNextCbor());
			} else {
		logDebug("publish "+sm.getPrintTopic()+" "+eol						+"               "+sm.printNextCbor());
			}
		}
    sm.send(_connection);
    // Returns false whatever send does.
    return false;
  }

	/**
	 * Reports whether message logging is on; the logDebug(String) overload logs regardless of this
	 * flag.
	 */
	protected boolean logDebug() {
			return _connection._logSm;
	}

  @Override
  public SystemMessage sendSyncSmToCell(SystemMessage sm, String syncIdIn) {
		String syncId = syncIdIn;
		// A caller-supplied id is reused; otherwise the connector supplies a fresh one, which
		// becomes the message id that the reply is matched on.
		if (syncIdIn == null) {
				syncId = _connection.nextSyncId();
		}
		sm.setMessageId(syncId);
		SystemMessage rtn = _syncDelay.sendSync(sm, syncId);
		// A null result is reported by returning the request itself with its error set, so callers
		// get a message back in every case.
		if (rtn == null) {
				sm.setError("sync interupted");
				return sm;
		}
		if (rtn.isError()) {
      logDebug("sync msg resulted in error received "+rtn.getPrintTopic());
		} else {
      logDebug("sync msg successful "+rtn.getPrintTopic());
    }
		return rtn;
  }

  @Override
  public void receiveMessageFromCell(SystemMessage sm) {
		if (_connection._logSm && !sm.getChannel().equals("log") && !sm.getMessageId().equals("nolog")) {
			String eol = System.getProperty("line.separator");
			logDebug("receive "+sm.getPrintTopic()+eol						+"               "+sm.printNextCbor());
		}
		try {
			// Handling runs on a new thread so that the connector's receive callback returns at
			// once; two messages may therefore be handled concurrently and out of order.
			Thread t = new Thread("RtRecvSm") {
					public void run() {
						if (!checkForModel(sm)) {
							passSmToApp(sm);
						}
					}
			};
			t.start();
		} catch (Throwable e) {
			e.printStackTrace();
		}
    return;
  }

  @Override
  public void receiveSyncMessageFromCell(SystemMessage sm, String syncId) {
		if (_connection._logSm) {
			String eol = System.getProperty("line.separator");
			logDebug("receive sync "+sm.getPrintTopic()+eol						+"               "+sm.printNextCbor());
		}
		// When signal returns false, no sender was waiting on this id, so the message is
		// dispatched like an unsolicited one.
		if (!_syncDelay.signal(sm, syncId)) {
			try {
				Thread t = new Thread("RtRecvSm") {
						public void run() {
							if (!checkForModel(sm)) {
								passSmToApp(sm);
							}
					}
				};
				t.start();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
  }

  public abstract void passSmToApp(SystemMessage sm);

	@Override
	public void log(String msg) {
			if (_connection == null) {
					System.out.println(msg);
			} else {
					_connection.log(_channel+" "+msg);
			}
	}

	public void logDebug(String msg) {
			if (_connection == null) {
					System.out.println(msg);
			} else {
					_connection.log(_channel+" "+msg);
			}
	}

	public void logError(String msg) {
			if (_connection == null) {
					System.out.println("ERROR "+msg);
			} else {
					_connection.log("ERROR "+_channel+" "+msg);
			}
	}

  public void subscribe(String topic) {
    _connection.subscribe(topic, 2);
  }

  public void unsubscribe(String topic) {
    _connection.unsubscribe(topic, 2);
  }

  public String nextSyncId() {
    return _connection.nextSyncId();
  }

  public String shortUUID() {
		return PelvonoMqttConnector.shortUUID('T');
  }

  public void close() {
    _connection.close();
  }

  /**
   * "a=b" maps a to b, and a bare "x" maps x to "true". The split is at the first '=', so "a=b=c"
   * maps a to "b=c" and "a=" maps a to "".
   */
  protected static HashMap<String,String> parseArgs(String[] args) {
    HashMap<String,String> rtn = new HashMap<String,String>();
    int len = args.length;
    String[] pair = null;
    int pos;
    for (int i = 0; i < len; i++) {
      pos = args[i].indexOf('=');
      if (pos < 0) {
        rtn.put(args[i],"true");
      } else {
        pair = args[i].split("=", 2);
        rtn.put(pair[0], pair[1]);
      }
    }
    return rtn;
  }


  @Override
  public void receiveRawMessageFromCell(MqttMessage msg, String topic) {
    // may be dealt with in subclass
  }

  @Override
  public void receiveBridgeMessageFromCell(MqttMessage msg, String topic) {
    // may be dealt with in subclass
  }

  /**
   * Blocks the calling thread reading console lines until one equals q, then closes the
   * connection.
   */
  protected void monitorInput() {
    Scanner in = new Scanner(System.in);
    String cmd;
    boolean done = false;
    while (!done){
      System.out.print("Cmd>");
      cmd = in.nextLine();
      System.out.println("Cmd="+cmd);
      if (cmd.equals("q")) {
        done = true;
      }
    }
    close();
    in.close();
  }

  /**
   * @return the _channel
   */
  public String getChannel() {
    return _channel;
  }

  public String getCellId() {
    return _connection._brokerId;
  }

	public int getNextEid() {
			return _connection.nextEid();
	}

	protected void addChannelModel(String chName, BaseModel model) {
			_models.put(chName, model);
	}

	private boolean checkForModel(SystemMessage sm) {
			String chName = sm.getChannel();
			// A channel with a registered model is handled entirely by that model; passSmToApp
			// runs only when this returns false.
			if (!_models.containsKey(chName))   { return false; }
			_models.get(chName).handleMessage(chName, sm);
			return true;
	}
	
	/**
	 * Removal happens only if the registered model is the same instance, so a caller cannot remove
	 * a model that has since replaced its own.
	 */
	protected void removeChannelModel(String chName, BaseModel model) {
			if (!_models.containsKey(chName)) { return; }
			if (_models.get(chName) != model) { return; }
			_models.remove(chName);
	}
}
