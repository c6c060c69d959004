package com.zendavel.qnote.api.test.model;

/**
 * One change logged by the in-memory test store. Changes sort by update time, then type, then
 * server id, then local id, so two changes are equal only when all of these match.
 */
public class TestChange implements Comparable<TestChange> {

	private boolean enabled;
	private Integer local_id;
	private Integer server_id;
	private String type;
	private long update_time;

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setLocal_id(int local_id) {
		this.local_id = local_id;
	}

	public void setServer_id(Integer server_id) {
		this.server_id = server_id;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setUpdate_time(long update_time) {
		this.update_time = update_time;
	}

	@Override
	public int compareTo(TestChange other) {
		if (update_time != other.update_time) {
			return update_time < other.update_time ? -1 : 1;
		}
		int result = compare(type, other.type);
		if (result == 0) {
			result = compare(server_id, other.server_id);
		}
		if (result == 0) {
			result = compare(local_id, other.local_id);
		}
		return result;
	}

	/**
	 * null sorts first.
	 */
	private static <T extends Comparable<T>> int compare(T a, T b) {
		if (a == null) {
			return b == null ? 0 : -1;
		}
		return b == null ? 1 : a.compareTo(b);
	}
}
