package com.zendavel.common.qtshttpapi.util;

/**
 * Told the progress of a file download, in percent.
 */
public interface PercentageListener {
	void notifyProgress(int percent);
}
