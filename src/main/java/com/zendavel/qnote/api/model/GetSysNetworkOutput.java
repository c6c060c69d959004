/*
 * Describes how the server can be reached over the network: its name, public and private IP lists,
 * the default and external ports and the DNS addresses. Each list is stored and returned as the
 * same ArrayList reference, so changes through a getter reach this object.
 */
package com.zendavel.qnote.api.model;

import java.util.ArrayList;

public class GetSysNetworkOutput {

	/**
	 * NAS 名稱。
	 */
	private String server_name;
	
	/**
	 * 對外的固定 IP。
	 */
	private ArrayList<String> public_ip_list;
	
	/**
	 * NAS 內網 IP。
	 */
	private ArrayList<String> private_ip_list;

	/**
	 * http 預設通訊埠號。 
	 */
	private String default_port;

	/**
	 * 外部服務的端口(主要指 reverse proxy port 或設定 WAN port 對到 Default port)。
	 */
	private String external_port;
	
	/**
	 * DNS ip list
	 */
	private ArrayList<String> dns_list;	
	
	public void setServer_name(String server_name){
		this.server_name = server_name;
	}
	
	public String getServer_name(){
		return server_name;
	}
	
	/**
	 * The list setters take ArrayList rather than List, so another List type has to be copied into
	 * an ArrayList first.
	 */
	public void setPublic_ip_list(ArrayList<String> ip_list){
		this.public_ip_list = ip_list;
	}
	
	public ArrayList<String> getPublic_ip_list(){
		return public_ip_list;
	}
	
	public void setPrivate_ip_list(ArrayList<String> ip_list){
		this.private_ip_list = ip_list;
	}
	
	public ArrayList<String> getPrivate_ip_list(){
		return private_ip_list;
	}
	
	/**
	 * Ports are kept as Strings, so a caller building a socket address must parse them, and
	 * Integer.parseInt throws NumberFormatException on a null, blank or non-numeric value.
	 */
	public void setDefault_port(String port){
		this.default_port = port;
	}
	
	public String getDefault_port(){
		return default_port;
	}
	
	public void setExternal_port(String port){
		this.external_port = port;
	}
	
	public String getExternal_port(){
		return external_port;
	}

	public ArrayList<String> getDns_list() {
		return dns_list;
	}

	public void setDns_list(ArrayList<String> dns_list) {
		this.dns_list = dns_list;
	}
}
