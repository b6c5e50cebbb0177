/*
 * Holds one player's game state: name, an id, race and class lists whose capacity follows the
 * half-blood and super munchkin flags, level and gear with running gain and loss totals, bonus
 * counters and an optional profile bitmap. Level and gear changes go through their setters, which
 * add each difference to the gain or loss totals. The bitmap is mirrored to a JPEG in the app
 * cache directory, keyed by the sanitized name: setting the bitmap writes or deletes the file, and
 * setting a name loads it. State moves through a Parcel in a fixed field order or through json-io.
 */
package com.syravio.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.cedarsoftware.util.io.JsonReader;
import com.cedarsoftware.util.io.JsonWriter;
import com.rallerio.guilib.util.Debug;
import com.syravio.SyraVioApplication;
import com.syravio.util.LimitedList;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

public class PlayerInfo implements Parcelable {
	private static final long serialVersionUID = 4064204154523482136L;

	/**
	 * Orders players by descending level, then descending gear, with level weighted by 1000. E.g.
	 * A at level 5 with gear 3 and B at level 4 with gear 10 give (4-5)*1000 + (10-3) = -993, so A
	 * sorts first.
	 */
	public static Comparator<PlayerInfo> LEVEL_COMPARATOR = new Comparator<PlayerInfo>(){
		@Override
		public int compare(PlayerInfo o1, PlayerInfo o2) {
			return (o2.getLevel()-o1.getLevel())*1000 + (o2.getGear()-o1.getGear());
		}
	};

	private long         	   id;
	private String       	   name;
	/**
	 * Both lists start with capacity 1; setHalfblood and setSuperMunchkin raise their capacity to
	 * 2.
	 */
	private LimitedList<String> races    = new LimitedList<String>(1);
	private LimitedList<String> classes  = new LimitedList<String>(1);
	private boolean        	   superMunchkin = false;
	private boolean        	   halfblood     = false;
	private boolean        	   monster       = false;
	private boolean        	   male          = true;
	private int            	   level         = 1;
	private int            	   gear          = 0;
	private int            	   levelGain     = 0;
	private int            	   levelLoss     = 0;
	private int            	   gearGain      = 0;
	private int            	   gearLoss      = 0;
	private int            	   bonusGain     = 0;
	private int            	   bonusLoss     = 0;

	/**
	 * Marked transient; GameInfo.toJson also clears it while writing JSON.
	 */
	private transient Bitmap profile;
	
	/**
	 * Prefix of the preference keys GameInfo uses for player names, followed by the player index.
	 */
	public static final String NAME = "name";

	/**
	 * Reads fields in exactly the order writeToParcel writes them; the flag setters run before the
	 * lists are read, so the capacities are set first.
	 */
	private PlayerInfo(Parcel in) {
		id = in.readLong();
		name = in.readString();
		setSuperMunchkin(in.readByte() != 0);
		setHalfblood(in.readByte() != 0);
		male = in.readByte() != 0;
		level = in.readInt();
		gear = in.readInt();
		levelGain = in.readInt();
		levelLoss = in.readInt();
		gearGain = in.readInt();
		gearLoss = in.readInt();
		bonusGain = in.readInt();
		bonusLoss = in.readInt();
		in.readStringList(races);
		in.readStringList(classes);
		profile = in.readParcelable(Bitmap.class.getClassLoader());
		monster = in.readByte() != 0;
	}
	
	public PlayerInfo() {
		this("Munchkin");
	}

	public PlayerInfo(String name) {
		super();
		races.add(MunchkinConfiguration.getNoRace());
		classes.add(MunchkinConfiguration.getNoClass());
		// nanoTime gives an id that, together with the name, decides equals and hashCode.
		this.id = System.nanoTime();
		setName(name);
	}

	public String getNameSafe() {
		// Keeps only ASCII letters, digits and hyphens, e.g. "Player 2!" becomes "Player2"; the
		// result names the profile file.
		return name.replaceAll("[^a-zA-Z0-9-]", "");
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
		// The profile file is looked up only when the name is non-empty and no bitmap is held yet;
		// if no file exists, the bitmap stays null.
		if( !TextUtils.isEmpty(name) && profile == null ){
			loadProfileFile(SyraVioApplication.getInstance());
		}
	}

	public boolean isMale() {
		return male;
	}

	public void setMale(boolean male) {
		this.male = male;
	}

	public int getLevel() {
		return level;
	}
	
	public int getTotal(){
		return getLevel()+getGear();
	}

	public void addLevel(int level) {
		setLevel(getLevel()+level);
	}	
	
	public void setLevel(int level) {
		// Each change is counted as a gain or a loss, e.g. going from level 3 to 1 adds 2 to
		// levelLoss; an unchanged value adds 0 to levelGain.
		if (this.level > level) {
			levelLoss += this.level - level;
		} else {
			levelGain += level - this.level;
		}
		this.level = level;
	}

	public int getGear() {
		return gear;
	}

	public void setGear(int gear) {
		if (this.gear > gear) {
			gearLoss += this.gear - gear;
		} else {
			gearGain += gear - this.gear;
		}

		this.gear = gear;
	}

	public List<String> getRace() {
		// The race list is kept non-empty by adding the none entry back here and in removeRace.
		if( races.isEmpty() )
			races.add(MunchkinConfiguration.getNoRace());
		
		return races;
	}

	public void addRace(String race) {
		if( !races.contains(race) )
			races.add(race);
	}

	public void addRace(Collection<String> races) {
		for(String race : races ){
			addRace(race);
		}
	}
	
	public void removeRace(String race){
		races.remove(race);
		if( races.isEmpty() )
			races.add(MunchkinConfiguration.getNoRace());
	}

	public List<String> getClazz() {
		if( classes.isEmpty() )
			classes.add(MunchkinConfiguration.getNoClass());		
		
		return classes;
	}

	public boolean hasClazz(int resourceId) {
		return hasClazz(SyraVioApplication.getInstance().getResources().getString(resourceId));
	}

	public boolean hasClazz(String clazz) {
		return classes.contains(clazz);
	}

	public void addClazz(String clazz) {
		if( !classes.contains(clazz) )
			classes.add(clazz);
	}

	public void removeClazz(String clazz) {
		classes.remove(clazz);
		
		if( classes.isEmpty() )
			classes.add( MunchkinConfiguration.getNoClass() );
	}	

	public void addClazz(Collection<String> clazzes) {
		for(String clazz : clazzes ){
			addClazz(clazz);
		}
	}

	public boolean isSuperMunchkin() {
		return superMunchkin;
	}

	public void setSuperMunchkin(boolean superMunchkin) {
		this.superMunchkin = superMunchkin;
		// Also called with the current value by restoreLimits and the Parcel constructor to
		// rebuild the list capacity.
		if (superMunchkin) {
			classes.setCapacity(2);
		} else {
			classes.setCapacity(1);
		}
	}

	public boolean isHalfblood() {
		return halfblood;
	}

	public void setHalfblood(boolean halfblood) {
		this.halfblood = halfblood;
		if (halfblood) {
			races.setCapacity(2);
		} else {
			races.setCapacity(1);
		}
	}

	public int getLevelGain() {
		return levelGain;
	}

	public int getLevelLoss() {
		return levelLoss;
	}

	public int getGearGain() {
		return gearGain;
	}

	public int getGearLoss() {
		return gearLoss;
	}

	public int getBonusGain() {
		return bonusGain;
	}

	public void setBonusGain(int bonusGain) {
		this.bonusGain = bonusGain;
	}

	public void addBonusGain(int bonusGain) {
		this.bonusGain+= bonusGain;
	}
	
	public int getBonusLoss() {
		return bonusLoss;
	}

	public void setBonusLoss(int bonusLoss) {
		this.bonusLoss = bonusLoss;
	}

	public void addBonusLoss(int bonusLoss) {
		this.bonusLoss += bonusLoss;
	}
	
	public boolean isMonster() {
		return monster;
	}

	public void setMonster(boolean monster) {
		this.monster = monster;
	}
	
	public void reset(){
		// Goes through the setters, so the drop counts as a loss, e.g. a player at level 7 gets 6
		// more levelLoss.
		setLevel(1);
		setGear(0);
	}

	public Bitmap getProfile() {
		return this.profile;
	}

	public void setProfile(Bitmap profile) {
		this.profile = profile;
		// Keeps the cache file in step with the field: null deletes the file, and a bitmap writes
		// it under the current sanitized name.
		if( profile == null ){
			deleteProfileFile(SyraVioApplication.getInstance());
		} else {
			storeProfileFile(SyraVioApplication.getInstance());
		}			
	}
	
	@Override
	public boolean equals(Object o) {
		boolean result = false;

		if (this == o) {
			result = true;
		} else {
			if (o != null && getClass() == o.getClass()) {
				PlayerInfo that = (PlayerInfo) o;
				// Both id and name must match, so renaming a player changes equality and the hash,
				// which affects lookups such as GameInfo.indexOf.
				if (id == that.id) {
					result = name.equals(that.name);
				}
			}
		}

		return result;
	}

	@Override
	public int hashCode() {
		int result = name.hashCode();
		result = 31 * result + (int) (id ^ (id >>> 32));
		return result;
	}

	@Override
	public String toString() {
		// Produces name#male#level#gear, e.g. "Player 1#true#3#5".
		StringBuilder builder = new StringBuilder();
		builder.append(getName());
		builder.append("#");
		builder.append(isMale());
		builder.append("#");
		builder.append(getLevel());
		builder.append("#");
		builder.append(getGear());
		return builder.toString();
	}

	public static PlayerInfo fromJson(String json) {
		PlayerInfo info = (PlayerInfo) JsonReader.jsonToJava(json);
		info.restoreLimits();
		return info;
	}

	/**
	 * json-io writes the race and class lists without their limits, so a player read from JSON
	 * gets them again from its half-blood and super munchkin flags.
	 */
	void restoreLimits() {
		setHalfblood(halfblood);
		setSuperMunchkin(superMunchkin);
	}

	public String toJson() {
		return JsonWriter.objectToJson(this);
	}
	
	public void loadProfileFile(Context context) {
		File file = new File(context.getCacheDir(), "profile_" + getNameSafe() + ".jpg");
		if (file.exists()) {
			Debug.verbose("restoring picture for player " + getNameSafe());
			profile = BitmapFactory.decodeFile(file.getAbsolutePath());
		}
	}
	
	protected void deleteProfileFile(Context context) {				
		File profileFile = new File(context.getCacheDir(), "profile_" + getNameSafe() + ".jpg");
		if (profileFile.exists()) {
			profileFile.delete();
		}
	}	
	
	/**
	 * Writes JPEG at quality 70, overwriting any file for the same sanitized name; open failures
	 * are logged, and the stream is closed in finally.
	 */
	protected void storeProfileFile(Context context) {
		Bitmap profileBitmap = getProfile();
		if (profileBitmap != null) {
			FileOutputStream fos = null;
			try {
				File file = new File(context.getCacheDir(), "profile_" + getNameSafe() + ".jpg");
				fos = new FileOutputStream(file);
				profileBitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
			} catch (FileNotFoundException ex) {
				Debug.error(ex);
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						Debug.error(e);
					}
				}
			}
		}
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order must match the Parcel constructor; monster comes last in both.
		dest.writeLong(id);
		dest.writeString(name);
		dest.writeByte(superMunchkin ? (byte) 1 : (byte) 0);
		dest.writeByte(halfblood ? (byte) 1 : (byte) 0);
		dest.writeByte(male ? (byte) 1 : (byte) 0);
		dest.writeInt(level);
		dest.writeInt(gear);
		dest.writeInt(levelGain);
		dest.writeInt(levelLoss);
		dest.writeInt(gearGain);
		dest.writeInt(gearLoss);
		dest.writeInt(bonusGain);
		dest.writeInt(bonusLoss);
		dest.writeStringList(races);
		dest.writeStringList(classes);
		// The bitmap itself goes into the Parcel, not the cache file path.
		dest.writeParcelable(profile, 0);
		dest.writeByte(monster ? (byte) 1 : (byte) 0);
	}

	public static final Parcelable.Creator<PlayerInfo> CREATOR = new Parcelable.Creator<PlayerInfo>() {
		@Override
		public PlayerInfo createFromParcel(Parcel source) {
			return new PlayerInfo(source);
		}

		@Override
		public PlayerInfo[] newArray(int size) {
			return new PlayerInfo[size];
		}
	};
}
