/*
 * Drives an in-vehicle head unit through a SmartDeviceLink proxy, using one process-wide instance.
 * initialize builds the proxy over TCP or Bluetooth and starts location updates. The proxy then
 * calls back into the on* handlers, and the first HMI_FULL status registers two voice commands and
 * shows a welcome screen with two soft buttons. A command or button either opens a list of up to
 * three nearby branches, fetched by the DAO from the last known location, or a fixed list of three
 * carriers. The user's answer comes back through onPerformInteractionResponse, which uses
 * currentCommand to start navigation or a phone call; finish and reset tear the proxy down.
 */
package br.com.elnoza.integrador.ford;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import br.com.elnoza.integrador.IntegradorApplication;
import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.service.obj.Agencia;
import br.com.elnoza.integrador.utils.Analytics;

import com.smartdevicelink.exception.SdlException;
import com.smartdevicelink.exception.SdlExceptionCause;
import com.smartdevicelink.proxy.SdlProxyALM;
import com.smartdevicelink.proxy.interfaces.IProxyListenerALM;
import com.smartdevicelink.proxy.rpc.Choice;
import com.smartdevicelink.proxy.rpc.OnButtonPress;
import com.smartdevicelink.proxy.rpc.OnCommand;
import com.smartdevicelink.proxy.rpc.OnDriverDistraction;
import com.smartdevicelink.proxy.rpc.OnHMIStatus;
import com.smartdevicelink.proxy.rpc.PerformInteractionResponse;
import com.smartdevicelink.proxy.rpc.SoftButton;
import com.smartdevicelink.proxy.rpc.TTSChunk;
import com.smartdevicelink.proxy.rpc.TextField;
import com.smartdevicelink.proxy.rpc.enums.DisplayType;
import com.smartdevicelink.proxy.rpc.enums.HMILevel;
import com.smartdevicelink.proxy.rpc.enums.InteractionMode;
import com.smartdevicelink.proxy.rpc.enums.Language;
import com.smartdevicelink.proxy.rpc.enums.SoftButtonType;
import com.smartdevicelink.proxy.rpc.enums.SpeechCapabilities;
import com.smartdevicelink.proxy.rpc.enums.TextAlignment;
import com.smartdevicelink.transport.TCPTransportConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class BradescoSyncInterface {

	/**
	 * Both lists reuse this one choice-set ID, so each list deletes the previous set before
	 * creating its own. Branch choices are numbered from CHOICE_SET_ID + 1 (1001, 1002, 1003),
	 * which are the same values as CHOICE_1 to CHOICE_3, so only currentCommand tells the two
	 * kinds of answer apart.
	 */
	private static int CHOICE_SET_ID = 1000;
	private static int CHOICE_1 = 1001;
	private static int CHOICE_2 = 1002;
	private static int CHOICE_3 = 1003;
	
	/**
	 * Maps each choice ID of the last branch list to its branch; showATMList rebuilds it on every
	 * call and executeATMSelectedChoice reads it.
	 */
	@SuppressLint("UseSparseArrays")
	private Map<Integer, Agencia> atms;
	
	/**
	 * Records which list the pending interaction belongs to; it is set just before a list is
	 * presented and read when the response arrives.
	 */
	private Command currentCommand;
	
	/**
	 * Single shared instance, created lazily by getInstance.
	 */
	private static volatile BradescoSyncInterface instance;
	
	/**
	 * Static location state shared with the anonymous listener; lastLocation holds the latest fix
	 * from any registered provider and is the only location source that loadATM uses.
	 */
	private static LocationManager locationManager;
	private static LocationListener locationListener;
	private static Location lastLocation;
	
	/**
	 * isConnected gates every on* handler; isLoaded records whether initializeInterface has
	 * already built the head-unit UI for the current proxy.
	 */
	private boolean isConnected = false;
	private boolean isLoaded = false;
	
	/**
	 * Display capabilities, captured from the proxy in the HMI_NONE branch of onOnHMIStatus.
	 */
	private List<TextField> textFields;
	private List<String> templatesAvailable;
	private boolean isGraphicsSupported;
	private boolean isGen3;
	private DisplayType displayType;
	
	boolean wait;
	
	double latitude;
	double longitude;
	
	SdlProxyALM proxy;
	
	/**
	 * Kept so that reset can rebuild the proxy with the same callbacks.
	 */
	private IProxyListenerALM listener;

	/**
	 * Next correlation ID, starting at 0, handed out by getNextCorrelationID for every request
	 * sent to the proxy.
	 */
	private Integer correlationID = 0;
    private Integer autoIncCorrId = 0;

	/**
	 * Starts false and is set true only by reset, so the HMI_NONE branch of onOnHMIStatus is
	 * entered at most once after each reset.
	 */
	private boolean firstHmiNone;

	public static BradescoSyncInterface getInstance() {
		if (instance == null) {
			instance = new BradescoSyncInterface();
		}
		return instance;
	}
	
	/**
	 * Does nothing while a proxy exists, so finish or disposeSyncProxy must run first for a new
	 * proxy to be built.
	 */
	public void initialize(IProxyListenerALM listener) {
		if (proxy == null) {
			// PROTOCOL is "bluetooth", which never matches "tcp", so only the Bluetooth path runs
			// here.
			if (Configuration.PROTOCOL.equalsIgnoreCase("tcp")) {				
				initializeByTCP(listener);
			}
			else {				
				initializeByBluetooth(listener);
			}
		}
	}
	
	/**
	 * isConnected is raised before the proxy is built and dropped again if construction throws; in
	 * that case the listener is not stored and isLoaded is left unchanged.
	 */
	private void initializeByTCP(IProxyListenerALM listener) {
		TCPTransportConfig transConfig = new TCPTransportConfig(Configuration.PORT, Configuration.IP, Configuration.AUTO_RECONECT);
		
		try {
			isConnected = true;
			Vector<String> vrSynonyms = new Vector<String>();
			vrSynonyms.add("Bradesco");
			vrSynonyms.add("Exclusive");
			vrSynonyms.add("Bradesco Exclusive");
			vrSynonyms.add("Banco");
			vrSynonyms.add("Aplicativo Bradesco");
			vrSynonyms.add("App Bradesco");
			vrSynonyms.add("A P P Bradesco");
			// The seven synonyms are the voice phrases the head unit accepts for opening the app,
			// and the app registers in Brazilian Portuguese for both speech and display.
			this.proxy = new SdlProxyALM(listener, "Bradesco Exclusive", null, vrSynonyms, false, null, Language.PT_BR, Language.PT_BR, "YOUR_SDL_APP_ID", null, null, transConfig);
			this.initializeLocationManager();
		}
		catch (Exception e) {
			isConnected = false;
			return;
		}
		// Clearing isLoaded makes the next HMI_FULL status rebuild the commands and the welcome
		// screen on the new proxy.
		isLoaded = false;
		this.listener = listener;
	}
	
	private void initializeByBluetooth(IProxyListenerALM listener) {
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// The proxy is only built when a default adapter exists, the app name is contained in
		// "Elnoza Exclusive" (the bank's name, as in the packages), and Bluetooth is enabled.
		// Otherwise the instance stays unconnected.
		if (mBluetoothAdapter != null && "Elnoza Exclusive".contains(IntegradorApplication.getInstance().getString(R.string.app_name))) {
			if (mBluetoothAdapter.isEnabled()) {
				try {
					isConnected = true;
					Vector<String> vrSynonyms = new Vector<String>();
					vrSynonyms.add("Bradesco");
					vrSynonyms.add("Exclusive");
					vrSynonyms.add("Bradesco Exclusive");
					vrSynonyms.add("Banco");
					vrSynonyms.add("Aplicativo Bradesco");
					vrSynonyms.add("App Bradesco");
					vrSynonyms.add("A P P Bradesco");
					this.proxy = new SdlProxyALM(listener, "Bradesco Exclusive", null, vrSynonyms, false, null, Language.PT_BR, Language.PT_BR, "YOUR_SDL_APP_ID", null);
					// Location updates start only once the proxy has been built without an
					// exception.
					this.initializeLocationManager();
				}
				catch (Exception e) {
					isConnected = false;
					return;
				}
				isLoaded = false;
				this.listener = listener;
			}
		}
	}	
	
	@SuppressWarnings({ "MissingPermission", "ResourceType" })
	private void initializeLocationManager() {
		try {
			locationManager = (LocationManager) IntegradorApplication.getInstance().getSystemService(Context.LOCATION_SERVICE);
			    	
			locationListener = new LocationListener() {
			        @Override
			        public void onLocationChanged(Location location) {
						lastLocation = location;
			        }
			
			        @Override
			        public void onStatusChanged(String provider, int status, Bundle extras) {
			
			        }
			
			        public void onProviderEnabled(String provider) {
			        	
			        }
			
			        public void onProviderDisabled(String provider) {
			        	
			        }
			};
			
			if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				
				// When GPS is enabled but neither location permission is granted, the method
				// returns here, so the network provider is not registered either.
				if (ActivityCompat.checkSelfPermission(IntegradorApplication.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(IntegradorApplication.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					return;
				}
				
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
			}
			
			// When GPS is disabled, this registration is reached without any permission check.
			if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {	        	
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
			}
		}
		catch (Exception e) {
			lastLocation = null;
		}
	}
	
	/**
	 * Does nothing when no proxy exists; clearing both flags makes the on* handlers stop acting
	 * and makes a later initialize rebuild the UI.
	 */
	public void finish() throws SdlException {
		if (proxy != null) {
			disposeSyncProxy();

			isConnected = false;
			isLoaded = false;
			
			try {
				// Without either location permission, the method returns before removing the
				// updates, before nulling lastLocation and before clearing the lock screen.
				if (ActivityCompat.checkSelfPermission(IntegradorApplication.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(IntegradorApplication.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					return;
				}
				
				locationManager.removeUpdates(locationListener);
			}
			catch (Exception e) {
				;;;
			}
			lastLocation = null;
			LockScreenManager.clearLockScreen();
		}
	}
	
	/**
	 * Exceptions from dispose are ignored so that proxy is always nulled, which lets initialize
	 * build a new proxy.
	 */
	public void disposeSyncProxy() {
		if (proxy != null) {
			try {
				proxy.dispose();
			} catch (SdlException e) {
				;;;
			}
			proxy = null;
			LockScreenManager.clearLockScreen();
		}
	}
	
	/**
	 * firstHmiNone is set before finish so that the rebuilt proxy's first HMI_NONE status enters
	 * that branch again; any exception ends the reset silently.
	 */
	private void reset() {
		try {
			firstHmiNone = true;
			this.finish();
			this.initialize(this.listener);
		}
		catch (Exception e) {
			;;;
		}
	}
	
	public boolean isConnected() {
		return this.isConnected;
	}
	
	public boolean isLoaded() {
		return this.isLoaded;
	}
	
	private Location getLocation() {
		return lastLocation;
	}
	
	public void onOnDriverDistraction(OnDriverDistraction notification) {
		LockScreenManager.updateLockScreen();
	}
	
	public void onOnHMIStatus(OnHMIStatus notification) {
		if (this.isConnected) {
			
			// The lock screen follows every HMI level change, before any level-specific handling
			// runs.
			LockScreenManager.setHMILevelState(notification.getHmiLevel());
			LockScreenManager.updateLockScreen();
			
			// Builds the UI on the first HMI_FULL after a proxy is created; isLoaded blocks
			// repeats until finish or a new initialize clears it.
			if (notification.getHmiLevel().equals(HMILevel.HMI_FULL)) {
				if (! this.isLoaded) {
					initializeInterface();
				}
			}
			
			switch (notification.getHmiLevel()) {
				case HMI_FULL:
					break;
				case HMI_LIMITED:
					break;
				case HMI_BACKGROUND:
					break;
				case HMI_NONE:
					
					if (firstHmiNone) {
						firstHmiNone = false;
						try {
							if (firstHmiNone) {
								isGraphicsSupported = false;
								isGen3 = false;
								displayType = proxy.getDisplayCapabilities().getDisplayType();
								textFields = proxy.getDisplayCapabilities().getTextFields();
								templatesAvailable = proxy.getDisplayCapabilities().getTemplatesAvailable();
								if (proxy.getDisplayCapabilities().getGraphicSupported() != null) {
									isGraphicsSupported = proxy.getDisplayCapabilities().getGraphicSupported();
								}
								if (DisplayType.GEN3_8_INCH.equals(displayType)) {
									isGen3 = true;
								}
								uploadImage();
							}
						} catch (SdlException e) {
							;;;
						}
					}
					break;
				default:
					break;
			}
		}
	}
	
	public void uploadImage() {
	}
	
	public void onProxyClosed(String info, Exception e) throws SdlException {
		// Only SdlException closures are handled. A close caused by proxy cycling or by disabled
		// Bluetooth only clears the lock screen, while any other cause also runs a full reset when
		// a proxy exists.
		if (e instanceof SdlException) {
        	LockScreenManager.setHMILevelState(null);
        	LockScreenManager.clearLockScreen();
			if (((SdlException) e).getSdlExceptionCause() != SdlExceptionCause.SDL_PROXY_CYCLED &&
				((SdlException) e).getSdlExceptionCause() != SdlExceptionCause.BLUETOOTH_DISABLED) {
				if (proxy != null) {
					reset();
				}
			}
		}
	}
	
	public void onOnCommand(OnCommand command) {
		if (this.isConnected) {
			try {
				// The IDs match those registered by createCommand in initializeInterface; any
				// exception raised while handling a command is answered by speaking a generic
				// unavailable message.
				if (command.getCmdID().equals(Command.ATM.getID())) {
					onATMCommandInvoke();
				}
				else if (command.getCmdID().equals(Command.RECHARGE.getID())) {
					onRechargeCommandInvoke();
				}
			}
			catch (Exception e) {
				try {
					this.speak("Serviço indisponível");
				}
				catch (Exception ex) {
					;;;
				}
			}
		}
    }
	
	public void onPerformInteractionResponse(PerformInteractionResponse response) {
		if (this.isConnected) {
			try {
				// An unsuccessful response returns to the welcome screen without speech. A
				// successful one is dispatched by currentCommand, because branch and carrier
				// choices share IDs 1001 to 1003; exceptions are swallowed.
				if (response.getSuccess()) {
					if (response.getChoiceID() != null) {
						if (currentCommand != null) {
							if (currentCommand.equals(Command.ATM)) {
								this.executeATMSelectedChoice(response);
							}
							else if (currentCommand.equals(Command.RECHARGE)) {
								this.executeRechargeSelectedChoice(response);						
							}
						}
					}
				}
				else {
					showWelcome(false);
				}
			}
			catch (Exception e) {
				;;;
			}
		}
	}
	
	public void onOnButtonPress(OnButtonPress event) {
		if (this.isConnected) {
			try {
				// Soft buttons created by show carry their command's ID. Cancel and back both
				// return to the welcome screen and clear the navigation flag on the lock screen.
				if (event.getCustomButtonName().equals(Command.SOFT_ATM.getID())) {
					onATMCommandInvoke();
				}
				else if (event.getCustomButtonName().equals(Command.SOFT_RECHARGE.getID())) {
					onRechargeCommandInvoke();
				}
				else if (event.getCustomButtonName().equals(Command.SOFT_CANCEL.getID())) {
					showWelcome(false);
					LockScreenManager.setNavigationRunning(false);
				}
				else if (event.getCustomButtonName().equals(Command.SOFT_VOLTAR.getID())) {
					showWelcome(false);
					LockScreenManager.setNavigationRunning(false);
				}
			}
			catch (Exception e) {
				try {
					this.speak("Serviço indisponível");
				}
				catch (Exception ex) {
					;;;
				}
			}
		}
	}
	
	/**
	 * If showWelcome or either addCommand throws, isLoaded stays false and the next HMI_FULL
	 * status tries again.
	 */
	private void initializeInterface() {		
		try {
			
			this.showWelcome(true);

			// Each string after the command is an extra voice phrase that triggers it.
			this.createCommand(Command.ATM, "localizar bdn", "bdn", "atendimento", "atm", "auto atendimento", "caixa", "caixa eletrônico", "Procurar caixa eletrônico", "máquina de autoatendimento", "Procurar B D N", "Procurar BDN", "Procurar A T M", "Procurar atm", "Máquina de saque");
			this.createCommand(Command.RECHARGE, "Recarga celular", "recarga", "celular", "Recarga", "Fazer uma recarga", "Fazer recarga", "Colocar crédito");
			
			this.isLoaded = true;
			
			Analytics.trackScreen("Ford_AppLink", "Ligado");
		}
		catch (SdlException e) {
			;;;
		}
	}
	
	private void showWelcome(boolean speak) throws SdlException {
		this.show("Bem vindo ao", "Bradesco Exclusive", Command.SOFT_ATM, Command.SOFT_RECHARGE);
		if (speak) {
			this.speak("Bem vindo ao Bradesco Exclusive");
		}
	}
	
	private void onATMCommandInvoke() throws SdlException {
		Analytics.trackScreen("Ford_AppLink", "Buscar_ATM");
		// The "locating" text is shown before loadATM fetches the list.
		this.proxy.show("Localizando", "BDN mais próximo", TextAlignment.CENTERED, this.getNextCorrelationID());
		this.loadATM();		
	}
	
	/**
	 * With no fix yet, this shows and speaks a GPS-unavailable message; otherwise it asks the DAO
	 * for at most three branches near the last fix.
	 */
	private void loadATM() throws SdlException {
		Location location = this.getLocation();		
		if (location == null) {
			this.show("Serviço de GPS", "Indisponível", Command.SOFT_ATM, Command.SOFT_VOLTAR);
			this.speak("Serviço de G P S indisponível no momento.");
		}
		else {
			AgenciasSyncDAO dao = new AgenciasSyncDAO();
			dao.setLimit(3);
			dao.setLatitude(location.getLatitude());
			dao.setLongitude(location.getLongitude());
			
			List<Agencia> agencias = dao.getATMsMaisProximasSync();
			this.showATMList(agencias);
		}		
	}
	
	@SuppressLint("UseSparseArrays")
	private void showATMList(List<Agencia> list) throws SdlException {
		if (list == null) {
			list = new ArrayList<Agencia>();  
		}
		if (list.size() == 0) {
        	getInstance().speak("Não foi encontrado nenhum BDN próximo");
        	this.show("Não foi encontrado", "nenhum BDN próximo", Command.SOFT_ATM, Command.SOFT_RECHARGE);
		}
		else {
			int defaultID = CHOICE_SET_ID;
			int count = 0;
			currentCommand = Command.ATM;
			Vector<Choice> choices =  new Vector<Choice>();
			this.atms = new HashMap<Integer, Agencia>();
			
		    Vector<TTSChunk> chunks = new Vector<TTSChunk>();
		    TTSChunk ttsChunkText1 = new TTSChunk();
		    ttsChunkText1.setText("Escolha um B D N da lista a seguir. ");
		    ttsChunkText1.setType(SpeechCapabilities.TEXT);
		    chunks.add(ttsChunkText1);
			
			for (Agencia a : list) {
				StringBuilder sb = new StringBuilder();
				
				count++;
				
				String name = count + ") " + a.getNome();
				choices.add(this.createChoice(++defaultID, name, this.toVector(name, "Opção " + count, Integer.toString(count))));
				atms.put(defaultID, a);
				
				// spoken distance: integer part as kilometers, first three decimals as meters
				String distance = Double.toString(a.getDistancia());
				String kilometers = distance.substring(0, distance.indexOf("."));
				String meters = distance.substring(distance.indexOf(".") + 1);
				
				sb.append("Opção " + count);
				// Worked examples: 1.25 gives kilometers "1" and meters "25", padded to "250",
				// spoken as "a 1 quilometro  e 250 metros"; 0.5 gives "a 500 metros"; 2.0 has
				// meters "0", which is skipped, giving "a 2 quilometros".
				if (a.getDistancia() == 0) {
					sb.append(" neste local");
				}
				else {
					sb.append(" a ");
					if (! kilometers.equals("0")) {
						sb.append(kilometers).append(" ").append((kilometers.equals("1") ? "quilometro" : "quilometros")).append(" ");					
					}
					if (! meters.equals("0")) {
						if (! kilometers.equals("0")) {
							sb.append(" e ");
						}
						// Fraction digits beyond three are cut off, and one or two digits are
						// right-padded with zeros, so "5" and "50" both read as 500.
						if (meters.length() > 3) {
							meters = meters.substring(0, 3);
						}
						else if (meters.length() == 2) {
							meters = meters + "0";
						}
						else if (meters.length() == 1) {
							meters = meters + "00";
						}
						// Only "001" takes the singular form.
						sb.append(meters).append(" ").append((meters.equals("001") ? "metro" : "metros"));
					}
				}
				sb.append(". ");
				
				TTSChunk ttsChunkText = new TTSChunk();
			    ttsChunkText.setText(sb.toString());
			    ttsChunkText.setType(SpeechCapabilities.TEXT);
			    chunks.add(ttsChunkText);
			}
		         
			// Deleting and then creating under the same CHOICE_SET_ID replaces whichever list was
			// shown last. The interaction speaks all chunks, offers the set by both voice and
			// touch, and ends after Configuration.TIMEOUT.
			this.proxy.deleteInteractionChoiceSet(CHOICE_SET_ID, this.getNextCorrelationID());			
			this.proxy.createInteractionChoiceSet(choices, CHOICE_SET_ID, getInstance().getNextCorrelationID());
			
			Vector<Integer> choiceSetList = new Vector<Integer>();				
			choiceSetList.add(CHOICE_SET_ID);
			
			this.proxy.performInteraction(chunks, Command.ATM.getName(), choiceSetList, null, null, InteractionMode.BOTH, Configuration.TIMEOUT, this.getNextCorrelationID());
		}
	}
	
	private void executeATMSelectedChoice(PerformInteractionResponse response) throws SdlException {
		if (response.getChoiceID() != null) {
			
			if (atms != null) {
				if (atms.containsKey(response.getChoiceID())) {
			
					Agencia atm = atms.get(response.getChoiceID());
					// The navigation activity receives the coordinates as a "lat,lon" string in
					// the "coordenadas" extra; FLAG_ACTIVITY_NEW_TASK lets it start from a context
					// that is not an activity.
					String coordinates = atm.getLatitude() + "," + atm.getLongitude();
					
					this.show("Navegando ao BDN", "", Command.SOFT_ATM, Command.SOFT_VOLTAR);
					this.speak("Iniciando navegação no celular.");
			        
					Intent intent = new Intent(IntegradorApplication.getInstance(), LaunchNavigationActivity.class);
					intent.putExtra("coordenadas", coordinates);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);			
					IntegradorApplication.getInstance().startActivity(intent);
				}
			}
		}
	}
	
	/**
	 * Builds three fixed choices with IDs CHOICE_1 to CHOICE_3, each with several spoken
	 * spellings. showWelcome runs right after the request is sent, without waiting for the answer,
	 * which arrives later through onPerformInteractionResponse.
	 */
	private void onRechargeCommandInvoke() throws SdlException {
		currentCommand = Command.RECHARGE;
		Vector<Choice> choices =  new Vector<Choice>();
		choices.add(this.createChoice(CHOICE_1, "1) Vivo", this.toVector("1) Vivo", "1", "Opção 1", "vivo", "vivu")));
		choices.add(this.createChoice(CHOICE_2, "2) Tim", this.toVector("2) Tim", "2", "Opção 2", "tim", "thim", "tin", "teen")));
		choices.add(this.createChoice(CHOICE_3, "3) Claro", this.toVector("3) Claro", "3", "Opção 3", "claro", "claru")));

		this.proxy.deleteInteractionChoiceSet(CHOICE_SET_ID, this.getNextCorrelationID());			
		this.proxy.createInteractionChoiceSet(choices, CHOICE_SET_ID, getNextCorrelationID());
		
		this.proxy.performInteraction("Escolha uma operadora da lista a seguir.", Command.RECHARGE.getName(), Integer.valueOf(CHOICE_SET_ID), null , "Tempo encerrado", InteractionMode.BOTH, Configuration.TIMEOUT, getNextCorrelationID());
		this.showWelcome(false);
	}
	
	@SuppressLint("DefaultLocale")
	private void executeRechargeSelectedChoice(PerformInteractionResponse response) {
		String dial = null;
		
		if (response.getChoiceID().intValue() == CHOICE_1) {
			dial = "tel:*7000";
			Analytics.trackScreen("Ford_AppLink", "Recarga_Celular_Vivo");
		}
		else if (response.getChoiceID().intValue() == CHOICE_2) {
			dial = "tel:*237";
			Analytics.trackScreen("Ford_AppLink", "Recarga_Celular_Tim");			
		}
		else if (response.getChoiceID().intValue() == CHOICE_3) {
			dial = "tel:*237";
			Analytics.trackScreen("Ford_AppLink", "Recarga_Celular_Claro");
		}					
		
			if (dial == null) {
				return;
			}
		
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(dial));   
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		PackageManager pm = IntegradorApplication.getInstance().getPackageManager();
        // queryIntentActivities lists the activities that can handle the call intent; if none
        // belongs to that package, the intent stays implicit.
        List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
        
        // prefer the system dialer when it is available
        for (ResolveInfo info : list) {
            String pkgnam = info.activityInfo.packageName;
            if (pkgnam.toLowerCase().equals("com.android.phone")) {
                intent.setClassName(pkgnam, info.activityInfo.name);
                break;
            }
        }
        
		// Without the CALL_PHONE permission, the call, the lock-screen clearing and the recharge
		// flag are all skipped without notice.
		if (ActivityCompat.checkSelfPermission(IntegradorApplication.getContext(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
   			IntegradorApplication.getInstance().startActivity(intent);
   			
			LockScreenManager.clearLockScreen();
   			LockScreenManager.setRechargeCalled(true);
		}
	}
	
	/**
	 * Returns the current value and then advances it, so the first request gets 0, the next gets
	 * 1, and so on.
	 */
	private Integer getNextCorrelationID() {
		Integer result = correlationID;
		correlationID++;
		return result;
	}

    /**
     * Each command given becomes a soft button with that command's ID and name, typed as both text
     * and image; with no commands, the plain two-line overload is used. Both forms center the
     * text.
     */
    private void show(String line1, String line2, Command... softButtons) throws SdlException {

    	Vector<SoftButton> buttons = null;

	    if (softButtons != null && softButtons.length > 0) {
	    	buttons = new Vector<SoftButton>();
			for (Command command : softButtons) {
		    	SoftButton button = new SoftButton();
				button.setSoftButtonID(command.getID());
				button.setText(command.getName());
				button.setType(SoftButtonType.SBT_BOTH);
				buttons.add(button);
			}
	    }
	    
    	if (buttons != null) {
    		proxy.show(line1, line2, null, null, null, buttons, null, TextAlignment.CENTERED, getNextCorrelationID());
    	}
	    else {
	    	proxy.show(line1, line2, TextAlignment.CENTERED, getNextCorrelationID());
	    }
    }
    
    /**
     * Returns null rather than an empty vector for null or empty input; createCommand relies on
     * this to pick the addCommand overload that has no voice phrases.
     */
    private Vector<String> toVector(String... voiceCommands) {
    	Vector<String> vector = null;
    	
    	if (voiceCommands != null && voiceCommands.length > 0) {
    		vector = new Vector<String>();
    		for (String vr : voiceCommands) {
    			vector.add(vr);
    		}
    	}
    	
    	return vector;
    }
	
	/**
	 * Null text sends nothing to the proxy.
	 */
	private void speak(String text) throws SdlException {
        if (text == null || text == "") {
        }
        else {
        	proxy.speak(text, getNextCorrelationID());
        }
	}
	
	/**
	 * Each string becomes its own text chunk, and all chunks go out in one speak request under a
	 * single correlation ID.
	 */
	private void speak(String... texts) throws SdlException {
        if (texts == null || texts.length == 0) {
        }
        else {
        	Vector<TTSChunk> chunks = new Vector<TTSChunk>();
        	for (String text : texts) {
        		TTSChunk chunk = new TTSChunk();
        		chunk.setText(text);
        		chunk.setType(SpeechCapabilities.TEXT);
        		chunks.add(chunk);
        	}
        	proxy.speak(chunks, getNextCorrelationID());
        }
	}
	
	private void speak(List<String> texts) throws SdlException {
        if (texts == null || texts.size() == 0) {
        }
        else {
        	Vector<TTSChunk> chunks = new Vector<TTSChunk>();
        	for (String text : texts) {
        		TTSChunk chunk = new TTSChunk();
        		chunk.setText(text);
        		chunk.setType(SpeechCapabilities.TEXT);
        		chunks.add(chunk);
        	}
        	proxy.speak(chunks, getNextCorrelationID());
        }
	}
	
    private void createCommand(Command req, String... voiceCommands) throws SdlException {
    	Vector<String> voices = this.toVector(voiceCommands);    
    	if (voices != null) {
    		proxy.addCommand(req.getID(), req.getName(), voices, getNextCorrelationID());
    	}
    	else {
    		proxy.addCommand(req.getID(), req.getName(), getNextCorrelationID());
    	}
    }
    
	private Choice createChoice(Integer id, String menuName, Vector<String> vrCommands) {
    	Choice choice = new Choice();
    	choice.setChoiceID(id);
    	choice.setMenuName(menuName);
    	choice.setVrCommands(vrCommands);
    	return choice;
    }

}
