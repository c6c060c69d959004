/*
 * Reuses every field and accessor of DumpPageMetaOutput unchanged for page list results.
 */
package com.zendavel.qnote.api.model;

public class GetPageListOutput extends DumpPageMetaOutput {
}
