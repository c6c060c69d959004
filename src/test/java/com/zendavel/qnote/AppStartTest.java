package com.zendavel.qnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.AdapterView;

import com.zendavel.qnote.api.BookApi;
import com.zendavel.qnote.bookview.BookActivity;

import org.junit.Test;

/**
 * The app from its own start against the stand-in notes server; every screen reached is drawn to
 * target/screens (or -Dscreens.dir). `mvn -B test -Dtest=AppStartTest`.
 */
public class AppStartTest extends AppStartBase {

	@Test
	public void launchThenLoginShowsTheServersBooks() throws Exception {
		new BookApi(host).mk(serverSid, "Travel");

		BookActivity books = loginFromStart();

		AdapterView<?> list = (AdapterView<?>) books.findViewById(R.id.booklistview);
		assertTrue(texts(list).toString(), texts(list).contains("Travel"));
		assertTrue(texts(list).toString(), texts(list).contains("My Notebook"));
	}
}
