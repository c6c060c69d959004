/*
 * Response type for a single note read, adding no fields to the note-list entry.
 */
package com.zendavel.qnote.api.model;

public class ReadNoteOutput extends GetNoteListOutput {

}
