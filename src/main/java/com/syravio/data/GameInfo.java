/*
 * Holds the ordered players of one game and which one is selected, stored as an index into that
 * list. Construction builds default-named players and replaces each name with one stored in
 * default preferences under PlayerInfo.NAME plus the player's index; storePlayerNames writes these
 * back. The add and remove methods read the selected player first and look it up again afterwards,
 * so the selection follows the player rather than the index. JSON round trips go through json-io,
 * with profile bitmaps kept out of the JSON and reloaded from per-player cache files.
 */
package com.syravio.data;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import com.cedarsoftware.util.io.JsonReader;
import com.cedarsoftware.util.io.JsonWriter;
import com.syravio.SyraVioApplication;
import com.syravio.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GameInfo implements Serializable
{
	private static final long serialVersionUID = 8193658414292516744L;

	private List<PlayerInfo>  players;
	/**
	 * Index into players; -1 means no selection, which getSelectedPlayerInfo turns into null.
	 */
	private int               selectedPlayer   = -1;

	public GameInfo(int players) {
		init(players);
	}

	/**
	 * A count below 1 becomes 1. A lone player gets a fixed default name; otherwise names come
	 * from the label_player string with the 1-based number, so the player at index 2 is formatted
	 * with 3.
	 */
	private void init(int players) {
		if (players < 1) {
			players = 1;
		}

		String name;
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(SyraVioApplication.getInstance());

		this.players = new ArrayList<PlayerInfo>(players);
		for (int i = 0; i < players; i++) {
			if (players == 1) {
				name = "SyraVio";
			} else {
				name = SyraVioApplication.getInstance().getResources().getString(R.string.label_player, i + 1);
			}
			
			// A stored name for this index replaces the default, e.g. key "name1" for the second
			// player.
			if( pref.contains(PlayerInfo.NAME + i) ){
				name = pref.getString(PlayerInfo.NAME + i, name);
			}

			this.players.add(new PlayerInfo(name));
		}
	}
	
	public void storePlayerNames(){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(SyraVioApplication.getInstance());
		SharedPreferences.Editor edit = pref.edit();	
		
		// Keys are written for current indices only, so keys at or above the current count keep
		// their earlier values.
		for(int i = 0; i < players.size(); i++){
			edit.putString(PlayerInfo.NAME + i, players.get(i).getName() );
		}
		
		edit.apply();
	}

	public void reset() {
		if (players != null) {
			for (PlayerInfo info : players) {
				if (info != null) {
					info.reset();
				}
			}
		}
	}

	public void addPlayer(PlayerInfo info) {
		players.add(info);
	}

	public void addPlayer(int index, PlayerInfo info) {
		PlayerInfo selected = getSelectedPlayerInfo();
		// An index outside 0..size appends instead of throwing.
		if (index < 0 || index > players.size()) {
			players.add(info);
		} else {
			players.add(index, info);
		}
		setSelectedPlayer(selected);
	}

	public PlayerInfo removePlayer(int index) {
		// The selection follows its player to the new index, and is none once that player is gone.
		PlayerInfo selected = getSelectedPlayerInfo();
		PlayerInfo removed = players.remove(index);
		setSelectedPlayer(selected);
		return removed;
	}

	public void removePlayer(PlayerInfo playerInfo) {
		PlayerInfo selected = getSelectedPlayerInfo();
		players.remove(playerInfo);
		setSelectedPlayer(selected);
	}

	public int indexOf(PlayerInfo info) {
		return players.indexOf(info);
	}

	public int getPlayerCount() {
		return players.size();
	}

	public PlayerInfo getSelectedPlayerInfo() {
		return (players != null && selectedPlayer >= 0 ? players.get(selectedPlayer) : null);
	}

	public void setSelectedPlayer(PlayerInfo playerInfo) {
		// The lookup uses equals, which compares id and name; a player not in the list gives -1,
		// meaning no selection.
		this.selectedPlayer = players.indexOf(playerInfo);
	}

	public List<PlayerInfo> getPlayers() {
		return players;
	}

	public PlayerInfo getPlayer(int i) {
		return players.get(i);
	}

	private void restorePlayerProfiles() {
		for (PlayerInfo playerInfo : this.players) {
			playerInfo.loadProfileFile(SyraVioApplication.getInstance());
		}
	}
	
	private void storePlayerProfiles() {
		for (PlayerInfo playerInfo : this.players) {
			playerInfo.storeProfileFile(SyraVioApplication.getInstance());
		}
	}

	public static GameInfo fromJson(String json) {
		GameInfo info = (GameInfo) JsonReader.jsonToJava(json);
		// Bitmaps are reloaded from cache files named after each player's sanitized name.
		info.restorePlayerProfiles();
		for (PlayerInfo player : info.players) {
			player.restoreLimits();
		}
		return info;
	}

	public String toJson() {
		storePlayerProfiles();

		List<Bitmap> profiles = new ArrayList<Bitmap>();
		for (PlayerInfo player : players) {
			profiles.add(player.getProfile());
			// setProfile(null) also deletes the player's cached profile file; the loop after
			// writing sets each bitmap back, which writes that file again.
			player.setProfile(null);
		}

		String result = JsonWriter.objectToJson(this);
		for (int i = 0; i < profiles.size(); i++) {
			this.players.get(i).setProfile(profiles.get(i));
		}

		return result;
	}
}
