/*
 * Builds the shelf from the asset root's .txt file names and, on a tap, starts BookDisplay with
 * the tapped name in its "title" extra.
 */
package org.torbevik.jinyong;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// The launcher: lists the .txt books in the assets and opens the one tapped in BookDisplay.
public class BookShelf extends ListActivity {

	private final List<String> mBooks = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			for (String name : getAssets().list("")) {
				if (name.endsWith(".txt"))
					mBooks.add(name);
			}
		} catch (IOException e) {
			// A failed listing is only logged, leaving the shelf empty.
			Log.e("BookShelf", e.toString());
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mBooks));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The adapter shows mBooks in order, so a list position indexes it directly.
		startActivity(new Intent(this, BookDisplay.class).putExtra("title", mBooks.get(position)));
	}
}
