/*
 * Connects a console view to the broker and keeps it up to date. The constructor subscribes to
 * this portal's channel and to admin/register, then asks the whiteboard to create a Console
 * subscriber. When the view answers with "subscribe", sendSubscription records the view's source
 * as _viewChannel and sends the pane layout. register collects app registrations into _registered,
 * and appMap rebuilds the apps tree from them. Later text and tree updates go to _viewChannel, and
 * choosing an app row makes buttonPressed publish that app's stored maps to its action topic.
 */
package pelvono;

import java.util.ArrayList;
import java.util.HashMap;

import pelvono.portal.PelvonoAppPortal;
import pelvono.sm.PelvonoListString;
import pelvono.sm.SmCborBuffer;
import pelvono.sm.SmOmap;
import pelvono.sm.SystemMessage;

public class ConsolePortal extends PelvonoAppPortal {

	String _viewChannel;
	private ArrayList<SmOmap[]> _registered = new ArrayList<>();
	/**
	 * Non-null only when the launch map has "sync"; it acts as a one-shot flag for
	 * sendSubscription.
	 */
	private SystemMessage _syncReply;
	
	public ConsolePortal(SystemMessage sm, HashMap<String,String> map) {
		_channel = map.get("channel");
		createConnection(map);
		_connection.subscribe(_channel+"/#",2);
		_connection.subscribe("admin/register/#",2);
		if(map.containsKey("sync"))
			_syncReply = sm;
		// Asks the whiteboard for a subscriber whose view is Console; its "subscribe" reply starts
		// sendSubscription.
		SystemMessage sub = new SystemMessage("whiteboard","createSubscriber","1",_channel);
		sub.addRiriString("^+view=Console");
		sendSmToCell(sub);
	}
	
	@Override
	public void passSmToApp(SystemMessage sm) {
		// Other channels are dropped, except "log", whose payload goes to the log pane, and the
		// registrations published under admin/register.
		if (!sm.getChannel().equalsIgnoreCase(_channel)) {
			if(sm.getChannel().equalsIgnoreCase("log"))
				writeToLog(sm._payload);
			else if(sm.getApi().equalsIgnoreCase("register"))
				register(sm);
			return;
		}
		// The request is passed on to the whiteboard channel unchanged apart from its channel.
		if (sm.getApi().equalsIgnoreCase("createSubscriber")) {
			sm.setChannel("whiteboard");
			sendSmToCell(sm);
		}
		if (sm.getApi().equalsIgnoreCase("subscribe")) 
			sendSubscription(sm);
		if(sm.getApi().equalsIgnoreCase("log"))
			writeToTranscript(sm._payload);
		if(sm.getApi().equalsIgnoreCase("register"))
			register(sm);
		if(sm.getApi().equalsIgnoreCase("action")) {
			SmOmap omap = sm.nextOmap();
			if(omap.getName().equalsIgnoreCase("event") &&
					((String)omap.get("widget")).equalsIgnoreCase("appMenu"))
				buttonPressed(omap);
			// A row of the apps tree runs an app only on a double click; the appMenu event above
			// runs it on any event.
			if(omap.getName().equalsIgnoreCase("event") &&
					((String)omap.get("widget")).equalsIgnoreCase("apps")) {
				String mouse = (String) omap.get("mouse");
				if(mouse != null && mouse.equalsIgnoreCase("doubleclick"))
					buttonPressed(omap);
			}
		}
	}
	private void sendSubscription(SystemMessage rcvSm) {
		// Every later view update (log, transcript, apps tree) is addressed to this source.
		_viewChannel = rcvSm.getSource();

		SystemMessage sm = rcvSm.replyFrom(_channel,"action",null);
		String label = "Console for "+_connection._brokerName;
		if(_args.containsKey("title"))
			label = _args.get("title");
		sm.addRiriString("^toppane+label= " + label +"+identifier=top+type=viewModel+windowSize=60@40+model=" + _channel);		
		sm.addRiriString("^subpane+class=SplitPane+identifier=split+owner=top+frameRatio=0@100@100@0+resizeWeight=0+orientation=vert+divider=80");
		sm.addRiriString("^subpane+class=SplitPane+identifier=topSplit+owner=split+frameRatio=0@100@100@20+resizeWeight=0+divider=30");
		sm.addRiriString("^subpane+class=TreePane+owner=topSplit+frameRatio=0@30;100@0+identifier=apps");
		// Both menus use the same Run command that appears here; their events reach buttonPressed
		// through passSmToApp.
		sm.addRiriString("^menu+owner=apps+identifier=appMenu+title=Run+value=~%4000 Run App");
		sm.addRiriString("^subpane+class=TextPane+owner=topSplit+name=transcript+frameRatio=0@30;100@0+hScroll=true+identifier=transcript+readonly=true");
		sm.addRiriString("^menu+owner=transcript+identifier=transcriptMenu+title=Edit+value=~%1034 Clear Log");
		sm.addRiriString("^subpane+class=TextPane+owner=split+name=log+frameRatio=0@20;100@0+hScroll=true+identifier=log+readonly=true");
		sm.addRiriString("^menu+owner=log+identifier=transcriptMenu+title=Edit+value=~%1034 Clear Log");
		sm.addRiriString("^+command=createView");
		// Apps registered before the view existed are included in the first layout.
		if(_registered.size()>0)
			sm.add(appMap());
		sendSyncSmToCell(sm,_connection.nextSyncId());
		// Sends the reply only once: the "sync" argument is split on "/" into channel, api and id,
		// so "a/b/c" gives SystemMessage("a","b","c",null).
		if(_syncReply != null) {
			String[] topic = _args.get("sync").split("/");
			SystemMessage reply = new SystemMessage(topic[0],topic[1],topic[2],null);
			sendSmToCell(reply);
			_syncReply = null;
		}
		// Log traffic is subscribed to only here, after _viewChannel is known, so writeToLog has a
		// view to address.
		_connection.subscribe("log/#", 2);
	}
	private SmOmap appMap() {
		SmCborBuffer buffer = new SmCborBuffer();
		buffer.startOmap("apps");
		buffer.put("contents");
		buffer.startArray();
		// The tag is 1 plus the index of the entry in the sorted _registered list on an app's last
		// path segment, and 0 on folder rows. The depthArray array holds the name last emitted at
		// each depth. For example, "tools/a" then "tools/b" emit "tools" (depth 0, tag 0), "a"
		// (depth 1, tag 1) and "b" (depth 1, tag 2). The second "tools" is skipped because it
		// matches depthArray[0].
		int tag = 0;
		String[] depthArray = new String[6];
		int depth = -1;
		for(int i=0;i<_registered.size();i++) {
			String[] path = ((String)_registered.get(i)[0].get("path")).split("/");
			for(int j=0;j<path.length;j++) {
				if(path.length == j+1)
					tag = i+1;
				else
					tag = 0;
				if(j <= depth) {
					if(!path[j].equals(depthArray[j])) {
						depth = j;
						depthArray[depth] = path[j];
						buffer.put((new PelvonoListString(path[j],tag,depth)).emitSelfAsString());
					}
				} else {
					depth++;
					depthArray[depth] = path[j];
					buffer.put((new PelvonoListString(path[j],tag,depth)).emitSelfAsString());
				}
			}
		}
		buffer.end();
		buffer.end();
		buffer.rewind();
		return buffer.getOmap();
	}
	/**
	 * Each registration is a "choose" map followed by the maps up to the next "choose". The sort
	 * by path re-indexes _registered, so the tree is rebuilt and resent so that its tags match the
	 * new indexes.
	 */
	private synchronized void register(SystemMessage sm) {
		ArrayList<SmOmap> maps = null;
		SmOmap omap = null;
		while((omap = sm.nextOmap()) != null) {
			if(omap.getName().equals("choose")) {
				if(maps == null) {
					maps = new ArrayList<>();
					maps.add(omap);
				} else {
					SmOmap[] mapArray = new SmOmap[maps.size()];
					maps.toArray(mapArray);
					_registered.add(mapArray);
					maps = new ArrayList<>();
					maps.add(omap);
				}
			} else {
				maps.add(omap);
			}
		}
		if(maps != null) {
			SmOmap[] mapArray = new SmOmap[maps.size()];
			maps.toArray(mapArray);
			_registered.add(mapArray);
		}
		_registered.sort((o1,o2) -> ((String)o1[0].get("path")).compareTo((String)o2[0].get("path")));
		SystemMessage returnSm = new SystemMessage(_viewChannel,"action","1",_channel);
		returnSm.add(appMap());
		sendSmToCell(returnSm);
	}
	private void buttonPressed(SmOmap omap) {
		PelvonoListString sel = new PelvonoListString((String)omap.get("selectionapps"));
		// A tag maps to the _registered entry at tag-1; a folder row, tag 0, runs nothing.
		if(sel.getTag() == 0)
			return;
		SmOmap[] sms = _registered.get(sel.getTag()-1);
		// The registration's "actionTopic" supplies the channel and api. The maps after the first
		// "choose" map form the payload.
		String[] topic = ((String)sms[0].get("actionTopic")).split("/");
		SystemMessage returnSm = new SystemMessage(topic[0],topic[1],"1",_channel);
		for(int i=1;i<sms.length;i++)
			returnSm.add(sms[i]);
		sendSmToCell(returnSm);
	}
	
	/**
	 * When the payload decodes to null, the action is still sent, but with an empty payload.
	 */
	private void writeToLog(SmCborBuffer buffer) {
		SystemMessage sm = new SystemMessage(_viewChannel,"action","nolog",_channel);
		Object text = buffer.getObject();
		if(text != null) {
			sm._payload.startOmap("log");
			sm._payload.put("append",text.toString());
			sm._payload.end();
		}
		sm.send(_connection);
	}
	
	private void writeToTranscript(SmCborBuffer buffer) {
		SystemMessage sm = new SystemMessage(_viewChannel,"action","nolog",_channel);
		Object text = buffer.getObject();
		if(text != null) {
			sm._payload.startOmap("transcript");
			sm._payload.put("append", text.toString());
			sm._payload.end();
		}
		sm.send(_connection);
	}

}
