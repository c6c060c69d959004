/*
 * Plain holder for one recent page's ID, title, summary, cover URL and update time, filled by
 * field access within the package.
 */
package com.zendavel.qnote.slidemenu;

public class RecentMeta {
	
	int pageID;
	String pageTitle;
	String pageSummary;
	String pageCoverUrl;
	String pageUpdateTime;
	
	public int getPageID(){ return pageID;} 
	public String getPageTitle(){ return pageTitle;}
	public String getPageSummary(){ return pageSummary;}
	public String getpageCoverUrl(){ return pageCoverUrl;}
	public String getPageUpdateTime(){ return pageUpdateTime;}
}
