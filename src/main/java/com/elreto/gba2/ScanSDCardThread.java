/*
 * Scans external storage in the background for Game Boy ROM files (.gba, .gb or .gbc), or zip
 * archives holding one, visiting folders breadth-first. onPreExecute disables the scan button, and
 * doInBackground fills mFoundedFiles. onPostExecute then runs on the UI thread: it hands the list
 * to SelectGameActivity.updateListViewFiles, writes it to the listrom.txt cache and re-enables the
 * button. AsyncTask finishes doInBackground before onPostExecute reads the shared list.
 */
package com.elreto.gba2;

import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Button;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

// class to scan for ROM files in SD card
class ScanSDCardThread extends AsyncTask<Void, Void, Void> {
    /**
     * The same list object is handed to the activity, so it ends up as the list view adapter's
     * data.
     */
    List<String> mFoundedFiles = new ArrayList<String>();
    SelectGameActivity mActivity;

    public ScanSDCardThread(SelectGameActivity oActivity){
        mActivity = oActivity;
    }

    /**
     * Returns the lowercased text after the last dot; for example "Tank.GBA" gives "gba", while
     * "readme" (no dot, i is -1) gives "".
     */
    public static String getExtension(String strFileName) {

        String extension = "";

        int i = strFileName.lastIndexOf('.');

        if (i >= 0) {
            extension = strFileName.substring(i + 1).toLowerCase();
        }

        return extension;
    }

    @Override
    protected void onPreExecute(){
        // disable the scan button during scanning
        Button buttonScan = (Button)mActivity.findViewById(R.id.buttonScan);
        buttonScan.setEnabled(false);
    }

    @Override
    protected Void doInBackground(Void... arg) {
        mFoundedFiles.clear();

        // list of folder to find
        List<File> oListDir = new ArrayList<File>();
        // The queue starts with primary storage; each pass takes a folder from the front and
        // appends its subfolders at the end.
        oListDir.add(Environment.getExternalStorageDirectory());

        // Get external directory for secondary external storage
        try {
            // SECONDARY_STORAGE may be unset or empty; any failure here leaves the scan with
            // primary storage only.
            String strSecondaryExternalStorage = System.getenv("SECONDARY_STORAGE");
            if (strSecondaryExternalStorage != null && strSecondaryExternalStorage.length() > 0) {
                // A secondary path equal to the primary one is skipped, so that tree is not
                // scanned twice.
                if (strSecondaryExternalStorage.compareTo(oListDir.get(0).getAbsolutePath()) != 0) {
                    oListDir.add(new File(strSecondaryExternalStorage));
                }
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }

        do {
            // An exception drops the rest of the current folder only; the loop goes on with the
            // next queued folder.
            try {

                File dir = oListDir.get(0);
                oListDir.remove(0);

                // listFiles returns null for an unreadable folder, which is then skipped.
                File fileList[] = dir.listFiles();
                if (fileList != null) {
                    for (int i = 0; i < fileList.length; i++) {
                        // Android/data and Android/obb are not descended into, which also keeps
                        // the app's own cache folder out of the results.
                        if (fileList[i].isDirectory()) {
                            // exclude the app data and obb folders
                            if (!fileList[i].getAbsolutePath().endsWith("Android/data") && !fileList[i].getAbsolutePath().endsWith("Android/data/")
                                    && !fileList[i].getAbsolutePath().endsWith("Android/obb") && !fileList[i].getAbsolutePath().endsWith("Android/obb/"))
                                oListDir.add(fileList[i]);
                        } else {
                            // check for gba, gb and gbc extension
                            String strExtension = getExtension(fileList[i].getName());
                            // Because getExtension lowercases the extension, an upper-case name
                            // such as "ROM.GBC" also matches.
                            if (strExtension.compareTo("gba") == 0 || strExtension.compareTo("gb") == 0 || strExtension.compareTo("gbc") == 0) {
                                mFoundedFiles.add(fileList[i].getPath());
                            }
                            // check for zip file
                            else if (strExtension.compareTo("zip") == 0) {
                                // check the entries in the zip file
                                boolean bIsGBAFile = false;
                                try{
                                    // A corrupt file or a file that is not a zip throws here, and
                                    // the empty catch skips it.
                                    ZipFile zip = new ZipFile(fileList[i]);
                                    for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                                        ZipEntry entry = e.nextElement();
                                        String strName = entry.getName();
                                        strExtension = getExtension(strName);
                                        // The loop breaks at the first ROM entry, so each archive
                                        // is added at most once.
                                        if(strExtension.compareTo("gba") == 0 || strExtension.compareTo("gb") == 0 || strExtension.compareTo("gbc") == 0) {
                                            bIsGBAFile = true;
                                            break;
                                        }
                                    }
                                    zip.close();

                                    // add the zip file
                                    if(bIsGBAFile){
                                        mFoundedFiles.add(fileList[i].getPath());
                                    }
                                }
                                catch (Exception ex){

                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {

            }
        }
        // run until there is no folder to run
        while (oListDir.size() > 0) ;

        return null;
    }

    /**
     * The button is re-enabled after the cache write, even if that write throws.
     */
    protected void onPostExecute(Void arg){
        // update list view
        mActivity.updateListViewFiles(mFoundedFiles);

        // save file list to cache
        try {
            // The file goes in the folder that makeDataDirectory creates, one path per line;
            // getCachedRomFiles stops reading at the first empty line.
            FileWriter fw = new FileWriter(Environment.getExternalStorageDirectory() + "/Android/data/" + mActivity.getApplicationContext().getPackageName() + "/listrom.txt");
            for (int i = 0; i < mFoundedFiles.size(); i++)
                fw.write(mFoundedFiles.get(i) + "\n");
            fw.flush();
            fw.close();
        }
        catch(Exception ex){

        }

        // enable the scan button after scanning is complete
        Button buttonScan = (Button)mActivity.findViewById(R.id.buttonScan);
        buttonScan.setEnabled(true);
    }
}
