/*
 * Tests PageApi against a live server. It logs in, then lists the pages under note 2 and reads
 * page 10, asserting status 0 and non-null data. A failed login makes setUp throw
 * IllegalStateException.
 */
package com.zendavel.qnote.api.test;

import android.content.Context;

import com.zendavel.qnote.api.PageApi;
import com.zendavel.qnote.api.UserApi;
import com.zendavel.qnote.api.model.GetPageListOutput;
import com.zendavel.qnote.api.model.ReadPageOutput;
import com.zendavel.qnote.api.model.ReturnMessage;
import com.zendavel.qnote.api.model.User;

import java.util.List;

import junit.framework.Assert;

public class PageApiTest extends BaseApiTest {

    private PageApi api;
    private User user;


    /**
     * Calls setUp at construction time, so the fields are filled even before the runner calls
     * setUp. Each test then logs in again through the runner's setUp. Exceptions thrown here are
     * only printed.
     */
    public PageApiTest(){
        try{
            setUp();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    protected void setUp() throws Exception {
        super.setUp();
        api = new PageApi(HOST);
        user = prepareUser();

        if(user==null){
            throw new IllegalStateException("user can't login;");
        }

    }


    private User prepareUser(){
        ReturnMessage<User> message = new UserApi(HOST).login(USER, CORRECT_PASSWORD, DEVICE_ID);
        return message.getData();
    }

    public void testGet_list(){
        int note_id = 2;
        ReturnMessage<List<GetPageListOutput>> result = api.get_list(user.getSid(), note_id);

        Assert.assertEquals(0, result.getStatus().intValue());
        Assert.assertNotNull(result.getData());

        log(result.getData().toString());
    }

    /**
     * Depends on the server already holding a page with id 10.
     */
    public void testRead(){
        ReturnMessage<ReadPageOutput> result = api.read(user.getSid(), 10);

        Assert.assertEquals(0, result.getStatus().intValue());
        Assert.assertNotNull(result.getData());
    }



    public void testAddAttach(Context context){
    }



}
