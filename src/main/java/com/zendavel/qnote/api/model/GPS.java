/*
 * A latitude and longitude held as boxed doubles, each null until set.
 */
package com.zendavel.qnote.api.model;

/**
 * Where a page was written.
 */
public class GPS {

	private Double lat;
	private Double lon;

	public Double getLat() {
		return lat;
	}

	public void setLat(Double lat) {
		this.lat = lat;
	}

	public Double getLon() {
		return lon;
	}

	public void setLon(Double lon) {
		this.lon = lon;
	}
}
