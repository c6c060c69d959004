/*
 * Instrumented test for a sync round trip. setUp logs in against the shared test host and creates
 * a local TestDataBase. testBaseSync then asks SyncApi.sync_meta for changes since that database's
 * last sync time. The helpers can copy three bundled asset images into temporary files through
 * save.
 */
package com.zendavel.qnote.api.test;

import android.content.res.AssetManager;

import com.zendavel.qnote.api.SyncApi;
import com.zendavel.qnote.api.UserApi;
import com.zendavel.qnote.api.model.ReturnMessage;
import com.zendavel.qnote.api.model.SyncMetaInput;
import com.zendavel.qnote.api.model.SyncMetaOutput;
import com.zendavel.qnote.api.model.User;
import com.zendavel.qnote.api.test.model.TestDataBase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

public class AdvanceSyncApiTest extends BaseApiTest {

    private SyncApi api;
    private User user;

    private TestDataBase database;

    /**
     * The login result is stored without a null check. If login fails, the first user.getSid()
     * call in a test throws NullPointerException.
     */
    protected void setUp() throws Exception {
        super.setUp();
        api = new SyncApi(HOST);
        user = prepareUser();

        database = new TestDataBase();


    }


    private User prepareUser(){
        ReturnMessage<User> message = new UserApi(HOST).login(USER, CORRECT_PASSWORD, DEVICE_ID);
        return message.getData();
    }

    /**
     * Sends no local metadata (null), so the request carries only the session, the device id and
     * the last sync time. Only a zero status is asserted.
     */
    public void testBaseSync(){
      ReturnMessage<List<SyncMetaOutput>> result = api.sync_meta(user.getSid(), DEVICE_ID, database.getLastSyncTime(), null);
        Assert.assertEquals(0, result.getStatus().intValue());

        List<SyncMetaOutput> actions = result.getData();

        List<SyncMetaInput> readResponse = new ArrayList<SyncMetaInput>();

        for(SyncMetaOutput meta: actions){



        }

    }


    /**
     * Each asset is copied into its own temp file. An IOException stops the remaining copies, and
     * the list still holds the files made before the failure, so it can have fewer than three
     * entries.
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
     * Streams the input into the file in 4 KiB chunks. Any IOException is printed and swallowed,
     * so callers cannot tell a partial copy from a full one.
     */
    private void save(File f, InputStream is){
        try{
            FileOutputStream fos = new FileOutputStream(f);
            int read;
            int BUFFER = 4*1024;
            byte[] data = new byte[BUFFER];

            // read can return fewer bytes than BUFFER, so only the first read bytes are written.
            // The loop ends when read returns -1 at end of stream.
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
