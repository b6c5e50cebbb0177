/*
 * Callbacks for player edits; gender and name pass the PlayerInfo, gear and level pass the
 * PlayerFragment, each with old and new value.
 */
package com.syravio.view.listener;

import com.syravio.data.PlayerInfo;
import com.syravio.fragment.PlayerFragment;

public interface OnPlayerChangedListener {

	void onGenderChanged(PlayerInfo player, boolean oldValue, boolean newValue);

	void onNameChanged(PlayerInfo player, String oldValue, String newValue);

	void onGearChanged(PlayerFragment player, int oldValue, int newValue);

	void onLevelChanged(PlayerFragment player, int oldValue, int newValue);
}
