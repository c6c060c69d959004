/*
 * Holds one server's name, local address, configured flag, four port numbers, MAC byte arrays,
 * preamble and model name. The values are filled once through a chain of constructors and then
 * read through getters. Each wider constructor delegates to a narrower one and then overwrites
 * only the fields it takes, so any field it skips keeps its initializer value.
 */
package com.zendavel.login.vo;

import java.util.ArrayList;

public class ServerDeviceItem {
	private String serverName ="";
	private String localAddress ="";
	private int isConfigured =0;
	private int adminPortNumber =8080 ;
	private int adminPortNumberSSL =443 ;
	private int adminWebPortNumber =80;
	private int adminWebPortNumberSSL =8081;
    /**
     * Filled by copying the caller's elements with addAll, so the list is separate but the byte
     * arrays inside it are shared, not cloned.
     */
    private ArrayList<byte[]> macList = new ArrayList<byte[]>();
	private String preamble ="";
    private String modelName ="";
	
	
    public ServerDeviceItem(String serverName, String localAddress) {
    	this.serverName = serverName;
    	this.localAddress = localAddress;
	}
     public ServerDeviceItem(String serverName, String localAddress, int isConfigured, int adminPortNumber) {
    	this(serverName, localAddress);
    	this.isConfigured = isConfigured;
    	this.adminPortNumber = adminPortNumber;
	}
     public ServerDeviceItem(String serverName, String localAddress, int isConfigured, int adminPortNumber, ArrayList<byte[]> macList, String preamble2) {
    	 this(serverName,  localAddress, isConfigured, adminPortNumber);
    	 this.macList.addAll(macList);
    	 this.preamble = preamble2;
    	 
 	}
     /**
      * adminPortNumber is still set by the delegated call; this constructor adds the two SSL
      * ports, the web port and the model name on top of it.
      */
     public ServerDeviceItem(String serverName, String localAddress, int isConfigured, int adminPortNumber, int adminPortNumberSSL,
    		 int adminWebPortNumber, int adminWebPortNumberSSL, ArrayList<byte[]> macList, String preamble2, String modelName2) {
    	 this(serverName,  localAddress, isConfigured, adminPortNumber);
    	 this.macList.addAll(macList);
    	 this.preamble = preamble2;
    	this. adminPortNumberSSL = adminPortNumberSSL ;
    	this. adminWebPortNumber = adminWebPortNumber;
    	this. adminWebPortNumberSSL = adminWebPortNumberSSL ;
    	this. modelName = modelName2;
 	}
    public String getServerName() {
		return serverName;
	}
	public String getLocalAddress() {
		return localAddress;
	}
	/**
	 * Only the stored value 1 maps to true; the default 0, or any other number such as 2, gives
	 * false.
	 */
	public boolean getIsConfigured() {
		if(isConfigured ==1)
			return true;
		else
			return false;
	}
	public int getAdminPortNumber() {
		return adminPortNumber;
	}
	public byte[] getMacByIndex(int sel) {
		// An index at or past the end yields null instead of throwing, but a negative index still
		// reaches get and throws IndexOutOfBoundsException.
		if(sel < macList.size()){
			return macList.get(sel);
		}
		else{
			return null;
		}
	}
	/**
	 * Returns the internal list itself, so changes made through it alter this item.
	 */
	public ArrayList<byte[]> getMacList() {
		return macList;
	}
	public String getPreamble() {
		return preamble;
	}
	public int getAdminPortNumberSSL() {
		return adminPortNumberSSL;
	}
	public int getAdminWebPortNumber() {
		return adminWebPortNumber;
	}
	public int getAdminWebPortNumberSSL() {
		return adminWebPortNumberSSL;
	}
	public String getModelName() {
		return modelName;
	}
    
}
