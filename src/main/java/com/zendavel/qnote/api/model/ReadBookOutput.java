package com.zendavel.qnote.api.model;

/**
 * One book as read from the server.
 */
public class ReadBookOutput extends DumpBookMetaOutput {
}
