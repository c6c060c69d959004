/*
 * Tests UserApi login, logout and who against a live server. Each test either logs in with the
 * shared credentials, or calls logout with a made-up session id. It then checks status codes and
 * the returned user fields.
 */
package com.zendavel.qnote.api.test;

import com.zendavel.qnote.api.UserApi;
import com.zendavel.qnote.api.model.ReturnMessage;
import com.zendavel.qnote.api.model.User;

import junit.framework.Assert;

public class UserApiTest extends BaseApiTest {

    private UserApi api;

    protected void setUp() throws Exception {
        super.setUp();
        api = new UserApi(HOST);
    }

    private User prepareUser(){
        ReturnMessage<User> message = api.login(USER, CORRECT_PASSWORD, DEVICE_ID);
        return message.getData();
    }


    /**
     * Expects status 0, the user name echoed back, and uid 0 for this account.
     */
    public void testLogin(){
        ReturnMessage<User> message = api.login(USER, CORRECT_PASSWORD, DEVICE_ID);

        Assert.assertEquals(0, message.getStatus().intValue());
        Assert.assertNotNull(message.getData());

        Assert.assertEquals(USER, message.getData().getUser_name());
        Assert.assertEquals(0, message.getData().getUid());
    }


    /**
     * A wrong password must yield status 103 and no user data.
     */
    public void testLoginWithWrongAccount(){
        ReturnMessage<User> message = api.login(USER, WRONG_PASSWORD, DEVICE_ID);

        Assert.assertEquals(103, message.getStatus().intValue());
        Assert.assertNull(message.getData());
    }

    /**
     * Logs in to get a fresh session id, then expects logout of that session to return status 0.
     */
    public void testLoginOut(){
        User message = prepareUser();
        String sid = message.getSid();
        Assert.assertEquals(0, api.logout(sid).getStatus().intValue());
    }

    /**
     * The session id "test" was never issued, so any nonzero status passes.
     */
    public void testLoginOutFail(){
        ReturnMessage<Object> result = api.logout("test");

        Assert.assertFalse(result.getStatus().intValue() == 0);
    }

    /**
     * The user returned by who for the session must carry the same name and session id as the
     * login result.
     */
    public void testWho(){
        User message = prepareUser();
        String sid = message.getSid();

        ReturnMessage<User> result = api.who(sid);
        Assert.assertNotNull(message);
        Assert.assertNotNull(result.getData());

        Assert.assertEquals(result.getData().getUser_name(), message.getUser_name());
        Assert.assertEquals(result.getData().getSid(), message.getSid());
        Assert.assertEquals(0, result.getStatus().intValue());
    }



}
