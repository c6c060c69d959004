/*
 * Tests BookApi against a live server. setUp logs in once per test and aborts if login returns no
 * user. Each test then calls get_list or read with the session id, and asserts the status code and
 * whether data came back.
 */
package com.zendavel.qnote.api.test;

import com.zendavel.qnote.api.BookApi;
import com.zendavel.qnote.api.UserApi;
import com.zendavel.qnote.api.model.GetBookListOutput;
import com.zendavel.qnote.api.model.ReadBookOutput;
import com.zendavel.qnote.api.model.ReturnMessage;
import com.zendavel.qnote.api.model.User;

import java.util.List;

import junit.framework.Assert;

public class BookApiTest extends BaseApiTest {

    private BookApi api;
    private User user;

    protected void setUp() throws Exception {
        super.setUp();
        api = new BookApi(HOST);
        user = prepareUser();

        // Failing here in setUp stops each test before it can hit a NullPointerException on
        // user.getSid().
        if(user==null){
            throw new IllegalStateException("user can't login;");
        }

    }


    private User prepareUser(){
        ReturnMessage<User> message = new UserApi(HOST).login(USER, CORRECT_PASSWORD, DEVICE_ID);
        return message.getData();
    }

    public void testGet_list(){
        ReturnMessage<List<GetBookListOutput>> result = api.get_list(user.getSid());

        Assert.assertEquals(0, result.getStatus().intValue());
        Assert.assertNotNull(result.getData());

        log(result.getData().toString());

    }

    /**
     * Depends on the server already holding a book with id 3.
     */
    public void testRead(){
        ReturnMessage<ReadBookOutput> result = api.read(user.getSid(), 3);

        Assert.assertEquals(0, result.getStatus().intValue());
        Assert.assertNotNull(result.getData());
    }

    /**
     * For a book id that does not exist, the server is expected to return status 0 with null data,
     * not an error code.
     */
    public void testReadFail(){
        ReturnMessage<ReadBookOutput> result = api.read(user.getSid(), 1000000);

        Assert.assertEquals(0, result.getStatus().intValue());
        Assert.assertNull(result.getData());
    }

}
