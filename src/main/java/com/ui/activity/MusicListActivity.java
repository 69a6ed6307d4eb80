/*
 * A file browser for picking audio. The start folder is the path of the intent's data Uri, and the
 * title is its "explorer_title" extra. showFolder rebuilds two lists in step: the names shown by
 * the adapter and the files behind them. A tap uses the same index to find the file.
 */
package com.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zenvelix.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * 选择音乐文件: lists the folders and audio files of the folder in the intent's file Uri. A folder
 * opens, ".." goes up, and a file is returned as RESULT_OK with its file Uri as data.
 */
public class MusicListActivity extends TitleActivity {

	private static final String[] EXTENSIONS = { ".mp3", ".wav", ".ogg", ".m4a", ".aac", ".amr",
			".flac", ".mid" };

	private ArrayAdapter<String> mAdapter;
	/**
	 * Backs the ArrayAdapter directly, so showFolder edits it in place and then notifies the
	 * adapter.
	 */
	private List<String> mNames = new ArrayList<String>();
	/** The file behind each row of mNames, the parent folder for "..". */
	private List<File> mFiles = new ArrayList<File>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_music_list);
		setTitle(getIntent().getStringExtra("explorer_title"));
		showBackwardView(R.string.button_backward, true);

		ListView listView = (ListView) findViewById(R.id.list_music);
		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mNames);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File file = mFiles.get(position);
				if (file.isDirectory()) {
					showFolder(file);
				} else {
					setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
					finish();
				}
			}
		});

		showFolder(new File(getIntent().getData().getPath()));
	}

	private void showFolder(File folder) {
		mNames.clear();
		mFiles.clear();

		File parent = folder.getParentFile();
		// At the root there is no parent and no ".." row.
		if (parent != null) {
			mNames.add("..");
			mFiles.add(parent);
		}

		List<File> folders = new ArrayList<File>();
		List<File> musics = new ArrayList<File>();
		// listFiles gives null for a folder that can't be read, which leaves only ".." shown.
		File[] children = folder.listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory()) {
					folders.add(child);
				} else if (isMusic(child.getName())) {
					musics.add(child);
				}
			}
		}
		Comparator<File> byName = new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return a.getName().compareToIgnoreCase(b.getName());
			}
		};
		// Folders come before audio files, each group sorted ignoring case, e.g. "b", "A" becomes
		// "A", "b"; folder names get a trailing "/" to tell them apart.
		Collections.sort(folders, byName);
		Collections.sort(musics, byName);
		for (File f : folders) {
			mNames.add(f.getName() + "/");
			mFiles.add(f);
		}
		for (File f : musics) {
			mNames.add(f.getName());
			mFiles.add(f);
		}
		mAdapter.notifyDataSetChanged();
	}

	private static boolean isMusic(String name) {
		String lower = name.toLowerCase(Locale.US);
		for (String ext : EXTENSIONS) {
			if (lower.endsWith(ext)) {
				return true;
			}
		}
		return false;
	}
}
