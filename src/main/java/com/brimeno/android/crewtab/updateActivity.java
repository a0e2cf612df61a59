/*
 * Brings the local CrewTab data up to date before MainActivity opens. checkforupdates deletes
 * files marked for removal, then asks the server about the stored currentversion. A "version,url"
 * reply starts DownloadFileFromURL; a completed download starts Decompress; a completed unzip
 * bumps currentversion by one, reports it, and checks again. Packages are therefore applied one
 * after another until the server answers "false" or a step fails. downloadtask, unzipTask and
 * isChecking together form a busy gate, and onResume, the retry button and the network receiver
 * start a check only while all three are idle.
 */
package com.brimeno.android.crewtab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class updateActivity extends AppCompatActivity {
    private TextView txtWelcome;
    private TextView txtInfo;
    private ProgressBar pbdownload;


    Context context;
    /**
     * Set while a download is in flight. With unzipTask and isChecking, it decides whether a new
     * check may start.
     */
    private DownloadFileFromURL downloadtask=null;
    private Decompress unzipTask=null;
    /**
     * A cached copy of the stored version. checkforupdates reads it again from preferences each
     * time.
     */
    int currentversion;
    private Button btnTryAgain;
    private Button btnUseOffline;
    String hostURL="http://www.updates.example/";
    /**
     * Holds "-1" when no user was stored. It is still sent as uid with every server request here.
     */
    String userID;
    String UserName;
    String UserRule;

    String AirlineName;
    /**
     * Set when checkforupdates begins. It is cleared when the check stops without starting a
     * download, or when a task finishes or is cancelled.
     */
    boolean isChecking=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        context=this;
        btnTryAgain=findViewById(R.id.btnTry);
        btnUseOffline=findViewById(R.id.btnUseOffline);
        btnUseOffline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoNextView();
            }
        });
        btnTryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry does nothing while a check or task is running, or while the device is
                // offline.
                if (downloadtask==null && unzipTask==null && !isChecking) {
                    if (checkconnection()) {
                        checkforupdates();
                    }                }
            }
        });
        txtWelcome=findViewById(R.id.txtWelcome);
        txtInfo=findViewById(R.id.txtInfo);
        pbdownload=findViewById(R.id.pbdownload);
        SharedPreferences settings = getSharedPreferences("appshareddata", MODE_PRIVATE);

        // Missing preferences fall back to "-1" or "Error". A "-1" user ID only changes the
        // greeting; onResume still starts the check.
        userID=settings.getString("UserID","-1");
        UserName=settings.getString("UserName","Error");
        AirlineName =settings.getString("AirlineName","Error");
        UserRule=settings.getString("UserRule","Error");
        currentversion=settings.getInt("currentversion",0);
        if (userID.equals("-1")) {
            txtWelcome.setText("An error has been occured, please contact administrator");
        } else {
            txtWelcome.setText("Welcome "+UserName+" , "+ AirlineName +" , "+UserRule);
        }
        txtInfo.setText("");
    }

    /**
     * Same parsing rules as MainActivity's extension helper, except it returns an empty string
     * when there is no dot. That lets delfiles call equals on the result directly.
     */
    private String fileExt(String url) {
        if (url.indexOf("?")>-1) {
            url=url.substring(0,url.indexOf("?"));
        }
        if (url.lastIndexOf(".") == -1) {
            return "";
        } else {
            String ext = url.substring(url.lastIndexOf(".") + 1);
            if (ext.indexOf("%")>-1) {
                ext=ext.substring(0,ext.indexOf("%"));
            }
            if (ext.indexOf("/")>-1) {
                ext=ext.substring(0,ext.indexOf("/"));
            }
            return ext.toLowerCase();

        }
    }


    /**
     * Waits 3000 ms on a Handler, then opens MainActivity and finishes this screen. The status
     * lines stay visible during the wait.
     */
    void gotoNextView() {
        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                Intent intent = new Intent(context, MainActivity.class);
                startActivity(intent);
                finish();

            }
        }, 3000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so network changes start retries only while
        // this screen is in the foreground.
        registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Every resume starts a check unless one is already running.
        if (downloadtask==null && unzipTask==null && !isChecking) {
            checkforupdates();
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(networkStateReceiver);
    }
    boolean checkconnection() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
        return isConnected;

    }
    private BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Retry the update check once a connection becomes available
            if ( downloadtask==null && unzipTask==null && !isChecking) {
                if (checkconnection()) {
                    checkforupdates();
                }
            }

        }

    };
    /**
     * Appends one status line; the text only grows while the activity lives. A new
     * ScrollingMovementMethod is set on every call so the view can scroll through it.
     */
    void addInfo(String txt) {
        txtInfo.setText(txtInfo.getText()+"\n" + txt );
        txtInfo.setMovementMethod(new ScrollingMovementMethod());

    }

    /**
     * Applies the marker-based cleanup to the whole CrewTab tree. It runs at the start of every
     * check and again after each unzip.
     */
    void cleanfiles() {
        delfiles(Environment.getExternalStorageDirectory().toString() + "/CrewTab/");
    }
    // Removes every file or folder marked by a sibling "<name>.del" entry and the downloaded "zip" folder
    void delfiles(String foldername) {
        File folder = new File(foldername);
        if (!folder.exists()) {
            return;
        }
        File[] listOfFiles = folder.listFiles();
        for (int i = 0; i < listOfFiles.length; i++) {
            if (listOfFiles[i].isFile()) {
                System.out.println("File " + listOfFiles[i].getName());
                if (fileExt(listOfFiles[i].getName()).equals("del")) {
                    try {
                        String delfilename=listOfFiles[i].getPath();
                        // Dropping the last four characters strips ".del", so the marker
                        // "guide.pdf.del" deletes "guide.pdf" and then the marker itself.
                        delfilename=delfilename.substring(0,delfilename.length()-4);
                        File filttodel = new File(delfilename);
                        addInfo("Deleting:"+filttodel.getName());
                        filttodel.delete();
                        listOfFiles[i].delete();
                    }catch (Exception e) {
                        addInfo(e.getMessage());

                    }
                }
            } else if (listOfFiles[i].isDirectory()) {
                System.out.println("Directory " + listOfFiles[i].getName());
                // A folder named "<name>.del" marks the folder <name>. The target is removed
                // recursively if it exists, then the marker folder is removed as well.
                if (fileExt(listOfFiles[i].getName()).equals("del")) {
                    try {
                        String delfoldername=listOfFiles[i].getPath();
                        delfoldername=delfoldername.substring(0,delfoldername.length()-4);
                        File foldertodel = new File(delfoldername);
                        if (foldertodel.exists()) {
                            FileUtils.deleteDirectory(foldertodel);
                            addInfo("Deleting Directory:"+delfoldername);
                        }
                        if (listOfFiles[i].exists()) {
                            FileUtils.deleteDirectory(listOfFiles[i]);
                        }
                    }catch (Exception e) {
                        addInfo(e.getMessage());

                    }
                }
                // The "zip" folder of downloaded archives is deleted whole instead of searched.
                // Every other folder is searched recursively; a marker folder removed just above
                // makes the recursive call return at its exists check.
                if (listOfFiles[i].getName().equals("zip")) {
                    System.out.println("Deleting ZIP:");
                    try {
                        System.out.println("Deleting ZIP: "+listOfFiles[i]);
                        FileUtils.deleteDirectory(listOfFiles[i]);
                    }catch (Exception e) {
                        addInfo(e.getMessage());

                    }
                } else {
                    delfiles(listOfFiles[i].getPath());
                }
            }
        }
    }
    /**
     * Starts the background download of URL. The version string is only shown in the status text.
     */
    void update(String version,String URL) {
        downloadtask=null;
        addInfo("Downloading files for version: " +version);
        downloadtask= new DownloadFileFromURL();
        downloadtask.execute(URL);

    }
    void unzipfile(String Filename) {
        addInfo("Decompressing " + Filename);
        unzipTask=null;
        // Extracts CrewTab/zip/<Filename> straight into the CrewTab folder. Archive paths are
        // therefore relative to the app root, and existing files with the same names are
        // overwritten.
        unzipTask= new Decompress(Environment.getExternalStorageDirectory().toString() + "/CrewTab/zip/" + Filename, Environment.getExternalStorageDirectory().toString() + "/CrewTab/");
        unzipTask.execute(1);
    }
    /**
     * Runs in this order: clean marked files, read the stored version again, hide both buttons,
     * then branch on connectivity. Every branch either clears isChecking or leaves a request or
     * download in progress.
     */
    void checkforupdates() {
        isChecking=true;
        cleanfiles();
        addInfo("Checking for updates...");
        currentversion=getSharedPreferences("appshareddata", MODE_PRIVATE).getInt("currentversion",0);
        btnTryAgain.setVisibility(View.GONE);
        btnUseOffline.setVisibility(View.GONE);
        addInfo("Your Current version is : "+currentversion);
        if (!checkconnection()) {
            // Version 0 means nothing was ever downloaded, so offline the only choice is Retry.
            // Offline with any other version goes on to the viewer with the data already on disk.
            if (currentversion==0) {
                addInfo("Application needs to download data for first time use.");
                addInfo("Please connect to internet and try again");
                btnTryAgain.setVisibility(View.VISIBLE);
                isChecking=false;

            } else {
                addInfo("Failed to connect to server for update");
                addInfo("Using offline data...");
                isChecking=false;
                gotoNextView();
            }
        } else {
            RequestQueue queue = Volley.newRequestQueue(context);
            // rid=2 sends the current version as vtc. The listener below treats a body of "false"
            // as up to date, and a body that splits on commas into exactly two parts as a version
            // and a download URL.
            String url =hostURL+"androidserver.php?rid=2&vtc="+currentversion+"&uid="+userID;
            StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            if (response.equals("false")) {
                                addInfo("Your device is up to date");
                                int updatedVersion = getSharedPreferences("appshareddata", MODE_PRIVATE).getInt("currentversion",0);
                                String updatedVersionStr=Integer.toString(updatedVersion);
                                // Instantiate the RequestQueue.
                                RequestQueue queue = Volley.newRequestQueue(context);
                                // rid=3 reports the current version back to the server. Its reply
                                // is ignored, and a failure only adds a status line.
                                String url =hostURL+"androidserver.php?rid=3&cv="+updatedVersionStr+"&uid="+userID;
                                StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                                        new Response.Listener<String>() {
                                            @Override
                                            public void onResponse(String response) {
                                            }
                                        }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        addInfo("Failed to update version data");
                                    }
                                });
// Add the request to the RequestQueue.
                                queue.add(stringRequest);
                                // isChecking is cleared and the delayed switch to MainActivity is
                                // scheduled without waiting for the version report to finish.
                                isChecking=false;
                                gotoNextView();
                            } else {
                                if (!response.isEmpty()) {
                                    String[] slices=response.split(",");
                                    // Example: a reply "7,<package url>" splits into "7" and the
                                    // URL and starts the download. A reply with three parts, or an
                                    // empty body, is shown as a server error with Retry.
                                    if (slices.length==2) {
                                        addInfo("There is an update.");
                                        update(slices[0],slices[1]);
                                    } else {
                                        addInfo("Server Error, Contact administrator");
                                        btnTryAgain.setVisibility(View.VISIBLE);
                                        isChecking=false;
                                    }
                                } else {
                                    addInfo("Server Error, Contact administrator");
                                    btnTryAgain.setVisibility(View.VISIBLE);
                                    isChecking=false;
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network failures and HTTP error statuses both land here. They re-enable
                    // Retry and clear isChecking so the gate opens again.
                    Log.e("Error dl: ",""+error.getMessage());
                    addInfo("Failed to check, Server Error or bad connection. Please try again");
                    btnTryAgain.setVisibility(View.VISIBLE);
                    isChecking=false;
                }
            });
            queue.add(stringRequest);
        }
    }

    /**
     * Extracts one zip archive into _location on a background thread and advances the progress bar
     * by entry count. success becomes true only after every entry has been read, and only then
     * does onPostExecute raise the stored version.
     */
    class Decompress extends AsyncTask<Integer, String, Integer> {

        private String _zipFile;
        private String _location;
        private int fileversion;
        String currentFileExtracting;
        private int per=0;
        boolean success=false;
        public Decompress(String zipFile, String location) {
            _zipFile = zipFile;
            _location = location;

            // The constructor creates the target folder itself, before the task runs.
            _dirChecker("");
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ZipFile zip =null;
            try {
                addInfo("Prepairing file ; "+ _zipFile);
                // The archive is opened here only to read its entry count for the progress bar
                // maximum. A failure is just reported, and doInBackground opens the archive again
                // on its own.
                zip = new ZipFile(_zipFile);
                pbdownload.setMax(zip.size());
                pbdownload.setProgress(0);
                zip.close();
            } catch (Exception e) {
                addInfo("Zip file Error ; "+ _zipFile+" "+e.getMessage());
            }


        }
        @Override
        protected Integer doInBackground(Integer... params) {
            try {
                // Opening the archive first fails early on a corrupt zip
                ZipFile zip = new ZipFile(_zipFile);
                zip.close();
                FileInputStream fin = new FileInputStream(_zipFile);
                ZipInputStream zin = new ZipInputStream(fin);
                ZipEntry ze = null;
                // The trailing separator keeps a sibling folder whose name merely begins with the
                // target's name from passing the prefix test below.
                String locationPath = new File(_location).getCanonicalPath() + File.separator;

                while ((ze = zin.getNextEntry()) != null) {
                    currentFileExtracting=ze.getName();
                    if(ze.isDirectory()) {
                        _dirChecker(ze.getName());
                        // per counts every entry, folders included, so it matches the zip.size()
                        // maximum set in onPreExecute.
                        per+=1;
                    } else {
                        per+=1;
                        // Progress is published before the location check, so a skipped entry is
                        // still listed and counted.
                        publishProgress(currentFileExtracting);
                        // Skip entries that would be written outside the target folder
                        if (!new File(_location + ze.getName()).getCanonicalPath().startsWith(locationPath)) {
                            zin.closeEntry();
                            continue;
                        }
                        // Parent folders are created here because an archive need not list
                        // directory entries before their files.
                        new File(_location + ze.getName()).getParentFile().mkdirs();
                        FileOutputStream fout = new FileOutputStream(_location + ze.getName());
                        try {
                            // IOUtils.copy reads zin only to the end of the current entry.
                            // closeEntry then lets getNextEntry move to the next one.
                            IOUtils.copy(zin, fout, 8192);
                        } finally {
                                fout.close();
                        }

                        zin.closeEntry();
                    }

                }
                success=true;
                zin.close();
            } catch(Exception e) {
                Log.e("Error: ",""+e.getMessage());
                isChecking=false;
                // Cancelling from the background thread makes AsyncTask run onCancelled instead of
                // onPostExecute, so Retry is shown and success stays false.
                unzipTask.cancel(true);
            }

            return 1;
        }
        protected void onProgressUpdate(String... progress) {
            addInfo("Extracting : "+progress[0] + " ...");
            pbdownload.setProgress(per);
        }
        @Override
        protected void onPostExecute(Integer result) {
            isChecking=false;
            if (success) {
                addInfo("Completed Decompressing.");
                SharedPreferences settings = getSharedPreferences("appshareddata", MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                // The stored version goes up by one instead of taking the server's version string.
                // apply updates the in-memory preferences at once, so the read-back sees the new
                // value. Example: stored 4 becomes 5, and rid=3 reports cv=5.
                editor.putInt("currentversion",settings.getInt("currentversion",0)+1);
                editor.apply();
                String  updatedVersionStr=Integer.toString(settings.getInt("currentversion",0));
                RequestQueue queue = Volley.newRequestQueue(context);
                String url =hostURL+"androidserver.php?rid=3&cv="+updatedVersionStr+"&uid="+userID;
                StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        addInfo("Failed to update version data");
                    }
                });

                queue.add(stringRequest);
                cleanfiles();
                // The next check starts before unzipTask is cleared, so the loop continues until
                // the server answers "false".
                checkforupdates();
                unzipTask=null;
            }
        }
        /**
         * Creates the folder _location + dir, with any missing parents, when it is not already a
         * directory.
         */
        private void _dirChecker(String dir) {
            File f = new File(_location + dir);

            if (!f.isDirectory()) {
                f.mkdirs();
            }
        }
        @Override
        protected void onCancelled() {
            isChecking=false;
            success=false;
            addInfo("Error Occurred While Unziping...");
            btnTryAgain.setVisibility(View.VISIBLE);
            unzipTask=null;
        }
    }


    /**
     * Downloads one URL into CrewTab/zip/, names the file after the last path segment, and shows
     * percentage progress. On success, onPostExecute hands the file name to unzipfile.
     */
    class DownloadFileFromURL extends AsyncTask<String, String, String> {
        String fileURL="";
        String fileName="";
        boolean success=false;
        String error="";
        /**
         * Shows and resets the progress bar before the download starts
         * */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pbdownload.setVisibility(View.VISIBLE);
            pbdownload.setMax(100);
            pbdownload.setProgress(0);
        }

        @Override
        protected String doInBackground(String... f_url) {
            int count;
            try {
                fileURL=f_url[0];
                URL url = new URL(f_url[0]);
                String[] fileURLparts=fileURL.split("/");
                // Example: a URL ending in "/packages/v7.zip" saves the file as "v7.zip". Any
                // query string stays part of the name.
                fileName=fileURLparts[fileURLparts.length-1];
                HttpURLConnection conection= (HttpURLConnection)url.openConnection();
                // The Connection: close header asks the server not to keep the connection open
                // after this response.
                conection.setRequestProperty("Connection", "close");
                conection.connect();
                // used to show a 0-100% progress bar
                int lenghtOfFile = conection.getContentLength();

                InputStream input = conection.getInputStream();
                File f =new File(Environment.getExternalStorageDirectory().toString()+"/CrewTab/zip/");

                // mkdirs returns false when the folder already exists, so the code checks
                // existence afterwards instead of using the return value.
                f.mkdirs();
                if (!f.exists()) {
                    throw new IOException("Cannot create folder "+f);
                }
                OutputStream output = new FileOutputStream(Environment.getExternalStorageDirectory().toString()+"/CrewTab/zip/"+fileName);

                byte data[] = new byte[8192];
                long total = 0;




                while ((count = input.read(data)) != -1) {
                    // The percentage uses long arithmetic, so total*100 cannot overflow an int for
                    // large files. Example: 4,096,000 of 8,192,000 bytes gives 50.
                    total += count;
                    // publishing the progress....
                    // After this onProgressUpdate will be called
                    publishProgress(""+(int)((total*100)/lenghtOfFile));

                    // writing data to file
                    output.write(data, 0, count);
                }
                output.flush();
                // closing streams
                output.close();
                input.close();
                success=true;


            } catch (Exception e) {
                Log.e("Error: ",""+e.getMessage());
                error=e.toString();
                // error keeps the exception text for onCancelled to show. Cancelling here makes
                // AsyncTask skip onPostExecute.
                downloadtask.cancel(true);
            }

            return null;
        }

        /**
         * Updating progress bar
         * */
        protected void onProgressUpdate(String... progress) {
            // setting progress percentage
            pbdownload.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected void onPostExecute(String file_url) {
            // isChecking is cleared before unzipfile sets unzipTask, and downloadtask is cleared
            // only after that. At every point in between, at least one gate value stays busy.
            isChecking=false;
            if (success) {
                addInfo("Download Finished: "+fileName);
                unzipfile(fileName);
                downloadtask=null;
            }

        }
        @Override
        protected void onCancelled() {
            success=false;
            isChecking=false;
            addInfo("::"+error);
            addInfo("Error Occurred While Downloading... Check Connection and Try Again");
            btnTryAgain.setVisibility(View.VISIBLE);
            downloadtask=null;
        }
    }

}
