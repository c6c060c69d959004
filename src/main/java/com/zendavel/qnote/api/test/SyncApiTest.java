/*
 * Instrumented tests for SyncApi against a live server. setUp logs in and keeps the session.
 * testUpload_data_Page creates a page through upload_data and expects a server id back. The
 * sync_meta tests either send no local metadata or send one note record, then log each returned
 * item. testSyncMetaWithRead follows each returned item with a read through BookApi, NoteApi or
 * PageApi chosen by its data_type. prepareFiles and save copy bundled asset images into temporary
 * files.
 */
package com.zendavel.qnote.api.test;

import android.content.res.AssetManager;

import com.zendavel.qnote.api.BookApi;
import com.zendavel.qnote.api.NoteApi;
import com.zendavel.qnote.api.PageApi;
import com.zendavel.qnote.api.SyncApi;
import com.zendavel.qnote.api.UserApi;
import com.zendavel.qnote.api.model.PageUploadDataInput;
import com.zendavel.qnote.api.model.ReadBookOutput;
import com.zendavel.qnote.api.model.ReadNoteOutput;
import com.zendavel.qnote.api.model.ReadPageOutput;
import com.zendavel.qnote.api.model.ReturnMessage;
import com.zendavel.qnote.api.model.SyncMetaInput;
import com.zendavel.qnote.api.model.SyncMetaOutput;
import com.zendavel.qnote.api.model.UploadDataOutput;
import com.zendavel.qnote.api.model.User;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import junit.framework.Assert;

public class SyncApiTest extends BaseApiTest {

    private SyncApi api;
    private User user;


    /**
     * The login result is not null-checked here. A failed login shows up as a NullPointerException
     * at user.getSid() inside a test.
     */
    protected void setUp() throws Exception {
        super.setUp();
        api = new SyncApi(HOST);
        user = prepareUser();


    }


    private User prepareUser(){
        ReturnMessage<User> message = new UserApi(HOST).login(USER, CORRECT_PASSWORD, DEVICE_ID);
        return message.getData();
    }

    /**
     * Adding a timestamp to the page name gives each run a distinct name. The new page goes under
     * note 2 with two tags and sort order 1.
     */
    public void testUpload_data_Page(){
        PageUploadDataInput input = new PageUploadDataInput();
        input.setNote_id(2);
        input.setPage_name("page_auto_"+new Date().getTime());
        input.setPage_type(10001);
        input.setSource_url("http://www.google.com.tw");
        input.addTag("test");
        input.addTag("test2");
        input.setSort(1);


        // The server must return a server_id for the created page, which is the last assertion.
        ReturnMessage<UploadDataOutput> result = api.upload_data(user.getSid(), input);

        Assert.assertEquals(0, result.getStatus().intValue());
        Assert.assertNotNull(result.getData());
        Assert.assertNotNull(result.getData().getServer_id());
    }



    /**
     * With null for both the last sync time and the local metadata, the server is asked for
     * everything. The test requires at least one item, so it fails against an empty account.
     */
    public void testSyncMeta(){
        ReturnMessage<List<SyncMetaOutput>> syncs = api.sync_meta(user.getSid(), DEVICE_ID, null, null);
        Assert.assertEquals(syncs.getStatus().intValue(), 0);
        Assert.assertNotNull(syncs.getData());
        Assert.assertTrue(syncs.getData().size() > 0);

        for(SyncMetaOutput output: syncs.getData()){
            log(output.getData_type()+":"+output.getServer_id()+":"+output.getUpdate_time()+":"+ output.getAction());
        }
    }

    /**
     * Reports note 4 as enabled and updated at the current time in milliseconds, then expects a
     * non-empty list of actions back.
     */
    public void testSyncMetaWithUpdate(){

        List<SyncMetaInput> metas = new ArrayList<SyncMetaInput>();
        SyncMetaInput meta = new SyncMetaInput();
        meta.setData_type(SyncMetaInput.DATA_TYPE_NOTE);
        meta.setServer_id(4);
        meta.setEnabled(true);
        meta.setUpdate_time(new Date().getTime());
        meta.setFile_feature("");
        metas.add(meta);

        ReturnMessage<List<SyncMetaOutput>> syncs = api.sync_meta(user.getSid(), DEVICE_ID, null, metas);
        Assert.assertEquals(syncs.getStatus().intValue(), 0);
        Assert.assertNotNull(syncs.getData());
        Assert.assertTrue(syncs.getData().size() > 0);

        for(SyncMetaOutput output: syncs.getData()){
            log(output.getData_type()+":"+output.getServer_id()+":"+output.getUpdate_time()+":"+ output.getAction());
        }
    }

    /**
     * Gets the full metadata list, then reads each item through the API that matches its
     * data_type. The test only checks that no read returns status 102; null data is just not
     * logged.
     */
    public void testSyncMetaWithRead(){

        ReturnMessage<List<SyncMetaOutput>> syncs = api.sync_meta(user.getSid(), DEVICE_ID, null, null);
        Assert.assertEquals(syncs.getStatus().intValue(), 0);
        Assert.assertNotNull(syncs.getData());
        Assert.assertTrue(syncs.getData().size() > 0);

        BookApi bapi = new BookApi(HOST);
        NoteApi napi = new NoteApi(HOST);
        PageApi papi = new PageApi(HOST);

        // Counts the processed items; nothing in this method reads it.
        int index=0;
        for(SyncMetaOutput output: syncs.getData()){

            if(SyncMetaInput.DATA_TYPE_BOOK.equals(output.getData_type())){

                ReturnMessage<ReadBookOutput> response = bapi.read(user.getSid(), output.getServer_id());
                ReadBookOutput boutput = response.getData();
                // assertNotSame compares references, and both ints are autoboxed through
                // Integer.valueOf. Values from -128 to 127 come from a shared cache, so a status
                // of 102 boxes to the same object as 102 and fails the assertion. Any other status
                // boxes to a different object and passes.
                Assert.assertNotSame(102, response.getStatus().intValue());
                if(boutput!=null){
                    log(boutput.toString());
                }
            }else if(SyncMetaInput.DATA_TYPE_NOTE.equals(output.getData_type())){
                ReturnMessage<ReadNoteOutput> response = napi.read(user.getSid(), output.getServer_id());
                ReadNoteOutput noutput = response.getData();
                Assert.assertNotSame(102, response.getStatus().intValue());
                if(noutput!=null){
                    log(noutput.toString());
                }
            }else if(SyncMetaInput.DATA_TYPE_PAGE.equals(output.getData_type())){
                ReturnMessage<ReadPageOutput> response = papi.read(user.getSid(), output.getServer_id());
                ReadPageOutput poutput = response.getData();
                Assert.assertNotSame(102, response.getStatus().intValue());
                if(poutput!=null){
                    log(poutput.toString());
                }
            }

            // Items whose data_type matches none of the three constants skip the reads but are
            // still counted and logged.
            index++;

            log(output.getData_type()+":"+output.getServer_id()+":"+output.getUpdate_time()+":"+ output.getAction());
        }


    }


    /**
     * Copies the three test assets to temp files. An IOException ends the copying early, and the
     * list keeps whatever files were already made.
     */
    private List<File> prepareFiles(){
        List<File> files = new ArrayList<File>();
        AssetManager am = getInstrumentation().getContext().getAssets();

        try{
            File file = File.createTempFile("qnote_test_1", ".jpg");
            save(file, am.open("test_01.jpg"));
            files.add(file);

            file = File.createTempFile("qnote_test_2", ".png");
            save(file, am.open("test_02.png"));
            files.add(file);

            file = File.createTempFile("qnote_test_3", ".jpg");
            save(file, am.open("test_03.jpg"));
            files.add(file);
        }catch (IOException e){
            e.printStackTrace();
        }
        return files;
    }

    /**
     * Copies the stream to the file 4 KiB at a time until read returns -1. Errors are printed, not
     * thrown, so a failed copy can leave a partial file.
     */
    private void save(File f, InputStream is){
        try{
            FileOutputStream fos = new FileOutputStream(f);
            int read;
            int BUFFER = 4*1024;
            byte[] data = new byte[BUFFER];

            while(true){
                read = is.read(data, 0, BUFFER);
                if(read == -1){
                    break;
                }
                fos.write(data, 0, read);
            }
            fos.close();
            is.close();

        }catch (IOException e){
            e.printStackTrace();
        }
    }


}
