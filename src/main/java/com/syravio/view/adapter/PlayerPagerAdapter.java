/*
 * Keeps its own ordered copy of the players and builds one PlayerFragment per player for a pager;
 * each add or remove edits that list and then calls notifyDataSetChanged. Page order follows list
 * order, and getItemPosition maps a live fragment back to its player's current index, so removed
 * players drop out. Page width splits the view among viewsPerPage pages, or among all players when
 * there are fewer. Each new fragment gets the listener set at its creation; setting a new one
 * later does not reach fragments already built.
 */
package com.syravio.view.adapter;

import android.app.FragmentManager;

import com.rallerio.guilib.util.Debug;
import com.rallerio.guilib.view.adapter.SortableFragmentStatePagerAdapter;
import com.syravio.data.PlayerInfo;
import com.syravio.fragment.PlayerFragment;
import com.syravio.view.listener.OnPlayerChangedListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PlayerPagerAdapter extends SortableFragmentStatePagerAdapter {

	protected List<PlayerInfo> players;
	private int viewsPerPage;
	private OnPlayerChangedListener onPlayerChangedListener;

	public PlayerPagerAdapter(FragmentManager fm, Collection<PlayerInfo> players, int viewsPerPage) {
		super(fm);
		// Copying lets add and remove change the pages without touching the caller's collection.
		this.players = new ArrayList<PlayerInfo>(players);
		this.viewsPerPage = viewsPerPage;
	}


	/**
	 * Add a player.
	 *
	 * @param playerInfo
	 */
	public void addPlayer(PlayerInfo playerInfo) {
		players.add(playerInfo);
		notifyDataSetChanged();
	}


	/**
	 * Add a player at the given position, or at the end if the position is out of range.
	 *
	 * @param playerInfo
	 */
	public void addPlayer(int index, PlayerInfo playerInfo) {
		// An index equal to size appends; with 3 players, index 3, 9 or -1 each add at the end.
		if (index >= 0 && index <= players.size()) {
			players.add(index, playerInfo);
		} else {
			players.add(playerInfo);
		}
		notifyDataSetChanged();
	}

	/**
	 * Remove a player at the index.
	 *
	 * @param index
	 * @return The removed player.
	 */
	public PlayerInfo removePlayer(int index) {
		// An index outside 0..size-1 throws before any refresh happens.
		PlayerInfo oldInfo = players.remove(index);
		notifyDataSetChanged();
		return oldInfo;
	}

	/**
	 * Remove the given player.
	 *
	 * @param playerInfo
	 */
	public void removePlayer(PlayerInfo playerInfo) {
		// Removes only the first equal entry; if none matches, the list is unchanged but pages
		// still refresh.
		players.remove(playerInfo);
		notifyDataSetChanged();
	}

	@Override
	public long getItemId(int position) {
		return players.get(position).getId();
	}

	/**
	 * Returns the index of the fragment's player, or POSITION_NONE if the object is no
	 * player fragment or its player is no longer in the list.
	 */
	@Override
	public int getItemPosition(Object object) {

		int position = POSITION_NONE;
		if (object instanceof PlayerFragment) {
			PlayerFragment playerFragment = (PlayerFragment) object;
			PlayerInfo playerInfo = playerFragment.getPlayerInfo();
			if (playerInfo == null) {
				Debug.verbose("No playerinfo");
			}
			// A null player yields -1 here unless the list itself holds a null entry.
			int index = players.indexOf(playerInfo);
			if (index < 0) {
				position = POSITION_NONE;
			} else {
				position = index;
			}
		}
		return position;
	}


	public int getViewsPerPage() {
		return viewsPerPage;
	}


	public void setViewsPerPage(int viewsPerPage) {
		boolean refresh = this.viewsPerPage != viewsPerPage;
		if (refresh) {
			this.viewsPerPage = viewsPerPage;
			notifyDataSetChanged();
		}
	}


	@Override
	public float getPageWidth(int position) {
		if (this.getCount() == 0) {
			return 1f;
		} else if (this.getCount() < viewsPerPage) {
			// With 2 players and viewsPerPage 3, each page takes half the width; with 5 players,
			// each takes a third.
			return 1.0f / this.getCount();
		} else {
			return 1.0f / viewsPerPage;
		}
	}


	@Override
	public CharSequence getPageTitle(int position) {
		return players == null || position >= players.size() || position < 0 ? null : players.get(position).getName();
	}


	@Override
	public PlayerFragment getItem(int position) {

		PlayerFragment fragment = new PlayerFragment();
		fragment.setArguments(players.get(position), false);
		fragment.setOnPlayerChangedListener(onPlayerChangedListener);

		return fragment;
	}

	public PlayerFragment getPlayerFragment(int position) {
		// Returns null when the base class holds no fragment list or the position is past its end.
		return mFragments == null || position >= mFragments.size() ? null : (PlayerFragment) mFragments.get(position);
	}


	@Override
	public int getCount() {
		return players != null ? players.size() : 0;
	}

	public OnPlayerChangedListener getOnPlayerChangedListener() {
		return onPlayerChangedListener;
	}

	public void setOnPlayerChangedListener(OnPlayerChangedListener onPlayerChangedListener) {
		this.onPlayerChangedListener = onPlayerChangedListener;
	}
}
