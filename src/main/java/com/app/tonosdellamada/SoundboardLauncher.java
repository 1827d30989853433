package com.app.tonosdellamada;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;

/**
 * Start screen: lists the soundboards by title and opens the one tapped.
 */
public class SoundboardLauncher extends SherlockListActivity {

    // Soundboard activity class names, in the order of their titles.
    static final String[] SOUNDBOARDS = {"Audio38970", "Audio39012", "Audio39013", "Audio39014", "Audio39015"};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Titles must keep the order of SOUNDBOARDS.
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
            getResources().getStringArray(R.array.soundboard_titles)));
    }

    @Override
    protected void onListItemClick(ListView list, View v, int position, long id) {
        // The position indexes SOUNDBOARDS directly, so the title array and SOUNDBOARDS need the
        // same length; the tapped title is passed along.
        ActivityLauncher.launchActivityByName(this, SOUNDBOARDS[position], (String) getListAdapter().getItem(position));
    }
}
