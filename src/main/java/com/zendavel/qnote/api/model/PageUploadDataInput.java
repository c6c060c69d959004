/*
 * Describes one notebook page for an upload request and flattens it through getParams into a
 * parameter map keyed in bracket form, such as page[page_name]. Plain values go in through
 * setters, while addAttachment and addImage fill page_data with streams under files/ and images/
 * prefixes. getParams then bundles the collected streams into a single ZipFileBody under the key
 * page_data, so every stream has to be added before getParams is called.
 */
package com.zendavel.qnote.api.model;

import com.zendavel.qnote.api.util.ZipFileBody;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PageUploadDataInput implements UploadDataInput {
	/**
	 * Values meant for page_type; setPage_type accepts any Integer and does not check it against
	 * them.
	 */
	public static final int PAGE_TYPE_GENERAL = 10001;
	public static final int PAGE_TYPE_GRABED = 10002;
	public static final int PAGE_TYPE_IMAGE = 10003;
	public static final int PAGE_TYPE_FOOD = 10004;
	public static final int PAGE_TYPE_EMAIL = 10005;
	public static final int PAGE_TYPE_EBook = 10006;
	
	private String data_type = "page";
	private Integer server_id;
	private String page_name;
	private String source_url;
	private List<String> tag_list;
	private Integer page_type;
	private Integer note_id;
	private String content;
	private String cover_url;
	private Double lat;
	private Double lng;
	private Integer sort;
	/**
	 * Maps entry paths inside the zip to streams. It starts empty and all four add methods write
	 * to it, so adding the same name twice keeps only the later stream.
	 */
	private Map<String, InputStream> page_data = new HashMap<String, InputStream>();
	
	public String getData_type() {
		return data_type;
	}
	public Integer getServer_id() {
		return server_id;
	}
	public void setServer_id(Integer server_id) {
		this.server_id = server_id;
	}
	public String getPage_name() {
		return page_name;
	}
	public void setPage_name(String page_name) {
		this.page_name = page_name;
	}
	public String getSource_url() {
		return source_url;
	}
	public void setSource_url(String source_url) {
		this.source_url = source_url;
	}
	
	public List<String> getTag_list() {
		return tag_list;
	}
	public void setTag_list(List<String> tag_list) {
		this.tag_list = tag_list;
	}
	/**
	 * Creates the list on first use, so tags can be added without calling setTag_list; if
	 * setTag_list was given a list, tags are appended to that same list.
	 */
	public void addTag(String tag){
		if(tag_list == null) 
			this.tag_list = new ArrayList<String>();
		tag_list.add(tag);
	}
	public Integer getPage_type() {
		return page_type;
	}
	public void setPage_type(Integer page_type) {
		this.page_type = page_type;
	}
	public Integer getNote_id() {
		return note_id;
	}
	public void setNote_id(Integer note_id) {
		this.note_id = note_id;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getCover_url() {
		return cover_url;
	}
	public void setCover_url(String cover_url) {
		this.cover_url = cover_url;
	}
	public Double getLat() {
		return lat;
	}
	public void setLat(Double lat) {
		this.lat = lat;
	}
	public Double getLng() {
		return lng;
	}
	public void setLng(Double lng) {
		this.lng = lng;
	}
	public Integer getSort() {
		return sort;
	}
	public void setSort(Integer sort) {
		this.sort = sort;
	}
	@Override
	public Map<String, Object> getParams() {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("data_type", data_type);
		param.put("server_id", server_id);
		param.put("page[page_name]", page_name);
		
		param.put("page[source_url]", source_url);
		// Each tag becomes its own indexed key, e.g. tags ["a", "b"] give page[tag_list][0]=a and
		// page[tag_list][1]=b. With no tags, no tag key is added at all.
		if(tag_list != null){
			for(int i=0; i<tag_list.size(); i++){
				String tag = tag_list.get(i);
				param.put("page[tag_list]["+i+"]", tag);
			}
		}
		param.put("page[page_type]", page_type);
		param.put("page[note_id]", note_id);
		param.put("page[content]", content);
		
		param.put("page[cover_url]", cover_url);
		
		// lng is sent under the key lon, not lng; both coordinates are put even when null.
		param.put("page[gps][lat]", lat);
		param.put("page[gps][lon]", lng);
		
		param.put("page[sort]", sort);
		// The zip body is added only when at least one stream was collected, so a page without
		// files or images carries no page_data key.
		if(page_data != null && page_data.size() != 0 ){
			param.put("page_data", new ZipFileBody(page_data));
		}
		return param;
	}

	public void addAttachment(String name, File file) throws FileNotFoundException{
		// Opens the file at once, so a missing file throws FileNotFoundException here rather than
		// in getParams.
		page_data.put("files/"+name, new FileInputStream(file));
	}

	/**
	 * Stores the given stream as is under files/ plus the name, e.g. "a.pdf" becomes files/a.pdf.
	 */
	public void addAttachment(String filename, InputStream is){
		page_data.put("files/"+filename, is);
	}
	
	public void addImage(String name, File file) throws FileNotFoundException{
		page_data.put("images/"+name, new FileInputStream(file));
	}

	/**
	 * Stores the given stream under images/ plus the name without opening anything, yet callers
	 * must still handle the declared FileNotFoundException.
	 */
	public void addImage(String name, InputStream is) throws FileNotFoundException{
		page_data.put("images/"+name, is);
	}
	
}
