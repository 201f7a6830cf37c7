package pelvono;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

import pelvono.cff.CffItemHeader;
import pelvono.cff.CffReader;
import pelvono.cff.KeyValPair;
import pelvono.guru.GuruKeysPortal;
import pelvono.portal.NodeIdentifier;
import pelvono.portal.PelvonoAppPortal;
import pelvono.portal.PelvonoMqttConnector;
import pelvono.sm.SmCborBuffer;
import pelvono.sm.SmOmap;
import pelvono.sm.SystemMessage;
import pelvono.util.GuruUtilities;

/**
 * Establishes and turns over an MQTT-networked CELL to applications.
 * 
 * Note that this system has three threads
 * (1) The MQTT packet listener thread that runs when an MQTT connection is 
 *     established,
 * (2) The PelvonoAppPortal thread reads System Messages from a blocking queue and 
 *     passes them to local apps and to the MQTT connector for output. 
 *     It does not execute in this thread. 
 * (3) The console entry is executed in this thread
 */
public class PelvonoMqttLauncher  extends PelvonoAppPortal {
	//The monitors map maps channels to action maps
	private HashMap<String,HashMap<String,String>> _monitors = 
			new HashMap<String,HashMap<String,String>>();
	

	private String _idDirectory;
	private boolean _newId=false;
	private GuruKeysPortal _guru = null;
	
	//MQTT launcher manages entity ids
	private AtomicInteger _lastEntityId = new AtomicInteger(0);

	
	
  /**
   * Starts the launcher and connects it to an MQTT broker
   */
  public PelvonoMqttLauncher(String[] args, HashMap<String, String> map) {
	  //IMPORTANT: _channel must be set BEFORE launch is called
	  _channel="brokerAdmin";
	  launch(args,map);
  }
  
  /**
   * Creates the MQTT connection and connects it
   * @param args
   */
  @Override
  protected void createConnection(HashMap<String, String> args) {
	  _channel="admin";
	  _connection = new PelvonoMqttConnector(this, args); 
	  if(args.containsKey("admin")&&"true".equals(args.get("admin"))) {
		  _connection._isAdmin=true;
	  }
	  _connection.connect();
  }
  
	@Override
	public void finishConnection() {
		log("Looking for Cell ID in "+_idDirectory);
		if(_newId) {
			log("Creating new Cell ID");
		}
		log("Cell ID = "+_connection._brokerId+" Cell Name = "+_connection._brokerName);
		_connection.subscribe("admin/#", 2);
		//Send a message identifying this cell (retain = true)
		SmCborBuffer b = new SmCborBuffer();
		b.startOmap("adminInfo");
		//DO NOT allow null names - they make the rest of the framework crash
		b.put("cellId", _connection._brokerId);
		b.put("cellname", _connection._brokerName);
		b.end();
		_connection.publish("admin/"+_connection._brokerId+"/cellinfo/info/1",
				b.toBytes(), 2, true);
		
	}

	//===============================  Encapsulated operations ===============	
  private void launch(String[] args, HashMap<String, String> map) {	  
	  //save command line args for processing boot file requests
	  _args = map;

	  System.out.println("launching in user.dir "+
			  System.getProperty("user.dir"));
	  if(map.containsKey("boot")) {
		  //Process INFO before launching GuruKeyPortal
		  getBootFileInfo(map.get("boot"),map);
	  }
	  if(!map.containsKey("home")) {
		  map.put("home", System.getProperty("user.dir"));
	  }
	  _idDirectory = map.get("home");
	  if(!new File(_idDirectory+File.separator+"gurukey.dat").exists()) {
		  _newId=true;
	  }
	  System.out.println("home directory "+map.get("home"));
	  
	  NodeIdentifier nid = new NodeIdentifier(map);
	  map.put("brokerId", nid.cellID);
	  map.put("brokerName", nid.cellName);
	  if(map.containsKey("logWindow")) {
		  new PelvonoLogWindow(map,this);
	  }
	  createConnection(map);	      
	 
      if(!_connection.isConnected()) {
    	  System.out.println(" no MQTT broker found ");
          return; 
      }

	   
	  if(map.containsKey("guru")) {
		  _guru = new GuruKeysPortal(map);
	  }

	    
	  //Process boot file  
	  if(map.containsKey("boot")) {
		  loadBootFile(map.get("boot"));
	  }
	  log("launcher ready");
  }



	/**
	 * Pass a system message received from an MQTT broker to appropriate 
	 * local applications.
	 * @param sm
	 */
	@Override
	public void passSmToApp(SystemMessage sm) {
		if(_monitors.containsKey(sm.getChannel())) {
			createLocalApp(sm,_monitors.get(sm.getChannel()));
		}
		if(sm.getChannel().equalsIgnoreCase(_channel)) {
			SmOmap omap = sm.nextOmap();
			String action = omap.getName();
			HashMap<String,String> omapAttributes = omap.toMap();
			addBootArgs(omapAttributes);

			//Now dispatch process and app actions
			if(sm.getApi().equalsIgnoreCase("process")) {

				try {
					launchInNewProcess(sm,omapAttributes);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if(sm.getApi().equalsIgnoreCase("app")) {
				createLocalApp(sm,omapAttributes);
			}
			//Process admin-specific actions if any

			if(sm.getApi().equalsIgnoreCase("action")&&action.equals("requestEids")) {
				int quantity = Integer.parseInt(omapAttributes.get("quantity"));
				int lastId = _lastEntityId.getAndAdd(quantity);
				SystemMessage sm2 = sm.syncReplyFrom("admin", "sync");
				sm2._payload.startOmap("setEntityIdRange");
				sm2._payload.put("start", Integer.toString(lastId));
				sm2._payload.put("range", Integer.toString(quantity));
				sm2._payload.end();;
				sendSmToCell(sm2);
			}
			if(sm.getApi().equalsIgnoreCase("monitor")) {
				_monitors.put(omapAttributes.get("channel"), omapAttributes);
				_connection.
					subscribe(omapAttributes.get("channel")+"/#", 2);
			}

		}

	}


  
	//===============================  Launch new thread or process ===========	

	/**
	 * A hook called by the portal when it receives a request to create 
	 * a new local execution context (thread, process or rmi)
	 * @param args   command line request
	 */
	public void launchRemotePelvono(String[] args, HashMap<String, String> map) {
        try {
			launchInNewProcess(args);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Launches a java process with the given command line arguments
	 * @param cmdLineArgs   command line request
	 * @throws Exception 
	 */
	private static void launchInNewProcess(String[] cmdLineArgs) throws Exception {
	  ArrayList<String> command = new ArrayList<>();
	  //Create the basic java command line command
	  command.add("java");
	  command.add("-classpath");
	  command.add("SmLauncher.jar"+File.pathSeparator+"sqlite-jdbc-3.7.15-M1.jar");
	  //Add the rest of the command line arguments
	  for(String arg : cmdLineArgs){
		  command.add(arg);
	  }
	  // run the java class in a new process
	  ProcessBuilder processBuilder = new ProcessBuilder(command);
	  processBuilder.environment();
	  processBuilder.inheritIO();
	  processBuilder.start();
	}
	
	public void createLocalApp(SystemMessage sm, HashMap<String,String> omapAttributes) {
		Class app=null;
		if(this._connection._ip!=null) {
		    omapAttributes.put("brokerIp", _connection._ip);
		}
		if(this._connection._logSm == true) {
		    omapAttributes.put("logSm", "true");
		}
		String className = omapAttributes.get("className");
		try {
			app = Class.forName(className);
		} catch (ClassNotFoundException e) {
			e.printStackTrace(); //No such class
			return;
		}
		Class[] cArg = new Class[2]; //Constructor takes (SystemMessage, HashMap)
		cArg[0]=SystemMessage.class;
		cArg[1]=HashMap.class;
		Constructor con=null;
		try {
			con = app.getConstructor(cArg);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();  //constructor not found
			return;
		} catch (SecurityException e) {
			e.printStackTrace();
			return;
		}
		Object[] omapAtts = new Object[2];
		omapAtts[0]=sm;
		omapAtts[1]=omapAttributes;
		try {
			con.newInstance(omapAtts);
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}

	private void launchInNewProcess(SystemMessage sm,HashMap<String,String> omapAttributes) throws Exception {
	  ArrayList<String> command = new ArrayList<>();
	  //Create the basic java command line command
	  command.add("java");
	  command.add("-cp");
	  command.add(this._idDirectory+File.separator+"jars/"+omapAttributes.get("jar")+File.pathSeparator+"jars/*");
	  command.add(omapAttributes.get("className"));
	  Iterator<String> keys = omapAttributes.keySet().iterator();
	  while(keys.hasNext()) {
		  String key=keys.next();
		  String val=omapAttributes.get(key);
		  command.add(key+"="+val);
	  }
	  
		
	  // run the java class in a new process
	  ProcessBuilder processBuilder = new ProcessBuilder(command);
	  processBuilder.environment();
	  processBuilder.inheritIO();
	  processBuilder.directory(new File(this._idDirectory));
	  processBuilder.start();
	}
	
	/**
	 * Read the app definitions of an ACTIONS block and send them to the cell
	 * @param cr   CFF file pointing to first line of ACTIONS AppLoader buffer
	 * @throws IOException 
	 */
	private void processAppDef(CffReader cr) throws IOException {
		while(true) {
			HashMap<String, String> omap = cr.readMultiLineAsMap();
			if(omap==null) {
				return;
			}
			if(omap.get("omapName").equalsIgnoreCase("sync")) {
				// Send the omaps as one sync system message
				String[] topic = omap.get("topic").split("/");
				SystemMessage sm= new SystemMessage(topic[0],topic[1],topic[2],null);
				
				String[] omaps = omap.get("omap").split("\\^");
				String id = this._connection.nextSyncId();
				GuruUtilities.insertRiriString(omaps[0], sm.getPayload());
				sm.getPayload().backupOverEnd();
				sm.getPayload().put("sync", "admin/sync/"+id);
				sm.getPayload().end();
				for(int i=1;i<omaps.length;i++) {
					GuruUtilities.insertRiriString(omaps[i], sm.getPayload());
				}
				sendSyncSmToCell(sm,id);
			}
			if(omap.get("omapName").equalsIgnoreCase("async")) {
				// Launch the omap
				String[] topic = omap.get("topic").split("/");
				SystemMessage sm= new SystemMessage(topic[0],topic[1],topic[2],null);
				GuruUtilities.insertRiriString(omap.get("omap"), sm.getPayload());
				sendSmToCell(sm);
			}
		}
	}
	private void addBootArgs(HashMap<String, String> map) {
		if(map==null) return;
		Iterator<String> keys = _args.keySet().iterator();
		while(keys.hasNext()) {
			String key=keys.next();
			String val=_args.get(key);
			if(!map.containsKey(key)) {
				map.put(key, val);
			}
		}	
	}
	



	/**
	* Scan for key/val pairs in the INFO blocks and put them into the map. 
	* @param query Path to File name 
	 * @param map Map of command-line arguments
	*/
	private void getBootFileInfo(String query,HashMap<String, String> map) {
		File file = new File(query);
		System.out.println("boot file is "+file.getAbsolutePath());
		CffReader cr = CffReader.getCffReaderFor(file);
		try {
			while(true) {
				CffItemHeader cffItem = cr.getNextItemAndAttributes();
				if(cffItem==null) {
					return;
				}
				String type = cffItem.getName();
				if(type!=null&&type.equals("INFO")) {
					//save INFO line
					while(true) {
						KeyValPair kvp = cr.getNextLineAsKeyValPair(false);
						if(kvp==null) {
							break;
						}
						String key = kvp.getKey();
						if(key==null) {
							key = kvp.getVal().trim();
							if(!map.containsKey(key)) {
								map.put(key, "true");
							}
						} else if(!map.containsKey(key)) {
								map.put(key, kvp.getVal());
						}
					}
				}
			}
		} catch (IOException e) {
			System.out.println("Terminated MQTT Launcher get boot file INFO read loop with error: "+e);
		}
	}

	public void loadBootFile(String query) {
		File file = new File(query);
		CffReader cr = CffReader.getCffReaderFor(file);
		try {
			while(true) {
				CffItemHeader cffItem = cr.getNextItemAndAttributes();
				if(cffItem==null) {
					return;
				}
				String type = cffItem.getName();
				if(type!=null&&type.equals("ACTIONS")) {
					String handler = cffItem.getAttributes().getValFor("handler");
					System.out.println(handler+" processing");
					if(handler.equalsIgnoreCase("RtAppLoader")) {
						processAppDef(cr);
					}
				}
			}
		} catch (IOException e) {
			System.out.println("Terminated MQTT Launcher load boot file with error: "+e);
		}
	}

	
	@Override
	public void close() {
		// At QoS 2 the disconnect below waits for the cleared cell info to be delivered; at QoS 0
		// it could drop it.
		_connection.publish("admin/"+_connection._brokerId+"/cellinfo/info/1",
				new byte[0], 2, true);
		_connection.close();
		// the guru started in this process goes with the launcher
		if(_guru != null) {
			_guru.close();
		}
	}



	public static void main (String[] args) {
		HashMap<String, String> startupArgs = parseArgs(args);
		PelvonoMqttLauncher client = new PelvonoMqttLauncher(args,startupArgs);
		client.monitorInput();

	}

}
