/*
 * Lets the user browse the file system as a list and returns the chosen file's absolute path to
 * the caller as the "filename" extra with RESULT_OK. onCreate reads the start directory and an
 * optional extension filter from the launching intent, fill builds and shows the list for one
 * directory, and a click on a folder or on the parent entry calls fill again, while a click on a
 * file ends the activity.
 */
package com.nordanex.tracker.util;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.nordanex.tracker.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileChooser extends ListActivity {

    private File currentDir;
    private FileArrayAdapter adapter;
    private String extensionFilter=null;
    Intent returnIntent = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        returnIntent = new Intent();

        //Start directory and an optional file extension filter (e.g. txt) come from the extras
        String startdir = null;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            startdir = extras.getString("directory");
            extensionFilter= extras.getString("extensionFilter");
        }

        if (startdir == null) startdir ="/";
        currentDir = new File(startdir);
        fill(currentDir);
    }
    private void fill(File f)
    {
        // listFiles gives null for a path that cannot be listed; the loop then throws, the catch
        // swallows it and both lists stay empty, so at most the parent entry is shown.
        File[]dirs = f.listFiles();
        if(this.extensionFilter == null) {
            this.setTitle("Select file:");
        }
        else{
            this.setTitle("Select " + extensionFilter + " file:");
        }
        List<Option> dir = new ArrayList<Option>();
        List<Option> fls = new ArrayList<Option>();
        try{
            for(File ff: dirs)
            {
                if(ff.isDirectory())
                    dir.add(new Option(ff.getName(),"Folder",ff.getAbsolutePath()));
                else
                {
                    // The extension test ignores case and needs the dot, so a filter of txt keeps
                    // LOG.TXT but not a file named plaintxt.
                    if (this.extensionFilter== null || ff.getName().toLowerCase().endsWith("." + extensionFilter.toLowerCase()) )fls.add(new Option(ff.getName(),"File Size: "+ff.length(),ff.getAbsolutePath()));
                }
            }
        }catch(Exception e){}

        Collections.sort(dir);
        // Both lists use Option's own ordering, folders ascending and files reversed; folders are
        // placed before files.
        Collections.sort(fls, Collections.reverseOrder());

        dir.addAll(fls);
        // Every directory except one named sdcard gets a ".." entry at the top, whose path is null
        // when the directory has no parent.
        if(!f.getName().equalsIgnoreCase("sdcard"))dir.add(0,new Option("..","Parent Directory",f.getParent()));
        adapter = new FileArrayAdapter(FileChooser.this,R.layout.file_view,dir);
        this.setListAdapter(adapter);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Option o = adapter.getItem(position);
        // Folders and the parent entry are told apart from files only by the data text that fill
        // gives them, compared ignoring case.
        if(o.getData().equalsIgnoreCase("folder") || o.getData().equalsIgnoreCase("parent directory") ){
            try {
                currentDir = new File(o.getPath());
            } catch (Exception e) {
                //no usable path (e.g. no parent), use /
                currentDir = new File("/");
            }
            fill(currentDir);
        }
        else onFileClick(o);
    }

    private void onFileClick(Option o)
    {
        if (returnIntent != null) {
            returnIntent.removeExtra("filename");
            returnIntent.putExtra("filename", o.getPath());
            setResult(RESULT_OK, returnIntent);
            finish();
        }
    }
}
