/*
 * Runs one fight screen: the selected player, with an optional helper, against a monster, each
 * shown in a PlayerFragment, with combined totals, a win or lose banner and a dice roll. Gear and
 * level edits in the fragments come back through the OnPlayerChangedListener callbacks, which
 * record bonus gain or loss on the PlayerInfo objects and refresh the totals. The help dialog
 * lists other local players plus players fetched over Bluetooth by DeviceChecker. DeviceChecker
 * connects to each known device in turn and sleeps on its own monitor until onConnected,
 * onConnectFailed or onCommandReceived wakes it. Back returns RESULT_CANCELED, while the banner
 * and level buttons return RESULT_OK.
 */
package com.syravio;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rallerio.guilib.util.Debug;
import com.syravio.data.PlayerInfo;
import com.syravio.fragment.PlayerFragment;
import com.syravio.util.BluetoothService;
import com.syravio.util.SoundManager;
import com.syravio.view.DiceView;
import com.syravio.view.adapter.PlayerAdapter;
import com.syravio.view.listener.OnPlayerChangedListener;
import com.syravio.view.listener.ShakeListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import net.steamcrafted.materialiconlib.MaterialDrawableBuilder;
import net.steamcrafted.materialiconlib.MaterialIconView;

public class FightActivity extends BaseGameActivity implements View.OnClickListener, View.OnLongClickListener, OnPlayerChangedListener,
    BluetoothService.BluetoothServiceListener
{
  /**
   * Hidden until a helper is chosen; a null PlayerInfo in this fragment means there is no helper,
   * and several checks below rely on that.
   */
  private PlayerFragment helperLayout;
  private PlayerFragment monsterLayout;
  private PlayerFragment playerLayout;
  private ViewGroup playerVsLayout;
  /**
   * The game's selected player; the level buttons shown after a win change it directly before
   * finishing.
   */
  private PlayerInfo playerInfo;
  private TextView playerTotal;
  private TextView monsterTotal;
  private LinearLayout rootLayout;
  private MaterialIconView ivHelp;
  private ShakeListener mShaker;

  private DiceView ibDice6;

  /**
   * Filled by add_info replies while a device check runs, cleared when a new check starts, and
   * appended to the help dialog's list.
   */
  private List<PlayerInfo> remotePlayerInfos = new LinkedList<PlayerInfo>();

  private DeviceChecker mDeviceChecker;

  /**
   * Every method that touches the sets is synchronized on the task. doInBackground holds the
   * monitor except inside wait(), so the Bluetooth callbacks can only record results while the
   * worker is waiting.
   */
  class DeviceChecker extends AsyncTask<String, String, Set<String>> {
    
    /**
     * Both timeouts are in milliseconds, so each device can take up to 10 s to connect and another
     * 10 s to answer.
     */
    private static final int CONNECT_DELAY = 10000;
    private static final int RESPONSE_DELAY = 10000;

    /**
     * Addresses still to be checked; each is removed after one attempt, whatever the outcome.
     */
    protected Set<String> mCheckDevices = new HashSet<>();
    /**
     * Devices that answered with add_info or connect_info; this set is the task's result.
     */
    private Set<String> mConfirmedDevices = new HashSet<>();
    private Set<String> mFailedDevices = new HashSet<>();
    private Set<String> mConnectedDevices = new HashSet<>();
    
    public DeviceChecker()
    {
    }
    
    /**
     * notify() wakes the waiting worker early, so it need not sit out the full delay once the
     * outcome is known.
     */
    public synchronized void addConnectedDevice(String pAddress){
      mConnectedDevices.add(pAddress);
      notify();
    }
    
    public synchronized void addConfirmedDevice(String pAddress){
      mConfirmedDevices.add(pAddress);
      notify();
    }
    
    public synchronized void addFailedDevice(String pAddress){
      mFailedDevices.add(pAddress);
      notify();
    }
    
    @Override
    protected synchronized  Set<String> doInBackground(String... pParams)
    {
      // The arguments come from the application's confirmedDevices; duplicates collapse into one
      // entry in the set.
      mCheckDevices.addAll(Arrays.asList(pParams));
      
      while(!mCheckDevices.isEmpty()){
        // Takes an arbitrary element, so the devices are not checked in the order they were
        // passed.
        String address = mCheckDevices.iterator().next();
        
        Debug.verbose("Checking "+address);
        getBluetoothService().connect(address);
        
        try
        {
          // Releases the monitor until a callback calls notify() or the delay runs out. A failure
          // notify also ends the wait early, and the contains check below then sends the address
          // down the failed branch.
          wait(CONNECT_DELAY);
        } catch (InterruptedException e)
        {
          Debug.verbose("Wakeup call connect");
        }
        
        // A peer that treats send_add_info as onCommandReceived does here answers with add_info,
        // and that reply marks this address confirmed.
        if(mConnectedDevices.contains(address)){
          getBluetoothService().sendCommand("send_add_info");
          
          try
          {
            wait(RESPONSE_DELAY);
          } catch (InterruptedException e)
          {
            Debug.verbose("Wakeup call message");
          }
          
          if(mConfirmedDevices.contains(address)){
            Debug.verbose("Success adding device "+address+" checking next");
            publishProgress("Added player from "+address);
          }
          else{
            Debug.verbose("No response received from "+address);
            mFailedDevices.add(address);
            publishProgress("Could not connect with "+address);
          }
        }
        else{
          Debug.verbose("Couldn't connect with "+address);
          mFailedDevices.add(address);
          publishProgress("Could not connect with "+address);
        }
        
        // Removing the address after every attempt lets the loop end after exactly one try per
        // device.
        mCheckDevices.remove(address);
      }
      
      return mConfirmedDevices;
    }

    @Override
    protected void onProgressUpdate(String... values)
    {
      // Runs on the UI thread, one toast per device checked.
      Toast.makeText(FightActivity.this, values[0], Toast.LENGTH_SHORT).show();
      
      super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(Set<String> result)
    {
      super.onPostExecute(result);
    }
    
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.fight);

    // Makes the volume keys control the music stream that SoundManager plays through in lose().
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
    playerInfo = getGameInfo().getSelectedPlayerInfo();

    rootLayout = (LinearLayout) findViewById(R.id.root);

    playerVsLayout = (ViewGroup) findViewById(R.id.fight_vs);
    playerVsLayout.setOnLongClickListener(this);

    findViewById(R.id.iv_fight).setOnClickListener(this);

    playerTotal = (TextView) playerVsLayout.findViewById(R.id.tv_fight_players);
    monsterTotal = (TextView) playerVsLayout.findViewById(R.id.tv_fight_monsters);
    SyraVioApplication.applyFont(playerTotal, monsterTotal, playerVsLayout.findViewById(R.id.tv_fight_vs));

    playerLayout = (PlayerFragment) getFragmentManager().findFragmentById(R.id.player_fragment);
    playerLayout.setOnPlayerChangedListener(this);
    playerLayout.setFight(true);
    playerLayout.setPlayerInfo(playerInfo);

    helperLayout = (PlayerFragment) getFragmentManager().findFragmentById(R.id.helper_fragment);
    helperLayout.setOnPlayerChangedListener(this);
    helperLayout.setFight(true);

    monsterLayout = (PlayerFragment) getFragmentManager().findFragmentById(R.id.monster_fragment);
    monsterLayout.setOnPlayerChangedListener(this);
    monsterLayout.setFight(true);

    // The monster starts at level 1 with no gear and may be raised up to level 99.
    PlayerInfo monsterInfo = new PlayerInfo();
    monsterInfo.setName("Monster");
    monsterInfo.setLevel(1);
    monsterInfo.setGear(0);
    monsterInfo.setMonster(true);

    monsterLayout.setPlayerInfo(monsterInfo);
    monsterLayout.setOnPlayerChangedListener(this);
    monsterLayout.setMaximumLevel(99);

    // The helper slot starts hidden; setHelperLayout shows it once a player is picked.
    getFragmentManager().beginTransaction().hide(helperLayout).commit();

    ibDice6 = (DiceView) findViewById(R.id.iv_dice);
    ibDice6.setOnClickListener(this);

    ivHelp = (MaterialIconView) findViewById(R.id.ib_help);
    ivHelp.setOnClickListener(this);
    
    // The help icon is visible only when another local player or a confirmed Bluetooth device
    // exists and no helper is set yet.
    if (isHelpAvailable())
    {
      ivHelp.setVisibility(View.VISIBLE);
    }
    else
    {
      ivHelp.setVisibility(View.GONE);
    }

    // Shows the starting totals; later changes go through updateTotal and updateTotals.
    monsterTotal.setText(Integer.toString(monsterInfo.getTotal()));
    playerTotal.setText(Integer.toString(playerInfo.getTotal()));
  }
  
  /**
   * Returns false for unknown commands so the caller can handle them. send_connect_info and
   * send_add_info answer with this player's JSON. add_info stores the sender's player for the
   * dialog, and connect_info makes it the helper at once. Both replies confirm the current remote
   * address to a running checker.
   */
  @Override
  public boolean onCommandReceived(String cmd, String params)
  {
    boolean handled = true;
    
    if (cmd.equals("send_connect_info"))
    {
      getBluetoothService().sendCommand("connect_info", playerLayout.getPlayerInfo().toJson());
    }
    else if (cmd.equals("send_add_info"))
    {
      getBluetoothService().sendCommand("add_info", playerLayout.getPlayerInfo().toJson());
    }
    else if (cmd.equals("add_info"))
    {
      if(mDeviceChecker!=null)
      {
        mDeviceChecker.addConfirmedDevice(getBluetoothService().getRemoteAddress());
      }
      
      PlayerInfo playerinfo = PlayerInfo.fromJson(params);
      remotePlayerInfos.add(playerinfo);
    }
    else if (cmd.equals("connect_info"))
    {
      if(mDeviceChecker!=null)
      {
        mDeviceChecker.addConfirmedDevice(getBluetoothService().getRemoteAddress());
      }
      
      PlayerInfo playerinfo = PlayerInfo.fromJson(params);
      setHelperLayout(playerinfo);
    }
    else
    {
      handled = false;
    }
    
    return handled;
  }
  
  @Override
  public void onConnected(String deviceName, String address)
  {
    // Forwards the connection to the checker so its connect wait ends early.
    if(mDeviceChecker!=null)
    {
      mDeviceChecker.addConnectedDevice(address);
    }
  }

  @Override
  public void onConnectFailed(String name, String address)
  {
    if(mDeviceChecker!=null)
    {
      mDeviceChecker.addFailedDevice(address);
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // Only the first press counts, so auto-repeats from a held key are left to super.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
    {
      setResult(RESULT_CANCELED);
      finish();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.fight_menu, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem menuItemHelp = menu.findItem(R.id.fight_help);
    MenuItem menuItemNot = menu.findItem(R.id.fight_help_not);
    
    // With more than one player, exactly one of the two items shows. With a single player and no
    // helper, neither shows.
    menuItemHelp.setVisible(getGameInfo().getPlayerCount() > 1 && !helperLayout.isVisible());
    menuItemNot.setVisible(helperLayout.isVisible());

    return super.onPrepareOptionsMenu(menu);
  }
  
  private void checkBluetoothDevices()
  {
    // Starts a check only when none exists or the last one has finished; a running check is never
    // restarted. A fresh task is created because an AsyncTask can run only once.
    if(mDeviceChecker==null || mDeviceChecker.getStatus()==AsyncTask.Status.FINISHED)
    {
      mDeviceChecker = new DeviceChecker();
      remotePlayerInfos.clear();
      mDeviceChecker.execute(SyraVioApplication.getInstance().confirmedDevices.toArray(new String[0]));
    }
  }

  private void callForHelp()
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.choose_player);

    // Excludes the current player by reference, not by equality; the capacity is the player count
    // minus that one.
    List<PlayerInfo> infos = new ArrayList<PlayerInfo>(getGameInfo().getPlayerCount() - 1);
    for (PlayerInfo info : getGameInfo().getPlayers())
    {
      if (info != playerInfo)
      {
        infos.add(info);
      }
    }

    if (remotePlayerInfos != null)
    {
      infos.addAll(remotePlayerInfos);
    }

    final PlayerAdapter adapter = new PlayerAdapter(this, infos);
    builder.setAdapter(adapter, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        PlayerInfo info = adapter.getItem(which);
        setHelperLayout(info);
      }
    });
    
    // The check button closes the dialog, and the results arrive later as toasts. Players it adds
    // appear the next time the dialog opens.
    if (isBluetoothAvailable())
    {
      builder.setNeutralButton(R.string.check_paired_device, new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int which)
        {
          checkBluetoothDevices();
        }
      });
    }

    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int whichButton)
      {
        dialog.cancel();
      }
    });

    AlertDialog dialog = builder.create();
    dialog.show();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = true;

    switch (item.getItemId())
    {
      case R.id.fight_help:
        callForHelp();
        break;
      case R.id.fight_help_not:
        setHelperLayout(null);
        break;
      default:
        handled = super.onOptionsItemSelected(item);
        break;
    }

    return handled;
  }

  private boolean isHelpAvailable()
  {
    // Evaluated only in onCreate, before any helper has been set.
    return (getGameInfo().getPlayerCount() > 1 || !SyraVioApplication.getInstance().confirmedDevices.isEmpty()) && helperLayout.getPlayerInfo() == null;
  }

  /**
   * A non-null info shows the helper slot and switches the help icon to remove mode. Null hides
   * the slot and switches the icon back to add mode. The totals are recomputed either way, since
   * the helper counts toward the player side.
   */
  protected void setHelperLayout(PlayerInfo info)
  {
    // The Bluetooth service is restarted on every helper change, whenever Bluetooth is available.
    if(isBluetoothAvailable())
    {
      getBluetoothService().restart();
    }
    
    if (info != null)
    {
      getFragmentManager().beginTransaction().show(helperLayout).commit();

      helperLayout.setPlayerInfo(info);

      ivHelp.setIcon(MaterialDrawableBuilder.IconValue.ACCOUNT_MINUS);
    }
    else
    {
      getFragmentManager().beginTransaction().hide(helperLayout).commit();

      helperLayout.setPlayerInfo(null);

      ivHelp.setIcon(MaterialDrawableBuilder.IconValue.ACCOUNT_PLUS);
    }

    updateTotals();
  }

  public void onClick(View v)
  {
    switch (v.getId())
    {
      case R.id.ib_help:
        // The help icon toggles: it removes an existing helper, or opens the chooser when there is
        // none.
        if (helperLayout.getPlayerInfo() != null)
        {
          setHelperLayout(null);
        }
        else
        {
          callForHelp();
        }
        break;
      case R.id.iv_fight:
        finishFight();
        break;
      case R.id.iv_dice:
        ibDice6.rollDice6();
        break;
      // Tapping the banner background accepts the result; the level buttons first add one or two
      // levels to the player.
      case R.id.fight_banner_layout:
        setResult(RESULT_OK);
        finish();
        break;
      case R.id.fight_level1:
        playerInfo.addLevel(1);
        setResult(RESULT_OK);
        finish();
        break;
      case R.id.fight_level2:
        playerInfo.addLevel(2);
        setResult(RESULT_OK);
        finish();
        break;
    }
  }

  /**
   * A warrior on the player side wins ties, any other side loses them. For example, with monster
   * 10 against players 10, a warrior wins, and without one the >= test sends the fight to lose().
   */
  protected void finishFight()
  {
    if (playerLayout.getPlayerInfo().hasClazz(R.string.clazz_warrior) || (helperLayout.getPlayerInfo() != null && helperLayout.getPlayerInfo().hasClazz(R.string.clazz_warrior)))
    {
      if (monsterLayout.getTotal() > getPlayerTotal())
      {
        lose();
      }
      else
      {
        win();
      }
    }
    else if (monsterLayout.getTotal() >= getPlayerTotal())
    {
      lose();
    }
    else
    {
      win();
    }
  }

  @Override
  public boolean onLongClick(View v)
  {
    boolean handled;
    if (v == playerVsLayout)
    {
      finishFight();
      handled = true;
    }
    else
    {
      handled = false;
    }

    return handled;
  }

  private void win()
  {
    ((ImageView) findViewById(R.id.fight_banner)).setImageResource(R.drawable.win);

    // Level reward buttons are shown and made clickable only on a win; lose() hides them again.
    ImageButton level1 = (ImageButton) findViewById(R.id.fight_level1);
    level1.setVisibility(View.VISIBLE);
    level1.setOnClickListener(this);
    ImageButton level2 = (ImageButton) findViewById(R.id.fight_level2);
    level2.setVisibility(View.VISIBLE);
    level2.setOnClickListener(this);

    showBanner();
  }

  private void showBanner()
  {
    ImageView banner = (ImageView) findViewById(R.id.fight_banner);
    banner.setVisibility(View.VISIBLE);
    banner.startAnimation(AnimationUtils.loadAnimation(this, R.anim.bounce));

    LinearLayout bannerBg = (LinearLayout) findViewById(R.id.fight_banner_layout);
    bannerBg.setVisibility(View.VISIBLE);
    bannerBg.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
    // The whole banner area becomes the click target that finishes with RESULT_OK.
    bannerBg.setOnClickListener(this);
  }

  private void lose()
  {
    ((ImageView) findViewById(R.id.fight_banner)).setImageResource(R.drawable.lose);
    
    SoundManager soundManager = new SoundManager(this);
    soundManager.play(R.raw.lose);
    
    ImageButton level1 = (ImageButton) findViewById(R.id.fight_level1);
    level1.setVisibility(View.GONE);
    ImageButton level2 = (ImageButton) findViewById(R.id.fight_level2);
    level2.setVisibility(View.GONE);

    showBanner();
  }

  /**
   * The sum of the player and helper fragments; the hidden helper fragment is added too.
   */
  public int getPlayerTotal()
  {
    int total = playerLayout.getTotal();

    total += helperLayout.getTotal();

    return total;
  }

  private void updateTotals()
  {
    monsterTotal.setText(Integer.toString(monsterLayout.getTotal()));
    playerTotal.setText(Integer.toString(getPlayerTotal()));
  }

  /**
   * A monster change updates only the monster total; a change from any other fragment recomputes
   * the combined player total.
   */
  private void updateTotal(PlayerFragment layout)
  {
    if (layout == monsterLayout)
    {
      monsterTotal.setText(Integer.toString(layout.getTotal()));
    }
    else
    {
      playerTotal.setText(Integer.toString(getPlayerTotal()));
    }
  }

  @Override
  public void onGearChanged(PlayerFragment layout, int oldVal, int newVal)
  {
    updateBonusGainLoss(layout, oldVal, newVal);

    updateTotal(layout);
  }

  /**
   * Used for both gear and level changes. change is newVal minus oldVal. A monster lowered from 5
   * to 3 gives change -2, so the player and any helper each gain a bonus of 2. A monster raise, or
   * a change of 0, records a loss for them instead. A player's or helper's own drop is a loss, and
   * a rise is a gain.
   */
  private void updateBonusGainLoss(PlayerFragment layout, int oldVal, int newVal)
  {
    int change = newVal - oldVal;

    if (layout == monsterLayout)
    {
      // monster change so adjust player 1 and 2
      if (change < 0)
      {
        // gear gone -> player has gained
        playerInfo.addBonusGain(Math.abs(change));

        if (helperLayout.getPlayerInfo() != null)
        {
          helperLayout.getPlayerInfo().addBonusGain(Math.abs(change));
        }
      }
      else
      {
        // player has lost
        playerInfo.addBonusLoss(change);

        if (helperLayout.getPlayerInfo() != null)
        {
          helperLayout.getPlayerInfo().addBonusLoss(change);
        }
      }
    }
    else
    {
      // player has changed
      if (change < 0)
      {
        // gear gone -> player has lost
        layout.getPlayerInfo().addBonusLoss(Math.abs(change));
      }
      else
      {
        // gear gain -> player has gained
        layout.getPlayerInfo().addBonusGain(change);
      }
    }
  }

  @Override
  public void onLevelChanged(PlayerFragment layout, int oldVal, int newVal)
  {
    updateBonusGainLoss(layout, oldVal, newVal);
    updateTotal(layout);
  }

  @Override
  public void onNameChanged(PlayerInfo info, String oldVal, String newVal)
  {
    // nothing to do
  }

  @Override
  public void onGenderChanged(PlayerInfo info, boolean oldVal, boolean newVal)
  {
    // nothing to do
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
  {
    // A null key is treated as a request to refresh every setting this method handles; both
    // settings default to true.
    if (key == null || "rollDice".equals(key))
    {
      boolean rollDice6 = sharedPreferences.getBoolean("rollDice", true);

      if (rollDice6)
      {
        ibDice6.setVisibility(View.VISIBLE);
      }
      else
      {
        ibDice6.setVisibility(View.INVISIBLE);
      }
    }

    if (key == null || "shakeRollDice".equals(key))
    {
      boolean shakeToDice6 = sharedPreferences.getBoolean("shakeRollDice", true);

      if (shakeToDice6)
      {
        registerShakeDice();
      }
      else
      {
        unregisterShakeDice();
      }
    }

    super.onSharedPreferenceChanged(sharedPreferences, key);
  }

  private void unregisterShakeDice()
  {
    // Clearing the field lets a later registerShakeDice build a fresh listener.
    if (mShaker != null)
    {
      mShaker.setOnShakeListener(null);
      mShaker = null;
    }
  }

  private void registerShakeDice()
  {
    // At most one listener is kept; a shake vibrates for 100 ms and rolls the same die as a tap
    // does.
    if (mShaker == null)
    {
      final Vibrator vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

      mShaker = new ShakeListener(this); // init shake detection
      mShaker.setOnShakeListener(new ShakeListener.OnShakeListener()
      {

        public void onShake()
        {
          vibe.vibrate(100);
          ibDice6.rollDice6();
        }
      });
    }
  }

  @Override
  public boolean applyTheme()
  {
    return true;
  }

  @Override
  protected void initBluetoothService(BluetoothService service)
  {
    // Routes connection and command callbacks from the service to this activity.
    service.setBluetoothServiceListener(this);
  }

  @Override
  public synchronized void onResume()
  {
    super.onResume();
    
    // The shaker follows the activity lifecycle only while shake-to-roll is registered.
    if (mShaker != null)
    {
      mShaker.resume();
    }
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    
    if (mShaker != null)
    {
      mShaker.pause();
    }
  }
}
