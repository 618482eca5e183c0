package net.solnetix.seer.messaging.processors;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.zip.Adler32;

import net.solnetix.seer.messaging.BuildStatus;
import net.solnetix.seer.messaging.MessagingException;
import net.solnetix.seer.messaging.SEERMessage;
import net.solnetix.seer.messaging.yaml;

/**
 * Tracks groups joined here and groups the neighbor reports. It exchanges lists on DOCK and builds
 * or tears down groups on BUILDER.
 */
public class GroupRouter extends Router {
	public final static String ALLNODES="__ALL__", NEIGHBORNODES="__NEIGH__", DOCK="__GROUPS__", BUILDER="__BUILDER__";

	/**
	 * Maps a group name to the flags holding it. A group is local while it has at least one flag.
	 */
	Map<String, Set<String> > localGroups = new HashMap<String,Set<String>>();
	// Key is build request id.  Values as follow:
	//	builderid - the id of this task
	//	group - the name of the group to build
	//	build - the list of nodes to build the group on
	//	teardown - the list of nodes to teardown the group on
	//	awaiting - If all nodes on this set respond, the group is built.
	Map<Integer,Map<String,Object> > openBuildRequests = new HashMap<Integer, Map<String,Object> >();
	/**
	 * The neighbor's group list, rebuilt from its add, del and set messages.
	 */
	Set<String> remoteGroups;
	Integer buildRequestId = 1;

	public GroupRouter() {
		localGroups = new HashMap<String, Set<String>>();
		remoteGroups = new HashSet<String>();
	}
	
	@Override
	public void newConnection(String name) {
		super.newConnection(name);
		// Clear remote groups as the connection is new
		remoteGroups = new HashSet<String>();
		// Send our local group list to the far end
		if(localGroups.size() > 0) {
			String[] fulllist = localGroups.keySet().toArray(new String[]{});
			// This is a full "set", so the far end replaces whatever it had.
			send(new SEERMessage(null,null,NEIGHBORNODES,DOCK,(byte)5,yaml.dump(GroupList(fulllist))));
		}
				
	}

	@Override
	public void groupChange(String group, String flag, boolean add) {
		if(add) {
			Set<String> flags = localGroups.get(group);
			if(flags == null) {
				flags = new HashSet<String>();
				localGroups.put(group, flags);

				// Send remote groupAdd
				Map<String,Object> request=GroupAdd(localGroups.keySet().toArray(new String[]{}), new String[] {group});
				send(new SEERMessage(null,null,NEIGHBORNODES,DOCK,(byte)5,yaml.dump(request)));
			}
			flags.add(flag);
		} else {
			Set<String> flags = localGroups.get(group);
			if(flags != null) {
				flags.remove(flag);
				if(flags.size()==0) {
					localGroups.remove(group);
					
					// Built after the removal, so count and checksum describe the list without
					// this group.
					Map<String,Object> request=GroupDel(localGroups.keySet().toArray(new String[]{}), new String[] {group});
					send(new SEERMessage(null,null,NEIGHBORNODES,DOCK,(byte)5,yaml.dump(request)));
				}
			} else {
				log.log(Level.WARNING, "groupRemove({0},{1}) but group isn't active?",
					new String[]{group,flag});
			}
		}

	}

	@Override
	public void groupBuild(String group, Collection<String> nodes,
			boolean add) throws MessagingException {
		Map<String,Object> request = new HashMap<String,Object>();
		// Ids start at 1 and grow by one per build. Completions are matched to requests by this
		// id.
		request.put("builderid", buildRequestId);
		request.put("group", group);
		// A teardown stores nodes under "teardown" instead of "build".
		request.put(add?"build":"teardown", nodes);

		openBuildRequests.put(buildRequestId, request);

		buildRequestId += 1;

		byte[] data = yaml.dump(request);
		// Added after yaml.dump, so awaiting is kept locally and not sent, but before the send,
		// since a build on this node completes during it.
		request.put("awaiting", new HashSet<String>(nodes));
		send(new SEERMessage(null,null,ALLNODES,BUILDER,(byte)5,data));
	}

	/**
	 * Handle messages destined for the GROUP dock
	 * @param msg the message
	 */
	protected void routerMessage(SEERMessage msg) {
		// A resend request is answered and nothing else is done. Otherwise add, then del, then set
		// are applied, and set replaces everything.
		Map<String,Object> top = (Map<String,Object>)yaml.load(msg.getData());
		if(top.containsKey("resend")) {
			log.fine("Resending our group list in response to a request");
			send(new SEERMessage(null,null,GroupRouter.NEIGHBORNODES,GroupRouter.DOCK,(byte)5,
					yaml.dump(GroupList(localGroups.keySet().toArray(new String[]{})))));
			return;
		}
		if(top.containsKey("add")) {
			remoteGroups.addAll((List<String>)top.get("add"));
		}
		if(top.containsKey("del")) {
			remoteGroups.removeAll((List<String>)top.get("del"));
		}
		if(top.containsKey("set")) {
			remoteGroups.clear();
			remoteGroups.addAll((List<String>)top.get("set"));
		}
		// Only an incremental update that fails verification asks for a resend. A failing full set
		// requests nothing more.
		if(!verify(top,remoteGroups.toArray(new String[]{}))) {
			log.warning("Error in group lists, requesting resend");
			if(!top.containsKey("set"))
				send(new SEERMessage(null,null,GroupRouter.NEIGHBORNODES,GroupRouter.DOCK,(byte)5,
						yaml.dump(GroupResend())));
		}
	}
	
	/**
	 * Handle messages sent to the BUILDER dock.
	 */
	protected void builderMessage(SEERMessage msg) {
		Map<String,Object> top = (Map<String,Object>)yaml.load(msg.getData());
		boolean completed = false;
		// Every BUILDER message must carry builderid, or unboxing throws.
		int id = (Integer)top.get("builderid");

	
		if(top.containsKey("build") && ((List)top.get("build")).contains(nodename)) {
			// The "builder" flag is separate from local flags, so the group stays until both are
			// removed.
			groupChange((String)top.get("group"), "builder", true);
			completed = true;
		}
		if(top.containsKey("teardown") && ((List)top.get("teardown")).contains(nodename)) {
			groupChange((String)top.get("group"), "builder", false);
			completed = true;
		}
		// If we did anything, send completion message
		if(completed) {
				Map<String,Object> response = new HashMap<String, Object>();
				response.put("builderid", id);
				response.put("complete", new String[]{nodename});
				// The completion goes back only to the node that sent the request.
				send(new SEERMessage(null,msg.getSrc(),null,BUILDER,(byte)5,yaml.dump(response)));
		}

		if(top.containsKey("complete")) {
			Map<String,Object> oldrequest = openBuildRequests.get(id);
			if(oldrequest == null) {
				// Possible if we get a second request response
				log.info("Got complete message for a request we already cleared ("+id+")");
				return;
			}
			Set<String> awaiting = (Set<String>)oldrequest.get("awaiting");
			awaiting.removeAll((List<String>)top.get("complete"));
			// Status is reported once and the request cleared. Later completions hit the null
			// branch above.
			if(awaiting.size() == 0) {
				// All nodes responded, report the finished build
				lastElement.statusMessage(new BuildStatus((String)oldrequest.get("group"),true));
				openBuildRequests.remove(id);
			}
		}
	}
	
	
	@Override
	protected SEERMessage[] incomingMessage(SEERMessage msg) {
		if(msg.containsDestDock(DOCK)) {
			routerMessage(msg);
			log.fine("Remote group list now: "+remoteGroups);
			return new SEERMessage[] {};
		}
		if(msg.containsDestDock(BUILDER)) {
			builderMessage(msg);
			return new SEERMessage[] {};
		} 
		return new SEERMessage[] { msg };
	}
	
	// Result bits: 1 local, 2 remote, 4 neighbor
	@Override
	public int routeMessage(SEERMessage msg) {
		int ret=0;
		
		for(String mgroup : msg.getDestGroups()) {
			if(ret == 3)
				return ret;
			if(mgroup.equals(ALLNODES))
				return 3;
			
			if(mgroup.equals(NEIGHBORNODES)) {
				ret |= 4;
				continue;
			}
			
			if(localGroups.containsKey(mgroup))
				ret |= 1;
			if(remoteGroups.contains(mgroup))
				ret |= 2;
		}
		return ret;
	}
	/**
	 * Is the grouplist valid according to the passed map?
	 * @param msg contains the yaml map
	 * @param list the list with which to check the map
	 * @return true if count and checksum match the list
	 */
	public static boolean verify(Map<String,Object> msg, String[] list) {
				
		// count must be present, or unboxing throws.
		if(list.length != (Integer)msg.get("count"))
			return false;
		
		if(Checksum(list) != ((Number)msg.get("checksum")).longValue())
			return false;
		return true;
	}
	
	/**
	 * Compute the checksum for a grouplist
	 *
	 * @param grouplist The list to check
	 * @return the checksum
	 */
	static long Checksum(String grouplist[]) {
		Adler32 checksum = new Adler32();
		// Sorting makes the checksum independent of list order. Note that it reorders the caller's
		// array.
		Arrays.sort(grouplist);
		for(String group : grouplist)
			checksum.update(group.getBytes());
		return checksum.getValue();
	}

	public static Map<String,Object> GroupAdd(String[] fulllist, String[] namelist) {
		Map<String,Object> top = new HashMap<String,Object>();
		top.put("add", namelist);
		top.put("count", fulllist.length);
		top.put("checksum", Checksum(fulllist));
		return top;
	}
	
	public static Map<String,Object> GroupDel(String[] fulllist, String[] namelist) {
		Map<String,Object> top = new HashMap<String,Object>();
		top.put("del", namelist);
		top.put("count", fulllist.length);
		top.put("checksum", Checksum(fulllist));
		return top;
	}
	
	public static Map<String,Object> GroupList(String[] fulllist) {
		Map<String,Object> top = new HashMap<String,Object>();
		top.put("set", fulllist);
		top.put("count", fulllist.length);
		top.put("checksum", Checksum(fulllist));
		return top;
	}
	
	/**
	 * A resend carries no count or checksum; routerMessage returns before verifying it.
	 */
	public static Map<String,Object> GroupResend() {
		Map<String,Object> top = new HashMap<String,Object>();
		top.put("resend", true);
		return top;
	}

}
