/*
 * Builds its only view in code: a ListView filled with the section titles resolved from string
 * resources, whose tapped row's position is mapped back to the section class at the same index.
 */
package com.solvivel.babbalrai;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the sections by title and opens the one tapped.
 */
public class HomeActivity extends Activity
{
	/**
	 * SECTIONS and TITLES are parallel arrays, so both must keep the same order and length;
	 * TITLES[i] labels the row that opens SECTIONS[i].
	 */
	private static final Class<?>[] SECTIONS = { Audio430228.class, Audio430393.class, Audio430324.class, Audio430381.class };
	private static final int[] TITLES = { R.string.Audio430228_activity_title, R.string.Audio430393_activity_title,
		R.string.Audio430324_activity_title, R.string.Audio430381_activity_title };

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		String[] titles = new String[TITLES.length];

		for (int i = 0; i < TITLES.length; i++)
		{
			titles[i] = getString(TITLES[i]);
		}

		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The row position equals the array index because titles keeps TITLES order; for
				// example, row 2 opens Audio430324.
				startActivity(new Intent(HomeActivity.this, SECTIONS[position]));
			}
		});
		setContentView(list);
	}
}
