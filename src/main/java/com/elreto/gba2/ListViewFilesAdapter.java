package com.elreto.gba2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

// Adapter for list view files
class ListViewFilesAdapter extends ArrayAdapter<String> {
    /**
     * Holds the same list passed to the superclass, so getView reads the entries the adapter was
     * built with.
     */
    private List<String> mFiles;

    public ListViewFilesAdapter(Context context, List<String> files) {
        super(context, R.layout.listview_files_item, files);
        this.mFiles = files;
    }


    // the view for each item in list view
    @Override
    public View getView(int position, View viewContent, ViewGroup parent) {
        View v = viewContent;

        // create a new view of the defined list view item layout if viewContent is null
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with a null parent, so layout params from the parent are not applied;
            // recycled views skip this step.
            v = vi.inflate(R.layout.listview_files_item, null);
        }

        //get reference to the text view
        TextView textViewFileName = (TextView) v.findViewById(R.id.textViewFileName);
        TextView textViewPath = (TextView) v.findViewById(R.id.textViewPath);

        // extract the file name
        String strPath = mFiles.get(position);
        // With no slash, lastIndexOf gives -1 and substring(0) keeps the whole path;
        // "/sdcard/a.gba" gives "a.gba".
        int nLastSlashPos = strPath.lastIndexOf('/');
        String strFileName = strPath.substring(nLastSlashPos + 1);

        //set the text view
        textViewFileName.setText(strFileName);
        textViewPath.setText(strPath);

        return v;
    }

}
