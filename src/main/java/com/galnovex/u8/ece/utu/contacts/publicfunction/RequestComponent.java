/*
 * Describes a request for one component: its id and an ordered list of actions, each pairing an
 * action type with string parameters.
 */
package com.galnovex.u8.ece.utu.contacts.publicfunction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RequestComponent {

	private String componentid;
	private List<Action> actions;


	public String getComponentid() {
		return componentid;
	}
	public void setComponentid(String componentid) {
		this.componentid = componentid;
	}

	/**
	 * Creates and keeps an empty list on first call, so callers can append actions directly.
	 */
	public List<Action> getActions() {

		if(actions == null)
			actions = new ArrayList<Action>();
		return actions;
	}
	public void setActions(List<Action> actions) {
		this.actions = actions;
	}

	public static class Action{
		private String actiontype; //操作id
		private HashMap<String, String> paramstags;  //post参数键值对集合


		/**
		 * Uses the same lazy creation, so parameters can be put into the returned map at once.
		 */
		public HashMap<String, String> getParamstags() {
			if(paramstags == null)
				paramstags = new HashMap<String, String>();
			return paramstags;
		}
		public void setParamstags(HashMap<String, String> paramstags) {
			this.paramstags = paramstags;
		}
		public String getActiontype() {
			return actiontype;
		}
		public void setActiontype(String actiontype) {
			this.actiontype = actiontype;
		}

	}
}
