/*
 * One share row: newPos is the permission index ShareAdapter reads and writes.
 */
package com.zendavel.qnote.bookview;

public class ShareMember 
{	
	String memberName = "";
    int 	uid       = -1;
	int 	oriPos 	  = 0;
	int 	newPos 	  = 0;	
}
