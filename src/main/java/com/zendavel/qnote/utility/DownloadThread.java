/*
 * Worker thread that downloads a list of image URLs into a cache folder on external storage and
 * records each file in the image-cache table, keyed by URL and tagged with the page id cpid. run
 * makes passes over the list: it skips local paths, reuses a record whose file still exists, adds
 * quality and session-id query parameters, and streams the rest to disk. The cache size on disk is
 * tracked in occupiedSize; once a download would push it past 500 MB, releaseCache deletes cached
 * files and records. resetList, called from another thread, swaps the list and makes run do
 * another pass, while interrupt stops the work. A failed download or a lack of free space marks
 * the page as needing an update, and the handler gets an empty message 0 when the thread finishes.
 */
package com.zendavel.qnote.utility;

import android.app.Activity;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.GlobalSettingsApplication;
import com.zendavel.qnote.media.FileUtility;
import com.zendavel.qnote.settings.SettingsUtility;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class DownloadThread extends Thread
{
	/**
	 * Per-URL outcome; only STATUS_DOWNLOAD_DONE allows a new cache record to be inserted.
	 */
	private final int STATUS_UNKNOWN = -1;
	private final int STATUS_DO_NOTHING = 0;
	private final int STATUS_DOWNLOAD_DONE = 1;
	/**
	 * 500 * 1024 * 1024 = 524,288,000 bytes; reaching past this triggers releaseCache.
	 */
	private final int MAX_CACHE_SIZE = 500 * 1024 * 1024;       // 500 MB --> 1024*1024 bytes
	/**
	 * 52,428,800 bytes; releaseCache keeps deleting while the headroom under MAX_CACHE_SIZE is
	 * below this, so it cleans down to about 450 MB.
	 */
	private final int BUFFERED_CACHE_SIZE = 50 * 1024 * 1024;   // 50 MB --> 1024*1024 bytes

	private ArrayList<String> urlList = null;
	private Context m_context = null;
	private Handler handler = null;
	private GlobalSettingsApplication loginInfo = null;

	/**
	 * Volatile because interrupt and resetList write these flags from other threads while run
	 * reads them.
	 */
	private volatile boolean isDownload = false;
	private volatile boolean isListReset = false;
	/**
	 * Only the worker thread changes this; it is recomputed from the folder each pass and then
	 * raised by each expected download length.
	 */
	private long occupiedSize = 0;  // bytes
	private String cacheFolder = null;

	private int cpid = -1;

	/**
	 * The list is copied, so later changes by the caller do not reach the thread. The context must
	 * be an Activity or a Service, or the second cast throws ClassCastException from the
	 * constructor.
	 */
	public DownloadThread(Context context, ArrayList<String> list, int cpid, Handler handler)
	{
		m_context = context;
		urlList = new ArrayList<String>(list);
		this.cpid = cpid;
		this.handler = handler;

		try
		{
			loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
		} catch (ClassCastException ex)
		{
			loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
		}
	}

	@Override
	public void run()
	{
		isDownload = true;
		Log.d("DownloadThread", ">>>>>>>>>  thread " + this.getId() + " start, count = " + urlList.size());

		// One pass per loop; after a pass a pending reset clears its flag and starts a new pass,
		// otherwise isDownload is cleared and the loop ends.
		while (isDownload || isListReset)
		{
			String status = Environment.getExternalStorageState();
			if (status.equals(Environment.MEDIA_REMOVED) == false)
			{
				File SDCard = Environment.getExternalStorageDirectory();
				File folder = new File(SDCard.getPath() + "/Qnotes/.pic_cache");
				// create image cache folder in SD card
				if (folder.exists() == false)
				{
					boolean result = folder.mkdirs();
					Log.d("DownloadThread", "mkdir " + folder.getPath() + " " + result);
				}

				if (folder.exists())
				{
					cacheFolder = folder.getPath();
					boolean isPageUpadate = false;

					// Measures the folder on disk so the size check starts from the real usage.
					occupiedSize = FileUtility.getSize(folder);

					for (int index = 0; index < urlList.size(); index++)
					{
						// Locks the current list for one URL at a time; resetList takes the same
						// lock before swapping, and the check below ends this pass once a reset is
						// flagged.
						synchronized (urlList)
						{
							if (!isDownload || isListReset)
								break;

							int statusSType = STATUS_UNKNOWN;
							boolean isQuery = false;
							String absLocalPath = "";
							String urlAddress = urlList.get(index);

							// Local paths and file URLs are never downloaded or recorded.
							if (urlAddress.startsWith("/") || urlAddress.startsWith("file"))
								continue;

							// Image Quality Settings
							if (!urlAddress.contains("type") && urlAddress.contains("qnote"))
							{
								String qStatus = SettingsUtility.getImageSettingQuality(m_context);
								urlAddress = urlAddress + "?type=" + qStatus;
								urlList.set(index, urlAddress);
								Log.d("localPath", "addr: " + urlAddress);
							}

							// A cache hit needs both a record and an existing file; a record whose
							// file is gone is deleted and the image is fetched again.
							Cursor cur = DBUtilityAP.queryImgCacheByURL(m_context, urlAddress);
							if (cur.getCount() > 0)
							{
								absLocalPath = DBUtilityAP.getFieldText(cur, "img_cache_file");
								File cacheFile = new File(absLocalPath);
								// check whether local cache is exist or not.
								if (!cacheFile.exists())
								{
									isQuery = true;
									DBUtilityAP.deleteImgCacheByUrl(m_context, urlAddress);
								}
							} else
							{
								isQuery = true;
							}

							cur.close();
							Log.d("DownloadThread", "[" + index + "] " + urlAddress);

							// The session id is added only to the local copy used to connect,
							// never to urlList, so database keys and logs leave it out; it is
							// joined with "?" when there is no "type" and "&" otherwise.
							if (null != loginInfo && loginInfo.getUser_2() != null)
							{
								String ServerInfo = loginInfo.getHost();
								String sid = loginInfo.getUser_2().getSid();
								if (ServerInfo != null && sid != null && urlAddress.startsWith(ServerInfo) && !urlAddress.contains("type"))
								{
									urlAddress += "?sid=" + sid;
								} else if (ServerInfo != null && sid != null && urlAddress.startsWith(ServerInfo) && urlAddress.contains("type"))
								{
									urlAddress += "&sid=" + sid;
								}
							}

							ContentValues values = new ContentValues();
							if (isQuery)
							{
								try
								{
									// Files are named by the current time in milliseconds plus
									// ".jpg".
									String temp_path = (new Date().getTime()) + ".jpg";
									String filename = folder + "/" + temp_path;
									File file = new File(filename);
									if (file.exists())
									{
										FileUtility.deleteFile(file);
									}
									URL url = new URL(urlAddress);

									// logged without the session id
									Log.d("Dana", "DownloadThread downloading URL:" + urlList.get(index));
									URLConnection conection = url.openConnection();
									conection.connect();
									// getContentLength is -1 when the server sends no length, so
									// occupiedSize is only an estimate made before the bytes
									// arrive.
									int lenghtOfFile = conection.getContentLength();
									Log.d("DownloadThread", "lenghtOfFile =  " + lenghtOfFile);
									occupiedSize += lenghtOfFile;
									Log.d("DownloadThread", "occupiedSize =  " + (occupiedSize / 1024 / 1024.0f) + " MB");
									// release cache size based on pre-calculate data
									if (occupiedSize > MAX_CACHE_SIZE)
									{
										releaseCache();
									}

									// Skips the download and flags the page when the expected
									// length does not fit in the folder's free space.
									if (lenghtOfFile < folder.getFreeSpace())
									{
										InputStream input = null;
										OutputStream output = null;
										try
										{
											input = new BufferedInputStream(conection.getInputStream(), 8192);
											output = new FileOutputStream(filename);

											byte data[] = new byte[8192];
											long total = 0;
											int count;

											// Clearing isDownload stops the copy early; the
											// partial file is then deleted in the else branch
											// below.
											while ((count = input.read(data)) != -1 && isDownload)
											{
												total += count;
												output.write(data, 0, count);
											}

											output.flush();
										} finally
										{
											if (output != null)
												output.close();
											if (input != null)
												input.close();
										}

										if (isDownload)
										{
											statusSType = STATUS_DOWNLOAD_DONE;
											absLocalPath = filename;

											Log.d("localPath", "FIELD_IMG_CACHE_URL: " + urlList.get(index));
											values.put("img_cache_url", urlList.get(index));
											values.put("img_cache_file", absLocalPath);
											Log.d("Dana", "DownloadThread URL:" + urlList.get(index));
											Log.d("Dana", "DownloadThread FILE:" + absLocalPath);
											// Download records are tied to this thread's page id.
											values.put("img_cache_page_id", cpid);
											absLocalPath = "";
										} else
										{
											if (file.exists())
												FileUtility.deleteFile(file);
										}
									} else
									{
										isPageUpadate = true;
									}
								} catch (MalformedURLException e)
								{
									isPageUpadate = true;
									e.printStackTrace();
								} catch (FileNotFoundException e)
								{

								} catch (IOException e)
								{
									// Other I/O failures flag the page, while a
									// FileNotFoundException, caught above, neither flags it nor
									// logs anything.
									isPageUpadate = true;
									e.printStackTrace();
								}
							} else
							{
								statusSType = STATUS_DO_NOTHING;
							}

							// Every processed URL gets a new time, so a cache hit refreshes its
							// record's age for releaseCache's two-month check.
							values.put("img_cache_time", (new Date()).getTime());

							// Updates by the list URL, which has the quality parameter and no
							// session id.
							int n = DBUtilityAP.updateImgCacheByUrl(m_context, values, urlList.get(index));

							// A new row is inserted only for a finished download with no existing
							// record; a failed download that has no record is not stored.
							if (n <= 0 && statusSType == STATUS_DOWNLOAD_DONE)
							{
								DBUtilityAP.insertImgCache(m_context, values);
							}
						}
						try
						{
							// The sleep runs outside the lock, which gives resetList a chance to
							// take it between URLs.
							sleep(200);  // 0.2 seconds
						} catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}

					// transfer page need update flag
					if (isPageUpadate)
					{
						// Loads the page with id cpid, sets its update flag and writes it back
						// once per pass.
						Cursor cur = DBUtilityAP.queryPageByPageCID(m_context, cpid);
						PageInfoData pgInfo = new PageInfoData(cur);
						cur.close();

						pgInfo.setPageUpdate(true);

						DBUtilityAP.updatePageByCID(m_context, pgInfo, false);
					}
				}
			}

			if (isListReset)
			{
				isListReset = false;
			} else
			{
				isDownload = false;
			}
		}

		// notify job done
		if (handler != null)
		{
			// interrupt also sends this message, so after an interrupt the handler can receive it
			// twice.
			handler.sendEmptyMessage(0);
		}
		Log.d("DownloadThread", "<<<<<<<<<<<<  thread " + this.getId() + " done");
	}

	@Override
	public void interrupt()
	{
		// run sees the cleared flag at its next check; the message goes out right away, before run
		// has finished.
		super.interrupt();
		isDownload = false;

		// notify job done
		if (handler != null)
		{
			handler.sendEmptyMessage(0);
		}
	}

	public int getPageID()
	{
		return cpid;
	}

	/**
	 * The flag is set before the lock is taken, so the URL in progress finishes and the pass then
	 * ends, and run starts over on the new list.
	 */
	public void resetList(ArrayList<String> list)
	{
		Log.d("DownloadThread", "thread " + this.getId() + " resetList");
		isListReset = true;

		synchronized (urlList)
		{
			urlList = new ArrayList<String>(list);
		}
		Log.d("DownloadThread", "thread " + this.getId() + " resetList done");
	}

	// run this function only from working thread
	private void releaseCache()
	{
		// The cache is release for this which is over 2 month before.
		Calendar calendar = Calendar.getInstance();
		// currTime is the cutoff two months back; cacheTime starts at now, so the first record is
		// removed only because of the size condition.
		calendar.setTime(new Date());
		calendar.add(Calendar.MONTH, -2);
		long currTime = calendar.getTime().getTime();
		long cacheTime = (new Date()).getTime();
		String url, path;
		String lastCacheTime = "";

		Cursor cur = DBUtilityAP.queryAllImgCache(m_context);
		cur.moveToFirst();
		// Records are removed in the order queryAllImgCache returns them. For example, with 510 MB
		// used and 20 MB files, removals go to 490, 470 and then 450 MB, where the headroom
		// reaches 50 MB and the loop stops unless the next record is older than the cutoff.
		while (!cur.isAfterLast() && (MAX_CACHE_SIZE - occupiedSize < BUFFERED_CACHE_SIZE || cacheTime < currTime))
		{
			if (cacheTime < currTime)
				Log.d("DownloadThread", "over time!!");

			url = cur.getString(cur.getColumnIndex("img_cache_url"));
			path = cur.getString(cur.getColumnIndex("img_cache_file"));
			File file = new File(path);
			// The size is read before the file is deleted so it can be subtracted afterwards.
			long fileSize = FileUtility.getSize(file);
			if (file.exists())
			{
				FileUtility.deleteFile(file);
				occupiedSize -= fileSize;
				Log.d("DownloadThread", "delete file -->occupiedSize =  " + (occupiedSize / 1024 / 1024.0f) + " MB");
			}
			// The record is removed even when its file was already missing.
			DBUtilityAP.deleteImgCacheByUrl(m_context, url);

			// goto the next record
			cur.moveToNext();
			if (!cur.isAfterLast())
			{
				// img_cache_time is stored as milliseconds; a non-numeric value would throw
				// NumberFormatException here.
				lastCacheTime = cur.getString(cur.getColumnIndex("img_cache_time"));
				// convert from string to long
				cacheTime = Long.parseLong(lastCacheTime);
			}
		}

		// check folder is dirty or not, all files should be deleted at this point.
		if (cacheFolder != null)
		{
			occupiedSize = FileUtility.getSize(new File(cacheFolder));
			// If every record was removed but the folder still holds bytes, the whole folder is
			// deleted and resetList makes run do another pass over the same list.
			if (cur.isAfterLast() && occupiedSize > 0)
			{
				Log.d("DownloadThread", "folder dirty, clear all!");
				// Not sure if delete folder from SQL. Becuz from SQL somehow could not guarantee fully deleted.
				FileUtility.deleteFile(new File(cacheFolder));
				// reset list
				resetList(urlList);
			}
		}

		cur.close();
	}
}
