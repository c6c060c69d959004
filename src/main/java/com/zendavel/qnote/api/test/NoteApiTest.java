/*
 * Tests NoteApi against a live server. setUp logs in and aborts if no user comes back. Each test
 * then lists notes or reads one note using the session id, and asserts status 0 and non-null data.
 */
package com.zendavel.qnote.api.test;

import com.zendavel.qnote.api.NoteApi;
import com.zendavel.qnote.api.UserApi;
import com.zendavel.qnote.api.model.GetNoteListOutput;
import com.zendavel.qnote.api.model.ReadNoteOutput;
import com.zendavel.qnote.api.model.ReturnMessage;
import com.zendavel.qnote.api.model.User;

import java.util.List;

import junit.framework.Assert;

public class NoteApiTest extends BaseApiTest {

    private NoteApi api;
    private User user;

    protected void setUp() throws Exception {
        super.setUp();
        api = new NoteApi(HOST);
        user = prepareUser();

        if(user==null){
            throw new IllegalStateException("user can't login;");
        }
    }

    private User prepareUser(){
        ReturnMessage<User> message = new UserApi(HOST).login(USER, CORRECT_PASSWORD, DEVICE_ID);
        return message.getData();
    }

    /**
     * Passes 1 as the second argument of get_list, so results depend on that server record
     * existing.
     */
    public void testGet_list(){
        ReturnMessage<List<GetNoteListOutput>> result = api.get_list(user.getSid(), 1);

        Assert.assertEquals(0, result.getStatus().intValue());
        Assert.assertNotNull(result.getData());

        log(result.getData().toString());
    }

    /**
     * Depends on the server already holding a note with id 2.
     */
    public void testRead(){
        ReturnMessage<ReadNoteOutput> result = api.read(user.getSid(), 2);

        Assert.assertEquals(0, result.getStatus().intValue());
        Assert.assertNotNull(result.getData());
    }

}
