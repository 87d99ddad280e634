package com.elreto.gba2;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.libsdl.app.SDLExtActivity;

public class SelectGameActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_game);

        // Permission is requested first because the cache read, sample copy and scan all use
        // external storage.
        requestPermission();

        makeDataDirectory();

        // load cached file
        List<String> files = getCachedRomFiles();
        // An empty or absent cache is treated as a first run: the sample ROM is copied before
        // scanning so the scan can find it.
        if(files.size() > 0)
            updateListViewFiles(files);
        else {
            // put sample ROM to SD card
            copySampleRomToSDCard();
            scanSDCard();
        }

        // set callback event to scan button
        Button buttonScan = (Button)findViewById(R.id.buttonScan);
        buttonScan.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                requestPermission();
                scanSDCard();
            }
        });

        // setting handler to browse button
        Button buttonBrowse = (Button)findViewById(R.id.buttonBrowse);
        buttonBrowse.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                requestPermission();
                // start a file manager to browse for GBA file
                try {
                    Intent oIntent = new Intent();
                    oIntent.setType("*/*");
                    oIntent.setAction(Intent.ACTION_GET_CONTENT);
                    // Request code 100 identifies this pick when a result comes back.
                    startActivityForResult(oIntent, 100);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(SelectGameActivity.this, "Please install a File Manager.", Toast.LENGTH_LONG).show();
                }
            }
        });

        // setting handler for list of file
        ListView listViewFiles = (ListView)findViewById(R.id.listViewFiles);
        listViewFiles.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            public void onItemClick(AdapterView<?> a, View v, int i, long l)
            {
                // Read selected file
                Intent oIntent = new Intent(SelectGameActivity.this, SDLExtActivity.class);
                // Item text is a full file path from the adapter, opened as a file URI.
                oIntent.setData(Uri.fromFile(new File(listViewFiles.getAdapter().getItem(i).toString())));
                startActivity(oIntent);
            }
        });
    }

    // the file picked by browse (request code 100) is opened as the list opens its files
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100 && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Intent oIntent = new Intent(this, SDLExtActivity.class);
            oIntent.setData(data.getData());
            startActivity(oIntent);
        }
    }

    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private final int WRITE_EXTERNAL_STORAGE = 0;

    private void requestPermission(){
        int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // User deny permission
        if(permissionCheck !=  PackageManager.PERMISSION_GRANTED) {

            // True after an earlier denial; the rationale dialog is shown and the request repeats
            // when it is cancelled.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show notification why we need external storage permission.
                // then request the permission again after user close
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.request_permission);
                AlertDialog dialog = builder.create();
                // request the permission again when user close the dialog
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only cancelling the dialog triggers the request, since the dialog has no
                        // buttons.
                        ActivityCompat.requestPermissions(SelectGameActivity.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE);
                    }
                });
                dialog.show();
            } else {
                // request the permission
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE);
            }

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode){
            case WRITE_EXTERNAL_STORAGE :
                // An empty result array means the request was interrupted and is treated as not
                // granted.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    // we have permission
                    // make data directory, put sample ROM to SD card and scan
                    makeDataDirectory();
                    // After a grant, the folder, sample copy and scan are redone because earlier
                    // attempts may have failed without permission.
                    copySampleRomToSDCard();
                    scanSDCard();
                }
                break;
        }
    }

    // Create folder to store a list of cached files
    private void makeDataDirectory(){
        String strTempPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        strTempPath += "/Android/data/";
        strTempPath += getPackageName();
        File dir = new File(strTempPath);
        // The result is ignored; an already existing folder is fine.
        dir.mkdirs();
    }

    // Copy the sample ROM from the assets to the SD card
    private void copySampleRomToSDCard() {

        InputStream input = null;
        OutputStream output = null;

        try {
            // The asset is written under a different name, sample.gba, at the storage root,
            // replacing any file already there.
            input = getAssets().open("tank.gba");
            output =
                    new FileOutputStream(Environment.getExternalStorageDirectory().getAbsoluteFile() + "/sample.gba");

            byte[] buffer = new byte[4096];
            int read;

            // Copies in 4096-byte chunks until read returns -1 at end of stream.
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Output is closed first; a failure closing it skips closing input.
                if (output != null) output.close();
                if (input != null) input.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    // this function return a list of ROM file cached previously
    private List<String> getCachedRomFiles(){
        List<String> result = new ArrayList<String>();

        BufferedReader br = null;
        FileReader fr = null;
        try {
            // try to open the cache file
            File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + this.getApplicationContext().getPackageName() + "/listrom.txt");
            if (f.exists()) {
                fr = new FileReader(f);
                br = new BufferedReader(fr);

                // read the contain
                String strFile;
                while (true) {
                    strFile = br.readLine();
                    // Reading stops at the first empty line as well as at end of file, so later
                    // entries are ignored.
                    if (strFile == null || strFile.compareTo("") == 0)
                        break;

                    // add if file exists
                    File file = new File(strFile);
                    // Paths whose files were deleted since the last scan are dropped.
                    if (file.exists())
                        result.add(strFile);
                }
            }
        }
        catch(Exception ex){

        }
        finally {
            try{
                // When the cache file does not exist br is null and this throws, which the catch
                // only logs.
                br.close();
                fr.close();
            }
            catch(Exception ex){
                ex.printStackTrace();
            }
        }

        return result;
    }

    // this function update the list view to contain the file from files list
    public void updateListViewFiles(List<String> files){
        // An empty or null list leaves the current adapter in place, so a scan finding nothing
        // does not clear the list.
        if (files != null && files.size() > 0) {
            // create adapter

            ListViewFilesAdapter oAdapter = new ListViewFilesAdapter(this, files);

            // set adapter to list view
            ListView listViewFiles = (ListView) findViewById(R.id.listViewFiles);
            listViewFiles.setAdapter(oAdapter);
        }
    }

    // For scan button. This will scan for file in the background using a thread
    private void scanSDCard(){
        ScanSDCardThread oThread = new ScanSDCardThread(this);
        // Each call starts a new task; the scan button is disabled while one runs.
        oThread.execute();
    }

    public native String stringFromJNI();
}
