/*
 * Drives Android's WifiManager through multi-step connect and disconnect flows, each tracked by an
 * integer `state` that tells the shared broadcast receivers which branch to run when a Wi-Fi or
 * connectivity broadcast arrives. A public call records the listener, requests a timeout through
 * the MessageHandler, starts a system action such as enabling Wi-Fi, enableNetwork or
 * disableNetwork, and stores the receiver it registers in `activeReceiver`. That receiver later
 * unregisters itself, cancels the timer and reports through notifyResult, which returns `state` to
 * -1. When Wi-Fi is off, the flow switches it on and re-enters the same public method once the
 * enabled broadcast arrives. Hidden-network connects also cycle Wi-Fi off and on and poll scan
 * results until the SSID is visible.
 */
package app.wifi.connect;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;

import java.lang.ref.WeakReference;
import java.util.List;

public class WifiConnector {

   private WifiManager wifiManager;
   private IntentFilter wifiStateFilter;
   private IntentFilter stateFilter;
   private Context context;
   /**
    * Id of the network the current flow is connecting to, as returned by addNetwork or found among
    * saved configurations; -1 means none is known yet.
    */
   private int networkId = -1;
   /**
    * Network that was active before a flow switched away, so restoreNetworks, reconnectToPrevious
    * and resumeConnection can go back to it; -1 means there is nothing to restore.
    */
   private int previousNetworkId = -1;
   /**
    * Set when a flow had to switch Wi-Fi on itself; the restore and disconnect paths turn Wi-Fi
    * back off while it is set.
    */
   private boolean wifiEnabledByUs = false;
   /**
    * Single slot for the receiver of the running flow; unregisterStateReceiver unregisters it and
    * clears the slot.
    */
   private BroadcastReceiver activeReceiver = null;
   private ResultListener listener = null;
   /**
    * Current flow code compared by the receivers and the timer: 1 to 3 are connects, 4, 6 and 8
    * are disconnects, 5 is disconnect listening, 7 is reconnecting to the previous network, 10 is
    * resuming; -1 means idle.
    */
   private int state = -1;
   /**
    * Becomes true once enableNetwork has been issued for the target; the state-3 CONNECTED branch
    * and cancelConnect only act while it is set.
    */
   private boolean networkEnabled = false;
   private ScanResultReceiver scanReceiver;
   private DisconnectListener disconnectListener = null;
   private BroadcastReceiver disconnectReceiver = null;
   /**
    * Network disabled by disconnectStored; once the disconnect broadcast arrives it is re-enabled
    * without connecting and reset to -1.
    */
   private int oldNetworkId = -1;
   private String ssid = "";
   private String password = "";
   private boolean hidden = false;
   /**
    * Position in the advanceSetup sequence: 0 switches Wi-Fi off, 1 switches it on, 2 adds the
    * configuration; -1 means no sequence is running.
    */
   private int step = -1;
   /**
    * Kept apart from activeReceiver so the Wi-Fi off/on sequence can wait for broadcasts while the
    * flow's own receiver stays registered.
    */
   private BroadcastReceiver wifiStateReceiver = null;
   private CountDownTimer timeoutTimer;
   /**
    * Countdown length in milliseconds; a negative value makes startTimeoutTimer skip the timer
    * entirely.
    */
   private int timeout;
   private MessageHandler handler;

   /**
    * Codes passed as the second argument of ResultListener.onResult.
    */
   private final static int OK = 1;
   private final static int ERROR = 2;
   private final static int WIFI_AIRPLANE = 5;
   private final static int WIFI_REMOVE = 6;

   /**
    * Named flow codes; the other flow values are written as literals where they are set and
    * compared.
    */
   private final static int STATE_CONNECT_CREDENTIAL = 1;
   private final static int STATE_CONNECT_SAVED = 2;
   private final static int STATE_CONNECT_CONFIG = 3;
   private final static int STATE_DISCONNECT_CURRENT = 8;

   /**
    * Delay in milliseconds before the next scanWifi call after scheduleRetry.
    */
   private final static int RETRY_DELAY_MS = 10;
   /**
    * Timeout used by both disconnect methods, 20 seconds.
    */
   private final static int DEFAULT_TIMEOUT = 20000;

   /**
    * The no-argument Handler constructor binds MessageHandler to the looper of the calling thread,
    * so the connector must be created on a thread that has a Looper, normally the main thread.
    */
   public  WifiConnector(Context context) {
      this.context = context;
      wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
      stateFilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
      wifiStateFilter = new IntentFilter (WifiManager.WIFI_STATE_CHANGED_ACTION);
      handler = new MessageHandler(this);
   }

   /**
    * Undoes a failed or cancelled connect and ends every path with notifyResult(false, ERROR).
    * When cancelConnect calls it, the listener has already been cleared, so no callback is
    * delivered.
    */
   private void restoreNetworks(){

      if(wifiEnabledByUs){
         // Wi-Fi is already off again, so there is nothing to re-enable; the flag is cleared and
         // the failure is reported.
         if(wifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED){
            wifiEnabledByUs = false;
            notifyResult(false, ERROR);
            return;
         }

         List<WifiConfiguration> cfgs = wifiManager.getConfiguredNetworks();
         if (cfgs != null) {
            WifiConfiguration cfg;
            for (int i = 0; i < cfgs.size(); i++) {
               cfg = (WifiConfiguration) cfgs.get(i);
               // enableNetwork with disableOthers false re-enables each saved network without
               // forcing a switch, undoing the exclusive enableNetwork(id, true) used by the
               // connect path.
               wifiManager.enableNetwork(cfg.networkId, false);
            }
         }
         wifiEnabledByUs = false;
         // Wi-Fi was off before the flow began, so it is switched back off after the networks are
         // re-enabled.
         wifiManager.setWifiEnabled(false);
         notifyResult(false, ERROR);

      } else {

         // The device is already on the previous network, so only the other networks are
         // re-enabled. If previousNetworkId is -1 and nothing is connected, the ids also match (-1
         // equals -1) and this branch is taken.
         if(previousNetworkId == wifiManager.getConnectionInfo().getNetworkId()){
            List<WifiConfiguration> cfgs = wifiManager.getConfiguredNetworks();
            if (cfgs != null) {
               WifiConfiguration cfg;
               for (int i = 0; i < cfgs.size(); i++) {
                  cfg = (WifiConfiguration) cfgs.get(i);
                  if(previousNetworkId != cfg.networkId ){
                     wifiManager.enableNetwork(cfg.networkId, false);
                  }
               }
            }
            notifyResult(false, ERROR);
            return;
         }

         // enableNetwork(id, true) disables every other network so the device rejoins the previous
         // one; the loop below then re-enables the others without disconnecting, keeping them
         // available for later auto-join.
         wifiManager.enableNetwork(previousNetworkId, true);

         List<WifiConfiguration> cfgs= wifiManager.getConfiguredNetworks();
         if (cfgs != null) {
            WifiConfiguration cfg;
            for (int i = 0; i < cfgs.size(); i++) {
               cfg = (WifiConfiguration) cfgs.get(i);
               if(previousNetworkId != cfg.networkId){
                  wifiManager.enableNetwork(cfg.networkId, false);
               }
            }
         }
         notifyResult(false, ERROR);
      }
   }

   /**
    * Returns true only when the setting reads exactly 1; any exception reading it is printed and
    * treated as airplane mode off, because airSetting stays 0.
    */
   public boolean isAirplaneModeOn() {
      ContentResolver cr = context.getContentResolver();
      int airSetting = 0;

      try {
         airSetting = Settings.System.getInt(cr, Settings.Global.AIRPLANE_MODE_ON);
      } catch (Exception e) {
         e.printStackTrace();
      }

      return airSetting == 1;
   }
   /**
    * Runs on the handler's thread when MSG_START_TIMEOUT_TIMER is handled. An existing timer is
    * left running, so a repeated request does not restart the countdown; cancelTimeout must clear
    * it first. With timeout 20000 the timer finishes 20 seconds after it starts, and onTick does
    * no work.
    */
   private void startTimeoutTimer() {
      if (this.timeout < 0) {
         return;
      }
      if (timeoutTimer != null)  {
         return;
      }
      timeoutTimer = new CountDownTimer(timeout, 1000) {
         /**
          * Callback fired on regular interval.
          *
          * @param millisUntilFinished The amount of time until finished.
          */
         @Override
         public void onTick(long millisUntilFinished) {

         }

         /**
          * Callback fired when the time is up.
          */
         @Override
         public void onFinish() {
            // Tears down the Wi-Fi toggle receiver, scanning and the flow receiver before
            // reporting, so no late broadcast can act on a flow that has already timed out.
            unregisterWifiStateReceiver();
            step = -1;
            resetScan();
            unregisterStateReceiver();
            // Clears timeoutTimer so the next requestTimeout can create a new timer.
            cancelTimeout();
            // States below 4, which are the three connect flows and idle -1, go through
            // restoreNetworks; the disconnect and reconnect states (4 to 10) only report the
            // failure.
            if(4 > state){
               restoreNetworks();
            } else {
               notifyResult(false, ERROR);
            }
            // Cleared after restoreNetworks has used it, so the next flow starts without a stale
            // network to return to.
            previousNetworkId = -1;
         }
      };
      timeoutTimer.start();
   }

   private void cancelTimeout(){
      // Removes a queued start request first so a timer cannot be created after the cancel.
      handler.removeMessages(MSG_START_TIMEOUT_TIMER);
      if(timeoutTimer != null){
         timeoutTimer.cancel();
         timeoutTimer = null;
      }
   }

   /**
    * Re-enables the previous network exclusively, or switches Wi-Fi off if no previous network is
    * known and the flow had turned Wi-Fi on. ConnectivityReceiver then reports success once a
    * connection is active.
    */
   private void resumeConnection(){
      state = 10;
      IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
      activeReceiver = new ConnectivityReceiver();
      context.registerReceiver(activeReceiver, intentFilter);
      if(-1 != previousNetworkId){
         wifiManager.enableNetwork(previousNetworkId, true);
      } else if(wifiEnabledByUs){
         wifiManager.setWifiEnabled(false);
      }
   }

   private void reconnectToPrevious(){
      // With no previous network there is nothing to rejoin, so success is reported at once.
      if(-1 == previousNetworkId) {
         notifyResult(true, OK);
         return;
      }
      // In state 7, NetworkStateReceiver's CONNECTED branch re-enables the other networks and
      // reports OK.
      state = 7;
      activeReceiver = new NetworkStateReceiver();
      context.registerReceiver(activeReceiver, stateFilter);
      wifiManager.enableNetwork(previousNetworkId, true);
   }

   /**
    * Called when a scan finds the target SSID, and again from the state-3 CONNECTED branch
    * whenever the device joined a different network. In that way it keeps retrying until the
    * target connects or the timer ends the flow. The current network is recorded as previous only
    * the first time, while previousNetworkId is still -1.
    */
   private void cycleTargetNetwork(){
      resetScan();
      state = STATE_CONNECT_CONFIG;
      activeReceiver = new NetworkStateReceiver();
      context.registerReceiver(activeReceiver, stateFilter);
      if(-1 == previousNetworkId){
         previousNetworkId = wifiManager.getConnectionInfo().getNetworkId();
      }
      // After one second, enabling without and then with disableOthers forces a fresh attempt at
      // the target. Setting networkEnabled arms the state-3 branch that checks which network
      // connected.
      new android.os.Handler().postDelayed(
            new Runnable() {
               public void run() {
                  wifiManager.enableNetwork(networkId, false);
                  wifiManager.enableNetwork(networkId, true);
                  networkEnabled = true;
               }
            },
            1000);
   }

   /**
    * Drops queued retry and rescan messages so scanWifi stops being called, and clears the stored
    * hidden-connect inputs. A later connectWithHidden call with a null SSID then fails with ERROR.
    */
   private void clearPendingState() {
      if (handler != null && handler.hasMessages(MSG_RETRY_LATER)) {
         handler.removeMessages(MSG_RETRY_LATER);
      }
      if (handler != null && handler.hasMessages(MSG_SCAN_AGAIN)) {
         handler.removeMessages(MSG_SCAN_AGAIN);
      }
      ssid = "";
      password = "";
      hidden = false;
   }

   private void unregisterStateReceiver(){
      // The null check and the reset make repeated calls harmless; unregistering a receiver that
      // is not registered throws IllegalArgumentException.
      if(activeReceiver != null){
         context.unregisterReceiver(activeReceiver);
         activeReceiver = null;
      }
   }

   private void unregisterWifiStateReceiver(){
      if(wifiStateReceiver != null){
         context.unregisterReceiver(wifiStateReceiver);
         wifiStateReceiver = null;
      }
   }

   /**
    * Besides stopping the scan polling, clears the ssid, password and hidden fields through
    * clearPendingState.
    */
   private void resetScan() {
      clearPendingState();
      if(scanReceiver != null){
         context.unregisterReceiver(scanReceiver);
         scanReceiver = null;
      }
   }
   /**
    * Runs the hidden-network setup one step per call, with WifiStateReceiver calling it again when
    * the matching broadcast arrives. Step 0 switches Wi-Fi off, step 1 switches it back on after
    * the disabled broadcast, and step 2 adds the configuration after the enabled broadcast. With
    * any other step, such as -1, no case matches and the call does nothing.
    */
   private void advanceSetup() {
      switch (step) {
         case 0:
            unregisterWifiStateReceiver();
            // The step is set before the receiver is registered and Wi-Fi is toggled, so even an
            // immediate broadcast finds the step it expects.
            step = 1;
            //Disable wifi and after receiving wifi disabled broadcast advance step so we know when to re-enable wifi
            wifiStateReceiver = new WifiStateReceiver();
            context.registerReceiver(wifiStateReceiver, wifiStateFilter);
            wifiManager.setWifiEnabled(false);
            break;

         case 1:
            unregisterWifiStateReceiver();
            step = 2;
            //Re-enable wifi and after receiving wifi enabled broadcast advance step so we know when to add config
            wifiStateReceiver = new WifiStateReceiver();
            context.registerReceiver(wifiStateReceiver, wifiStateFilter);
            wifiManager.setWifiEnabled(true);
            break;

         case 2:
            unregisterWifiStateReceiver();
            step = -1;

            // Builds the same WPA/WPA2 personal configuration that connectWithCredentials uses,
            // from the fields stored by connectWithHidden.
            WifiConfiguration wifiConf = new WifiConfiguration();

            // WifiConfiguration expects ASCII SSIDs and passphrases in double quotes, so an SSID
            // of Home is stored as "Home" including the quote characters.
            wifiConf.SSID = "\"" + ssid + "\"";
            wifiConf.preSharedKey = "\"" + password + "\"";

            wifiConf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            wifiConf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            wifiConf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            wifiConf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            wifiConf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
            wifiConf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            wifiConf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            wifiConf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            wifiConf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            wifiConf.status = WifiConfiguration.Status.ENABLED;

            // addNetwork returns -1 when the configuration is rejected.
            networkId = wifiManager.addNetwork(wifiConf);
            if (this.networkId == -1) {
               cancelTimeout();
               // The current network is recorded so restoreNetworks can re-enable the others
               // around it before it reports ERROR.
               previousNetworkId = wifiManager.getConnectionInfo().getNetworkId();
               this.restoreNetworks();  //Restore previous state
               unregisterWifiStateReceiver();
               return;
            }

            wifiManager.saveConfiguration();
            wifiManager.updateNetwork(wifiConf);
            // Stored so connectSaved can later find or rebuild this network from preferences.
            saveCredentials(this.ssid, this.password);

            // Starts looking for the SSID in scan results: the retry triggers scanWifi after 10
            // ms, and ScanResultReceiver calls cycleTargetNetwork once the SSID appears.
            registerScanResults(this.ssid);
            scheduleRetry(RETRY_DELAY_MS);
            step = 0;
            unregisterWifiStateReceiver();

            break;
      }
   }

   /**
    * Starts a scan only while Wi-Fi is enabled and queues another call in 5 seconds. This gives a
    * polling loop that ends when Wi-Fi is off, when ScanResultReceiver removes the queued message,
    * or when clearPendingState runs.
    */
   private void scanWifi(){
      final WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
      if(wm.isWifiEnabled()){
         wm.startScan();
         if (this.handler != null) {
            if (this.handler.hasMessages(MSG_SCAN_AGAIN)) {
               this.handler.removeMessages(MSG_SCAN_AGAIN);
            }
            // then wait some time until a new scan is started
            this.handler.sendEmptyMessageDelayed(MSG_SCAN_AGAIN, 5000);
         }
      }
   }

   /**
    * A network id of -1 from WifiInfo means the device is not associated with any configured
    * network.
    */
   public boolean isWifiConnected() {
      if (!wifiManager.isWifiEnabled()) {
         return false;
      }
      return wifiManager.getConnectionInfo().getNetworkId() != -1;
   }

   /**
    * Also clears the listener, so a later disconnect broadcast cannot call it.
    */
   public void unregisterDisconnectReceiver() {
      if (disconnectReceiver != null) {
         context.unregisterReceiver(disconnectReceiver);
         disconnectReceiver = null;
         disconnectListener = null;
      }
   }

   /**
    * Disables the current network and waits in state 8 for DISCONNECTED. If nothing is connected,
    * it reports success straight to the listener instead of through notifyResult, so state stays
    * at 8.
    */
   public void disconnectCurrent(final ResultListener listener) {
      requestTimeout(DEFAULT_TIMEOUT);
      state = STATE_DISCONNECT_CURRENT;
      this.listener = listener;

      int currentNetwork = wifiManager.getConnectionInfo().getNetworkId();
      if(-1 != currentNetwork){
         activeReceiver = new NetworkStateReceiver();
         context.registerReceiver(activeReceiver, stateFilter);
         wifiManager.disableNetwork(currentNetwork);
      }else {
         cancelTimeout();
         if (this.listener != null) {
            this.listener.onResult(true, OK);
         }
      }
   }

   /**
    * Like disconnectCurrent, but records the disabled network in oldNetworkId so the state-6
    * branch can re-enable it once disconnected. If nothing is connected, it reports (false,
    * ERROR).
    */
   public void disconnectStored(final ResultListener listener) {
      requestTimeout(DEFAULT_TIMEOUT);
      state = 6;
      this.listener = listener;
      oldNetworkId = wifiManager.getConnectionInfo().getNetworkId();

      if(-1 != oldNetworkId){

         activeReceiver = new NetworkStateReceiver();
         context.registerReceiver(activeReceiver, stateFilter);
         wifiManager.disableNetwork(oldNetworkId);
      } else {
         cancelTimeout();
         if (this.listener != null) {
            this.listener.onResult(false, ERROR);
         }
      }
   }

   /**
    * State is reset before the callback, so a flow the listener starts from inside onResult keeps
    * the state it sets.
    */
   private void notifyResult(boolean success, int code) {
      state = -1;
      if (listener != null){
         listener.onResult(success, code);
      }
   }

   /**
    * When Wi-Fi is off and airplane mode is not on, the method switches Wi-Fi on and returns;
    * PendingConnectReceiver calls it again in state 1 once Wi-Fi is enabled. With Wi-Fi on, it
    * removes every saved configuration with this SSID, adds a fresh one, and enables it
    * exclusively. The state-1 branch of NetworkStateReceiver reports once the device connects to
    * that id.
    */
   public void connectWithCredentials(final String ssid, final String password, final ResultListener listener, int timeout) {

      state = STATE_CONNECT_CREDENTIAL;
      requestTimeout(timeout);
      this.listener = listener;
      this.timeout = timeout;

      if (!wifiManager.isWifiEnabled()) {
         if (isAirplaneModeOn()) {
            cancelTimeout();
            notifyResult(false, WIFI_AIRPLANE);
            return;
         }

         wifiEnabledByUs = true;

         activeReceiver = new PendingConnectReceiver(ssid, password);
         context.registerReceiver(activeReceiver, wifiStateFilter);
         wifiManager.setWifiEnabled(true);
         return;
      }

      this.networkId = -1;
      List<WifiConfiguration> cfgs = wifiManager.getConfiguredNetworks();
      if (cfgs != null) {
         WifiConfiguration cfg;
         for (int i = 0; i < cfgs.size(); i++) {
            cfg = (WifiConfiguration) cfgs.get(i);
            // Saved SSIDs carry quotes, so they are stripped before comparing: a configuration
            // with SSID "Home", quotes included, matches the argument Home.
            if (ssid.equals(cfg.SSID.replace("\"", ""))) {
               boolean isDeleted =  wifiManager.removeNetwork(cfg.networkId);
               if(false == isDeleted){
                  cancelTimeout();
                  // The removal failure is reported one second later through a Handler on the
                  // calling thread, after the timer has been cancelled.
                  new android.os.Handler().postDelayed(
                          new Runnable() {
                             public void run() {
                                notifyResult(false, WIFI_REMOVE);
                             }
                          },
                          1000);
                  return;
               }
               // networkId stays -1 through the loop, so the block below always adds a new
               // configuration once the old matches are removed.
               this.networkId = -1;
            }
         }
      }

      if(this.networkId == -1) {
         WifiConfiguration wifiConf = new WifiConfiguration();

         wifiConf.SSID = "\"" + ssid + "\"";
         wifiConf.preSharedKey = "\"" + password + "\"";

         wifiConf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
         wifiConf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
         wifiConf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
         wifiConf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
         wifiConf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
         wifiConf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
         wifiConf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
         wifiConf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
         wifiConf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
         wifiConf.status = WifiConfiguration.Status.ENABLED;

         networkId = wifiManager.addNetwork(wifiConf);
         if (this.networkId == -1) {
            cancelTimeout();
            previousNetworkId = wifiManager.getConnectionInfo().getNetworkId();
            this.restoreNetworks();  //Restore previous state
            return;
         }

         wifiManager.saveConfiguration();
         wifiManager.updateNetwork(wifiConf);
         saveCredentials(ssid, password);
      }

      activeReceiver = new NetworkStateReceiver();
      context.registerReceiver(activeReceiver, stateFilter);
      // Captured before enableNetwork switches networks, so a later restore knows where to return.
      previousNetworkId = wifiManager.getConnectionInfo().getNetworkId();
      // disableOthers true makes the device associate only with the new network; the success
      // branch re-enables the others after connecting.
      wifiManager.enableNetwork(networkId, true);
      networkEnabled = true;
   }

   /**
    * Passes the first configuration whose status is CURRENT back to updateNetwork and returns
    * whether it produced a valid id. Returns false when none is current or the list is null.
    */
   public boolean reenableSavedNetwork() {
      boolean reenabled = false;
      List<WifiConfiguration> cfgs = wifiManager.getConfiguredNetworks();
      if (cfgs != null) {
         WifiConfiguration cfg;
         for (int i = 0; i < cfgs.size(); i++) {
            cfg = cfgs.get(i);
            if (cfg.status == WifiConfiguration.Status.CURRENT) {
               reenabled = (wifiManager.updateNetwork(cfg) >= 0);
               break;
            }
         }
      }
      return reenabled;
   }

   /**
    * Returns an empty string when not connected; otherwise the SSID exactly as WifiInfo gives it,
    * without any quotes removed.
    */
   public String getConnectedSsid(){
      if(!isWifiConnected()){
         return "";
      }
      String ssid = wifiManager.getConnectionInfo().getSSID();
      if (ssid == null) {
         ssid = "";
      }

      return ssid;
   }

   private void saveCredentials(String ssid, String password){
      // Mode 0 is Context.MODE_PRIVATE; commit writes synchronously before returning.
      SharedPreferences prefs = context.getSharedPreferences("previously_connected", 0);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putString("SSID", ssid);
      editor.putString("PASS", password);
      editor.commit();
   }

   /**
    * If an earlier flow on this instance left networkId set, that network is enabled directly.
    * Otherwise the last stored SSID is looked up among saved configurations: a missing one is
    * rebuilt through connectWithCredentials, and an already active one reports OK at once. Like
    * the other connect methods, it first switches Wi-Fi on when needed and re-enters through
    * PendingConnectReceiver.
    */
   public void connectSaved(final ResultListener listener, final int timeout) {

      state = STATE_CONNECT_SAVED;
      requestTimeout(timeout);
      this.listener = listener;
      this.timeout = timeout;

      if (!wifiManager.isWifiEnabled()) {
         if (isAirplaneModeOn()) {
            cancelTimeout();
            notifyResult(false, WIFI_AIRPLANE);
            return;
         }

         wifiEnabledByUs = true;

         activeReceiver = new PendingConnectReceiver();
         context.registerReceiver(activeReceiver, wifiStateFilter);
         wifiManager.setWifiEnabled(true);
         return;
      }

      if(-1 == networkId){
         SharedPreferences prefs = context.getSharedPreferences("previously_connected", 0);
         String ssid = prefs.getString("SSID", "");
         String password = prefs.getString("PASS", "");

         // Nothing has been stored yet, so the flow has no target; restoreNetworks reports ERROR.
         if (ssid.equals("") && password.equals("")) {
            cancelTimeout();
            previousNetworkId = wifiManager.getConnectionInfo().getNetworkId();
            this.restoreNetworks();  //Restore previous state
            return;
         }

         networkId = -1;
         // find network id if existing - saved network
         List<WifiConfiguration> cfgs= wifiManager.getConfiguredNetworks();
         if (cfgs != null) {
            WifiConfiguration cfg;
            for (int i=0; i < cfgs.size(); i++) {
               cfg = (WifiConfiguration)cfgs.get(i);
               // The loop does not stop at a match, so if several configurations share the SSID,
               // the last one wins.
               if (ssid.equals(cfg.SSID.replace("\"", ""))) {
                  networkId = cfg.networkId;
               }
            }
         }

         if (-1 == networkId) {
            // connectWithCredentials switches state to 1 and requests the timeout again; an
            // already running timer is kept, so the overall deadline does not reset.
            this.connectWithCredentials(ssid, password, listener, this.timeout);
            return;
         }else if(networkId == wifiManager.getConnectionInfo().getNetworkId()){
            cancelTimeout();
            notifyResult(true, OK);
            return;
         }
      }

      activeReceiver = new NetworkStateReceiver();
      context.registerReceiver(activeReceiver, stateFilter);
      previousNetworkId = wifiManager.getConnectionInfo().getNetworkId();
      wifiManager.enableNetwork(networkId, true);
      networkEnabled = true;
   }

   /**
    * Requests no timeout. If the target is not the active network, it reports success at once.
    * Otherwise it disables every other saved network so the device cannot roam onto one, then
    * disables the target; the state-4 branch re-enables all of them after DISCONNECTED.
    */
   public void disconnectNetwork(final ResultListener listener){
      state = 4;
      this.listener = listener;

      if(networkId != wifiManager.getConnectionInfo().getNetworkId()){
         notifyResult(true, OK);
         return;
      }

      List<WifiConfiguration> cfgs = wifiManager.getConfiguredNetworks();
      if (cfgs != null) {
         WifiConfiguration cfg;
         for (int i = 0; i < cfgs.size(); i++) {
            cfg = (WifiConfiguration) cfgs.get(i);
            if(networkId != cfg.networkId){
               wifiManager.disableNetwork(cfg.networkId);
            }
         }
      }

      activeReceiver = new NetworkStateReceiver();
      context.registerReceiver(activeReceiver, stateFilter);
      wifiManager.disableNetwork(networkId);
   }

   public boolean cancelConnect() {
      // The listener is cleared first so the ERROR that restoreNetworks reports is not delivered.
      this.listener = null;
      resetScan();

      // Only a flow that has already called enableNetwork is unwound; otherwise only scanning
      // stops, and the method returns false.
      if (networkEnabled) {
         unregisterStateReceiver();
         cancelTimeout();
         restoreNetworks();
         networkEnabled = false;
         return true;
      }
      return false;
   }

   /**
    * Updates only the first configuration whose unquoted SSID matches and returns whether
    * updateNetwork accepted it; the new key is wrapped in quotes like the stored ones.
    */
   public boolean updatePassword(String ssid, String password) {
      boolean result = false;
      List<WifiConfiguration> cfgs = wifiManager.getConfiguredNetworks();
      if (cfgs != null) {
         WifiConfiguration cfg;
         for (int i=0; i < cfgs.size(); i++) {
            cfg = (WifiConfiguration)cfgs.get(i);
            if(ssid.equals(cfg.SSID.replace("\"", ""))) {
               cfg.preSharedKey = "\"" + password + "\"";
               result =  (wifiManager.updateNetwork(cfg) >= 0);
               break;
            }
         }
      }
      return result;
   }

   public void connectWithHidden(final String ssid, final String password, boolean hidden, final ResultListener listener, int timeout) {
      // A null SSID keeps the stored fields, which is how PendingConnectReceiver re-enters after
      // Wi-Fi comes on; an empty SSID reports ERROR.
      if (ssid != null) {
         this.ssid = ssid;
         this.password = password;
         this.hidden = hidden;
      }
      if (this.ssid == null || this.ssid.isEmpty()) {
         notifyResult(false, ERROR);
         return;
      }

      state = STATE_CONNECT_CONFIG;
      // Reset so the first cycleTargetNetwork records the network active at that moment.
      this.previousNetworkId = -1;
      this.listener = listener;
      this.timeout = timeout;


      if (!wifiManager.isWifiEnabled()) {
         if (isAirplaneModeOn()) {
            notifyResult(false, WIFI_AIRPLANE);
            return;
         }
         // Any previous flow receiver is dropped before the slot is reused for the Wi-Fi-enabled
         // wait.
         unregisterStateReceiver();
         requestTimeout(timeout);
         wifiEnabledByUs = true;

         activeReceiver = new PendingConnectReceiver(this.ssid, this.password, this.hidden);
         context.registerReceiver(activeReceiver, wifiStateFilter);
         wifiManager.setWifiEnabled(true);
         return;
      }

      boolean exists = false;
      // The timer is cancelled here so the requestTimeout calls below start a fresh countdown
      // rather than being ignored by a timer that is still running.
      cancelTimeout();
      this.networkId = -1;

      List<WifiConfiguration> cfgs= wifiManager.getConfiguredNetworks();
      if (cfgs != null) {
         WifiConfiguration cfg;
         for (int i=0; i < cfgs.size(); i++) {
            cfg = (WifiConfiguration)cfgs.get(i);
            String xSSID = cfg.SSID.replace("\"", "");
            if (this.ssid.equals(xSSID)) {
               this.networkId = cfg.networkId;
               exists = true;
               break;
            }
         }
      }
      if (exists) {
         // Stores the SSID with an empty password, so connectSaved can later find this
         // configuration by name.
         saveCredentials(this.ssid, "");
         int currentNetworkId = wifiManager.getConnectionInfo().getNetworkId();
         if(this.networkId == currentNetworkId) {
            cancelTimeout(); //Done connecting!
            notifyResult(true, OK);
            return;
         }
         requestTimeout(timeout);
         previousNetworkId = currentNetworkId;
         // A hidden network is removed and re-added through the full advanceSetup sequence (Wi-Fi
         // off, on, then add) instead of being scanned for first.
         if (this.hidden) {
            wifiManager.removeNetwork(networkId);
            wifiManager.saveConfiguration();
            step = 0;
            advanceSetup();
            return;
         }

         // A visible network is enabled only after a scan shows it, through ScanResultReceiver and
         // cycleTargetNetwork.
         registerScanResults(this.ssid);
         this.scheduleRetry(RETRY_DELAY_MS);
      } else {
         requestTimeout(timeout);
         // add network.
         this.advanceSetup();
         step = 0;
         this.advanceSetup();
      }
   }

   /**
    * The timer is created through a handler message, so the CountDownTimer is built on the
    * handler's looper thread.
    */
   private void requestTimeout(int timeout){
      this.timeout = timeout;
      this.handler.sendEmptyMessage(MSG_START_TIMEOUT_TIMER);
   }

   private void registerScanResults(String ssid) {
      // Only one scan receiver exists at a time, and it is not created for a null or empty SSID.
      if (scanReceiver == null) {
         if (ssid == null || ssid.isEmpty()) {
            return;
         }
         scanReceiver = new ScanResultReceiver(this, ssid);
         context.registerReceiver(
                 scanReceiver,
                 new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
         );
      }
   }

   /**
    * Static, holding the connector through a WeakReference, so a registered receiver does not keep
    * the connector reachable.
    */
   private static class ScanResultReceiver extends BroadcastReceiver {
      private final WeakReference<WifiConnector> owner;
      private String targetSsid;
      private WifiManager wifiManager;

      public ScanResultReceiver(WifiConnector connector, String targetSsid) {
         this.owner = new WeakReference<WifiConnector>(connector);
         this.targetSsid = targetSsid;
         this.wifiManager = (WifiManager) connector.context.getSystemService(Context.WIFI_SERVICE);
      }

      private void checkScanResults() {
         WifiConnector connector = this.owner.get();
         if (connector == null) {
            return;
         }
         // Results have arrived, so the pending 5-second rescan is dropped; this receiver decides
         // the next step.
         if (connector.handler != null && connector.handler.hasMessages(MSG_SCAN_AGAIN)) {
            connector.handler.removeMessages(MSG_SCAN_AGAIN);
         }
         List<ScanResult> results = this.wifiManager.getScanResults();
         if (results != null) {
            for (ScanResult result : results) {
               // ScanResult.SSID has no quotes, so it is compared directly with the unquoted
               // target.
               if (result.SSID.equals(this.targetSsid)) {
                  // start retry only when our Access Point still exists
                  connector.cycleTargetNetwork();
                  return;
               }
            }
            // target not visible yet, scan again later
            connector.scheduleRetry(RETRY_DELAY_MS);
         }
      }

      public void onReceive(Context context, Intent intent) {
         this.checkScanResults();
      }
   }

   /**
    * Calls advanceSetup only when the broadcast matches what the current step waits for: disabled
    * at step 1, enabled at step 2. Intermediate enabling and disabling broadcasts are ignored.
    */
   private class WifiStateReceiver extends BroadcastReceiver {
      public void onReceive(Context c, Intent intent) {
         if(intent.getAction().equals (WifiManager.WIFI_STATE_CHANGED_ACTION)) {
            if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED && 2 == step) {
               unregisterWifiStateReceiver();
               advanceSetup();
            }else if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED && 1 == step) {
               unregisterWifiStateReceiver();
               advanceSetup();
            }
         }
      }
   }

   /**
    * Used by resumeConnection. With a previous network recorded, it reports only once that network
    * is active; with none, any connected Wi-Fi network counts. Success is reported 3 seconds after
    * the receiver and timer are cleared.
    */
   private class ConnectivityReceiver extends BroadcastReceiver {
      public void onReceive(Context c, Intent intent) {
         NetworkInfo activeNetworkInfo = ((ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
         if(activeNetworkInfo == null){
            return;
         }

         if(activeNetworkInfo.isConnected() && -1 != previousNetworkId){
            if(previousNetworkId == wifiManager.getConnectionInfo().getNetworkId()){
               unregisterStateReceiver();
               cancelTimeout();
               previousNetworkId = -1;
               new android.os.Handler().postDelayed(
                       new Runnable() {
                          public void run() {
                             notifyResult(true, OK);
                          }
                       },
                       3000);
            }
         }else if (activeNetworkInfo.isConnected() && ConnectivityManager.TYPE_WIFI == activeNetworkInfo.getType()) {
            unregisterStateReceiver();
            cancelTimeout();
            previousNetworkId = -1;
            new android.os.Handler().postDelayed(
                    new Runnable() {
                       public void run() {
                          notifyResult(true, OK);
                       }
                    },
                    3000);
         }
      }
   }

   /**
    * One receiver type serves every flow; it branches on the connector's state and on the
    * NetworkInfo state in the broadcast. The local variable `state` shadows the field, so the flow
    * state is read as WifiConnector.this.state.
    */
   private class NetworkStateReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context c, Intent intent) {
         if(intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
            NetworkInfo netInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            // Reads the NetworkInfo extra that every NETWORK_STATE_CHANGED broadcast carries.
            NetworkInfo.State state = netInfo.getState();

            // State 5 is set by setDisconnectListener: the first disconnect fires the listener
            // once, then the receiver is removed and the connector goes idle.
            if(WifiConnector.this.state == 5 && state == NetworkInfo.State.DISCONNECTED) {
               if (disconnectListener != null) {
                  disconnectListener.onDisconnected();
               }
               WifiConnector.this.unregisterDisconnectReceiver();
               WifiConnector.this.state = -1;
               return;
            }

            if (WifiConnector.this.state == 6 && state == NetworkInfo.State.DISCONNECTED) {
               unregisterStateReceiver();

               if (-1 != oldNetworkId){
                  // Re-enables the network that disconnectStored disabled, without reconnecting to
                  // it.
                  wifiManager.enableNetwork(oldNetworkId, false);
                  oldNetworkId = -1;
               }

               // If the flow had switched Wi-Fi on, it is switched off again and
               // PendingConnectReceiver reports OK on the disabled broadcast for states 4, 6 and
               // 8.
               if (wifiEnabledByUs){
                  wifiManager.setWifiEnabled(false);
                  activeReceiver = new PendingConnectReceiver();
                  context.registerReceiver(activeReceiver, wifiStateFilter);
               } else if  (-1 != previousNetworkId) {
                  reconnectToPrevious();
               } else {
                  cancelTimeout();
                  notifyResult(true, OK);
               }
            }

            if (WifiConnector.this.state == STATE_DISCONNECT_CURRENT && state == NetworkInfo.State.DISCONNECTED) {
               unregisterStateReceiver();
               if(wifiEnabledByUs){
                  wifiManager.setWifiEnabled(false);
                  activeReceiver = new PendingConnectReceiver();
                  context.registerReceiver(activeReceiver, wifiStateFilter);
               } else if(-1 != previousNetworkId){
                  reconnectToPrevious();
               }else {
                  cancelTimeout();
                  notifyResult(true, OK);
               }
            }

            if (WifiConnector.this.state == 9 && state == NetworkInfo.State.DISCONNECTED) {
               unregisterStateReceiver();
               resumeConnection();
            }

            // This branch returns even while the network is not yet disconnected, so no later
            // branch sees state 4.
            if (WifiConnector.this.state == 4) {
               if(state == NetworkInfo.State.DISCONNECTED) {

                  unregisterStateReceiver();

                  List<WifiConfiguration> cfgs = wifiManager.getConfiguredNetworks();
                  if (cfgs != null) {
                     WifiConfiguration cfg;
                     for (int i = 0; i < cfgs.size(); i++) {
                        cfg = (WifiConfiguration) cfgs.get(i);
                        // Re-enables every saved network, including the target, undoing the
                        // disables made by disconnectNetwork.
                        wifiManager.enableNetwork(cfg.networkId, false);
                     }
                  }

                  if(wifiEnabledByUs){
                     wifiManager.setWifiEnabled(false);
                     activeReceiver = new PendingConnectReceiver();
                     context.registerReceiver(activeReceiver, wifiStateFilter);
                  } else {
                     notifyResult(true, OK);
                  }
               }
               return;
            }

            // Acts only after cycleTargetNetwork has issued enableNetwork. A connection to any
            // other network triggers another cycle; a connection to the target re-enables the rest
            // and reports OK.
            if(state == NetworkInfo.State.CONNECTED && WifiConnector.this.state == 3) {

               int curNetworkId = wifiManager.getConnectionInfo().getNetworkId();
               if( networkId != curNetworkId && networkEnabled){
                  resetScan();
                  unregisterStateReceiver();
                  cycleTargetNetwork();
               } else if (networkId == curNetworkId && networkEnabled) {

                  cancelTimeout();
                  resetScan();
                  unregisterStateReceiver();

                  List<WifiConfiguration> cfgs = wifiManager.getConfiguredNetworks();
                  if (cfgs != null) {
                     WifiConfiguration cfg;
                     for (int i = 0; i < cfgs.size(); i++) {
                        cfg = (WifiConfiguration) cfgs.get(i);
                        if(networkId != cfg.networkId){
                           wifiManager.enableNetwork(cfg.networkId, false);
                        }
                     }
                  }
                  notifyResult(true, OK);
                  networkEnabled = false;
               }
            }

            // Reached after reconnectToPrevious: any connection ends the flow, and every network
            // other than the one now connected is re-enabled.
            if(state == NetworkInfo.State.CONNECTED && WifiConnector.this.state == 7) {
               unregisterStateReceiver();
               cancelTimeout();

               int curNetworkId = wifiManager.getConnectionInfo().getNetworkId();

               List<WifiConfiguration> cfgs = wifiManager.getConfiguredNetworks();
               if (cfgs != null) {
                  WifiConfiguration cfg;
                  for (int i = 0; i < cfgs.size(); i++) {
                     cfg = (WifiConfiguration) cfgs.get(i);
                     if(curNetworkId != cfg.networkId){
                        wifiManager.enableNetwork(cfg.networkId, false);
                     }
                  }
               }
               notifyResult(true, OK);
            }

            if(state == NetworkInfo.State.CONNECTED && WifiConnector.this.state == 10) {
               unregisterStateReceiver();
               cancelTimeout();

               int curNetworkId = wifiManager.getConnectionInfo().getNetworkId();

               List<WifiConfiguration> cfgs = wifiManager.getConfiguredNetworks();
               if (cfgs != null) {
                  WifiConfiguration cfg;
                  for (int i = 0; i < cfgs.size(); i++) {
                     cfg = (WifiConfiguration) cfgs.get(i);
                     if(curNetworkId != cfg.networkId){
                        wifiManager.enableNetwork(cfg.networkId, false);
                     }
                  }
               }
               notifyResult(true, OK);
            }

            // For the credential and saved flows, only a connection to the exact target id counts;
            // connections to other networks are ignored until the timer ends the flow.
            if ( networkId == wifiManager.getConnectionInfo().getNetworkId()
                    && (WifiConnector.this.state == STATE_CONNECT_CREDENTIAL || WifiConnector.this.state == STATE_CONNECT_SAVED)  && state == NetworkInfo.State.CONNECTED) {
               cancelTimeout();
               resetScan();
               unregisterStateReceiver();

               List<WifiConfiguration> cfgs= wifiManager.getConfiguredNetworks();
               if (cfgs != null) {
                  WifiConfiguration cfg;
                  for (int i=0; i < cfgs.size(); i++) {
                     cfg = (WifiConfiguration) cfgs.get(i);
                     if(networkId != cfg.networkId){
                        wifiManager.enableNetwork(cfg.networkId, false);
                     }
                  }
               }
               notifyResult(true, OK);
               networkEnabled = false;
            }
         }
      }
   }

   /**
    * Waits for Wi-Fi to finish switching on or off. On enabled, it re-enters the public connect
    * method matching the current state with the arguments it stored. On disabled in states 4, 6 or
    * 8, it ends the disconnect with OK. The no-argument form serves the saved and disconnect
    * flows, which keep no arguments here.
    */
   private class PendingConnectReceiver extends BroadcastReceiver
   {
      String ssid;
      String password;
      boolean hidden;

      PendingConnectReceiver() {
      }

      PendingConnectReceiver(String ssid, String password) {
         this.ssid = ssid;
         this.password = password;
      }

      PendingConnectReceiver(String ssid, String password, boolean hidden) {
         this.ssid = ssid;
         this.password = password;
         this.hidden = hidden;
      }

      @Override
      public void onReceive(Context c, Intent intent) {

         if(intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
            if( wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED){

               if (state == STATE_CONNECT_CREDENTIAL) {
                  unregisterStateReceiver();
                  connectWithCredentials(ssid, password, listener, timeout);
                  return;
               }

               if(state == STATE_CONNECT_SAVED){
                  unregisterStateReceiver();
                  connectSaved(listener, timeout);
                  return;
               }

               // connectWithHidden runs before the slot is cleared; it registers no new receiver
               // in activeReceiver synchronously on the enabled path, so the unregister that
               // follows removes this receiver.
               if (state == STATE_CONNECT_CONFIG) {
                  connectWithHidden(ssid, password, hidden, listener, timeout);
                  unregisterStateReceiver();
                  return;
               }

            }else if( wifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED
                    && (state == 4 || state == 6 || state == 8)){

               cancelTimeout();
               // Wi-Fi is back off, so the flag is cleared and later restores will not try to
               // switch it off again.
               wifiEnabledByUs = false;
               unregisterStateReceiver();
               notifyResult(true, OK);
            }
         }
      }
   }

   public interface ResultListener {
      /**
       * result is the success flag; error is one of OK, ERROR, WIFI_AIRPLANE or WIFI_REMOVE.
       */
      void onResult(boolean result, int error);
   }

   public interface DisconnectListener {
      void onDisconnected();
   }


   // Handler used to post delayed scan and timeout messages.
   private static class MessageHandler extends Handler {
      /**
       * Held weakly so pending delayed messages do not keep the connector reachable.
       */
      private final WeakReference<WifiConnector> owner;
      public MessageHandler(WifiConnector connector) {
         this.owner = new WeakReference<WifiConnector>(connector);
      }

      @Override
      public void handleMessage(Message msg) {
         WifiConnector connector = this.owner.get();
         if (connector == null) {
            return;
         }
         // Retry and rescan messages both run scanWifi; they are separate codes so each can be
         // removed or replaced on its own.
         switch (msg.what) {
            case MSG_RETRY_LATER:
               connector.scanWifi();
               break;
            case MSG_SCAN_AGAIN:
               connector.scanWifi();
               break;
            case MSG_START_TIMEOUT_TIMER:
               connector.startTimeoutTimer();
               break;
         }
      }
   }

   /**
    * Any pending retry is replaced, so at most one retry is queued at a time.
    */
   private void scheduleRetry(long delay) {
      if (this.handler != null) {
         if (this.handler.hasMessages(MSG_RETRY_LATER)) {
            this.handler.removeMessages(MSG_RETRY_LATER);
         }
         this.handler.sendEmptyMessageDelayed(MSG_RETRY_LATER, delay);
      }
   }

   /**
    * Message what codes handled by MessageHandler.
    */
   private static final int MSG_RETRY_LATER = 0x1;
   private static final int MSG_SCAN_AGAIN = 0x2;
   private static final int MSG_START_TIMEOUT_TIMER = 0x3;

   public void setResultListener(ResultListener listener) {
      this.listener = listener;
   }

   /**
    * Overwrites any running flow's state with 5 and registers a separate receiver in
    * disconnectReceiver, so the next DISCONNECTED broadcast fires the listener once.
    */
   public void setDisconnectListener(DisconnectListener listener) {
      disconnectListener = listener;
      state = 5;
      wifiManager.getConnectionInfo().getNetworkId();
      disconnectReceiver = new NetworkStateReceiver();
      context.registerReceiver(disconnectReceiver, stateFilter);
   }
}
