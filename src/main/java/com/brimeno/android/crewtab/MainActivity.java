/*
 * Browses the CrewTab folder on external storage one level at a time. generatedata rebuilds the
 * models list from currentDir, a new MyAdapter shows it, and the click handler acts on each row's
 * act code: 0 enters a folder, 2 goes back to the parent, and 1 opens a file in another app chosen
 * by MIME type. The update button opens updateActivity and finishes this screen. A missing root
 * folder does the same, but first resets the stored currentversion to 0 so the update screen
 * downloads everything again.
 */
package com.brimeno.android.crewtab;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {

    public TextView txtBread;
    public ArrayList<Model> models;
    public File currentDir;
    public File rootDir;
    public FloatingActionButton btnUpdate;
    public Context context;
    public ListView listView;
    /**
     * Reads the tapped row's path and act code. For a folder row or the back row, it moves
     * currentDir and builds a new adapter. The new adapter is needed because generatedata replaces
     * models with a new list, and the old adapter still holds the old one.
     */
    private AdapterView.OnItemClickListener mItemClickedHandler = new AdapterView.OnItemClickListener()
    {
        public void onItemClick(AdapterView parent, View v, int position, long id)
        {
            String newPath=models.get(position).fullpath;
            int myact =models.get(position).act;
            switch(myact)
            {
                case 0 :
                    currentDir =new File(newPath);
                    generatedata();
                    MyAdapter adapter = new MyAdapter(context,  models);
                    listView.setAdapter(adapter);
                    break;

                case 2 :
                    currentDir =new File(newPath);
                    generatedata();
                    MyAdapter adapter2 = new MyAdapter(context,  models);
                    listView.setAdapter(adapter2);
                    break;

                case 1 :

                    File ff =new File(newPath);
                    MimeTypeMap myMime = MimeTypeMap.getSingleton();
                    Intent newIntent = new Intent(Intent.ACTION_VIEW);
                    // The extension from fileExt selects the MIME type that is sent with the file
                    // Uri, so the system can pick an app that handles that type.
                    String mimeType = myMime.getMimeTypeFromExtension(fileExt(ff.getName()));
                    newIntent.setDataAndType(Uri.fromFile(ff),mimeType);
                    newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // When no installed app accepts the intent, startActivity throws
                    // ActivityNotFoundException, and the only result is a short toast.
                    try {
                        context.startActivity(newIntent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(context, "No application found to open this file", Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The back row is never offered while currentDir equals rootDir, so the user cannot browse
        // above this folder.
        rootDir = new File(Environment.getExternalStorageDirectory().toString() + "/CrewTab/");
        currentDir=rootDir;
        super.onCreate(savedInstanceState);
        SharedPreferences settings = getSharedPreferences("appshareddata", MODE_PRIVATE);
        // A version that was never stored reads as 0, and the title shows that number.
        String vr=Integer.toString(settings.getInt("currentversion",0));
        setTitle("CrewTab Manuals, Version : "+vr);
        context=this;
        setContentView(R.layout.activity_main);
        txtBread=findViewById(R.id.txtDirectory);
        txtBread.setTextSize(32);
        // generatedata writes to txtBread, so it must run after the lookup above.
        generatedata();
        MyAdapter adapter = new MyAdapter(this,  models);
        listView=findViewById(R.id.fileListView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(mItemClickedHandler);
        btnUpdate=findViewById(R.id.btnUpdate);
        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, updateActivity.class);
                startActivity(intent);
                finish();
            }
        });
        // This runs after the list is built. If the folder is missing, listFiles returned null in
        // generatedata and the loop's exception was swallowed, so the list is already empty when
        // the screen hands over.
        if (!rootDir.exists()) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("currentversion", 0);
            editor.apply();

            Toast.makeText(context, "Application Folder Deleted or SDCard Removed, Trying to reset application ", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(context, updateActivity.class);
            startActivity(intent);
            finish();
        }
    }



    /**
     * Cuts off any query after '?', takes the text after the last dot, trims it at the first '%'
     * or '/', and lower-cases it. It returns null when there is no dot. Example: "Manual.PDF?x=1"
     * becomes "Manual.PDF", then "PDF", then "pdf".
     */
    private String fileExt(String url) {
        if (url.indexOf("?")>-1) {
            url=url.substring(0,url.indexOf("?"));
        }
        if (url.lastIndexOf(".") == -1) {
            return null;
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
  * Starts a new list, adds a back row (act 2, path of the parent) unless currentDir is rootDir,
  * then adds one row per entry. Folders get act 0 and their child count as counter, or "0" when
  * their listing is null. Files get act 1 and their extension. Rows keep the order listFiles
  * returns. Any exception ends the loop quietly, keeping the rows added so far.
  */
 void generatedata() {
         models = new ArrayList<Model>();
         File[] dirs = currentDir.listFiles();
         txtBread.setText("Directory: "+currentDir.getName());
         // Paths are compared as strings. Going back from a direct child of rootDir builds the
         // parent's path, which matches rootDir's path, so the back row disappears at the top.
         if (!currentDir.getPath().equals(rootDir.getPath())) {
             models.add(new Model("Back to "+currentDir.getParentFile().getName(),"...",2,currentDir.getParent()));
         }
         try {
             for (File ff: dirs) {
                 if (ff.isDirectory()) {
                     File[] subdirs=ff.listFiles();
                     models.add(new Model(ff.getName(), subdirs==null ? "0" : Integer.toString(subdirs.length),0,ff.getPath()));
                 }else {
                     models.add(new Model(ff.getName(),fileExt(ff.getName()),1,ff.getPath()));
                 }
             }

         } catch (Exception e) {


         }

 }


}
