/*
 * Maps game editions to the class and race names they add, and keeps the combined class and race
 * lists for the editions currently selected. The constructor loads each edition's string arrays
 * from resources once. reload reads the chosen editions from preferences, and every
 * setSelectedEditions overload ends in the list version, which rebuilds both combined lists.
 * getClasses and getRaces return the same list objects that the next selection rewrites.
 */
package com.syravio.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.rallerio.guilib.util.Debug;
import com.syravio.SyraVioApplication;
import com.syravio.R;
import com.syravio.preference.ListPreferenceMultiSelect;
import com.syravio.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MunchkinConfiguration
{

	public enum Edition {

		Munchkin("Munchkin"), Munchkin2("Munchkin 2"), Munchkin3("Munchkin 3"), Munchkin5("Munchkin 5"), Munchkin8("Munchkin 8"), StarMunchkin(
				"Star Munchkin"), MunchkinFu("Munchkin Fu"), SuperMunchkin("Super Munchkin"), MunchkinBites("Munchkin Bites!"), MunchkinImpossible(
				"Munchkin Impossible"), GoodBadMunchkin("The Good, The Bad, and the Munchkin"), MunchkinCthuluh("Munchkin Cthulhu"), MunchkinBooty(
				"Munchkin Booty"), MunchkinZombies("Munchkin Zombies"), MunchkinZombies2("Munchkin Zombies 2"), MunchkinAxeCop("Munchkin Axe Cop");

		private String	title;

		private Edition(String t) {
			this.title = t;
		}

		public String getTitle() {
			return title;
		}
	}
	
	private Context								context;
	private List<Edition>						selectedEditions;
	private Map<Edition, List<String>>			classesMap;
	private Map<Edition, List<String>>			racesMap;
	private List<String>						classes;
	private List<String>						races;
	
	public MunchkinConfiguration(Context context) {
		super();
		
		this.context = context;
		selectedEditions = new LinkedList<Edition>();
		classesMap = new HashMap<Edition, List<String>>();
		racesMap = new HashMap<Edition, List<String>>();
		classes = new LinkedList<String>();
		races = new LinkedList<String>();		
		
		String[] cl;
		Integer arrayId;
		Resources res = context.getResources();
				
		for (Edition e : Edition.values()) {
			
			// Resource names are built from the enum constant name, e.g. Munchkin2 looks up
			// clazz_Munchkin2; a null or negative id means there is no such array, and the edition
			// gets no map entry.
			arrayId = Util.getArrayId("clazz_" + e.name());
			
			if (arrayId != null && arrayId >= 0) {
				cl = res.getStringArray(arrayId);
				classesMap.put(e, Arrays.asList(cl));
			}
			
			arrayId = Util.getArrayId("race_" + e.name());
			if (arrayId != null && arrayId >= 0) {
				cl = res.getStringArray(arrayId);
				racesMap.put(e, Arrays.asList(cl));
			}			
			
		}		
	}

	public List<Edition> getSelectedEditions() {
		return selectedEditions;
	}

	public void setSelectedEditions(Edition... editions) {
		setSelectedEditions(Arrays.asList(editions));
	}

	public void setSelectedEditions(String... editions) {
		List<Edition> ed = new ArrayList<Edition>(editions.length);
		for (int i = 0; i < editions.length; i++) {
			try {
				// valueOf matches constant names, not titles, and is case-sensitive; any other
				// string is logged and skipped.
				ed.add(Edition.valueOf(editions[i]));
			} catch (Exception e) {
				Debug.warning("Illegal enumeration value for editions skipping it:" + editions[i]);
			}
		}

		// If nothing valid remains, the first edition is used, so the lists are never built from
		// an empty selection.
		if (ed.isEmpty()) {
			ed.add(Edition.Munchkin);
		}

		setSelectedEditions(ed);
	}

	public static String getNoClass() {
		return SyraVioApplication.getInstance().getResources().getString(R.string.clazz_none);
	}

	public static String getNoRace() {
		return SyraVioApplication.getInstance().getResources().getString(R.string.race_none);
	}

	public void reload(SharedPreferences preferences) {
		
		String editionRow = preferences.getString("editions", null);
		String[] editions = ListPreferenceMultiSelect.parseStoredValue(editionRow);
		// A null parse result falls back to the first edition.
		if (editions != null) {
			this.setSelectedEditions(editions);
		} else {
			this.setSelectedEditions(Edition.Munchkin);
		}
	}

	public void setSelectedEditions(List<Edition> editions) {
		
		classes.clear();
		races.clear();
		
		// The none entries always head the lists, followed by each selected edition's names in
		// selection order; a name shared by two editions appears twice.
		classes.add(getNoClass());
		races.add(getNoRace());
		
		// The list is kept as passed, not copied.
		this.selectedEditions = editions;
		for (Edition e : editions) {
			if( classesMap.containsKey(e) )
				classes.addAll( classesMap.get(e) );
			
			if( racesMap.containsKey(e) )
				races.addAll( racesMap.get(e) );
		}

	}
	
	public List<String> getClasses(){
		return classes;
	}
	
	public List<String> getRaces(){
		return races;
	}

}
