/*
 * Shows each PlayerInfo as a two-line list row, with the player's name on top and the sum of level
 * and gear below; the row layout and both text views come from the platform's simple_list_item_2
 * resource.
 */
package com.syravio.view.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.syravio.data.PlayerInfo;

import java.util.List;

public class PlayerAdapter extends ArrayAdapter<PlayerInfo> {

	public PlayerAdapter(Context context, List<PlayerInfo> objects) {
		super(context, android.R.layout.simple_list_item_2, android.R.id.text1, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final ViewGroup listItem = (ViewGroup) super.getView(position, convertView, parent);
		final TextView name = (TextView) listItem.findViewById(android.R.id.text1);
		final TextView total = (TextView) listItem.findViewById(android.R.id.text2);

		final PlayerInfo info = this.getItem(position);

		if (name != null) {
			name.setText(info.getName());
		}
		if (total != null) {
			// A player with level 5 and gear 12 shows as "Total: 17".
			total.setText("Total: " + Integer.toString(info.getLevel() + info.getGear()));
		}
		return listItem;
	}
}
