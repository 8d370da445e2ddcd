/*
 * Bootstraps the game client: it reads descriptor properties, loads and saves user settings, and
 * opens packet connections for the login, game and resource command sources. initSettings and
 * loadUserProperties run before anything that reads userProps, because getNetType and
 * switchNetwork depend on it. The proxy list travels from updateProxy to onData to readProxies, is
 * cached in the record store, and is replayed by loadUserProperties on the next start. handleMenu
 * later chooses a game server from that list. The connection callbacks show or hide a shared wait
 * overlay depending on whether any of the three connections still holds a ready packet. The static
 * helpers cache and rebind UI pages and build dialog and input data models.
 */
package com.ea.product;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.AddressCommand;
import unnamed.AuctionHandler;
import unnamed.BattleHandler;
import unnamed.ChannelType;
import unnamed.ChatHandler;
import unnamed.ChatPanel;
import unnamed.Command2;
import unnamed.CommandSource;
import unnamed.ConnectionListener;
import unnamed.DataProvider;
import unnamed.DebugConsole;
import unnamed.Actor;
import unnamed.FrameListener;
import unnamed.Game;
import unnamed.GameMain;
import unnamed.GameMenuHandler;
import unnamed.ItemController;
import unnamed.ItemSlot;
import unnamed.MapScreen;
import unnamed.MenuController;
import unnamed.MenuHandler;
import unnamed.MailController;
import unnamed.MidletHolder;
import unnamed.ModelCache;
import unnamed.Component;
import unnamed.PacketConnection;
import unnamed.PacketHandler;
import unnamed.PageView;
import unnamed.Painter;
import unnamed.PlayerScreen;
import unnamed.PropertyModel;
import unnamed.ResponseListener;
import unnamed.RootScreen;
import unnamed.SkillCommandHandler;
import unnamed.Task;
import unnamed.TaskFlyHandler;
import unnamed.TaskScheduler;
import unnamed.TileMapView;
import unnamed.TutorialGuide;

public class MainMIDlet extends MidletHolder implements ConnectionListener,
		ResponseListener, Task {

	/**
	 * Index 0 holds HTTP servers and index 1 holds socket servers, in the order readProxies fills
	 * them. handleMenu falls back to proxyServers[1][0] when no area match is found.
	 */
	private static String[][] proxyServers = { { "203.0.113.10:39999" },
			{ "203.0.113.10:29999" } };
	public static String initUrl = "203.0.113.10:4001/wap/cinit.jsp";
	private static String logonUrl = "login.example:13001/wap/clogon.jsp";

	public static String resUrl = "203.0.113.20:18001/wap/cres.jsp";

	/**
	 * Sent as the pgid query parameter when updateProxy requests the proxy list.
	 */
	private static int pageGroupId = 10;

	/**
	 * Becomes the first byte of the game connection's session id in handleMenu.
	 */
	public static byte protocolVersion = 10;
	public static String clientVersion = "1.0.3";
	public static String resourceVersion = "1.0";
	public static String textSuffix = " ";
	public static String channel = "001";

	public static String deviceId;
	public static String userAgent = "NokiaN73";

	public static int screenWidth;
	public static int screenHeight;

	public static String exitUrl = "portal.example";

	public static String officialUrl = "portal.example";

	public static String showUrl = "";
	public static CommandSource loginMenu;// "登录"
	public static CommandSource gameMenu;// "游戏"
	public static CommandSource resourceMenu;// "资源"

	/**
	 * initSettings resets both flags to false.
	 */
	private static boolean initialized = false;
	private static boolean ready = false;

	/**
	 * Built once by showWaitScreen and reused afterwards; it is re-added to the root when it has
	 * been detached.
	 */
	private static Component waitScreen;
	/**
	 * Set by the first switchNetwork call and never cleared here, so only one automatic switch
	 * happens per instance.
	 */
	private boolean networkSwitching = false;
	private boolean exitRequested = false;
	private boolean menuLocked = false;

	/**
	 * Maps an area id, taken from byte 1 of each 5-byte header, to that host's server list.
	 * readProxies keeps the first mapping per key, so entries loaded earlier from the record store
	 * win over later downloads.
	 */
	private static Hashtable proxyTable = new Hashtable();// proxy
	private boolean proxiesLoaded = false;

	/**
	 * Caches for loadDocument and loadResult, keyed by document name. clearCache empties only
	 * documentCache.
	 */
	private static Hashtable documentCache = new Hashtable();
	private static Hashtable resultCache = new Hashtable();

	/**
	 * Default button label and action used by buildFirmDialog; both arrays have one element so
	 * buildDialog's length check passes.
	 */
	private static String[] backLabels = { "返回" };
	private static String[] closeLabels = { "close" };

	public static PropertyModel userProps;
	public static PropertyModel gameProps;

	static {
		// Each source gets its connection later in handleMenu; isBusy checks all three.
		loginMenu = CommandSource.create("登录", (byte) 0,
				(byte) 1, -1,
				-1);
		gameMenu = CommandSource.create("游戏", (byte) 0,
				(byte) 1, -1,
				-1);

		resourceMenu = CommandSource.create("资源", (byte) 0,
				(byte) 1, -1,
				-1);
	}

	public final void initSettings() {
		Painter.rendering = false;
		initialized = false;
		ready = false;

		deviceId = Game.getInstance().getDeviceId();
		// readAppProperty yields "" for a missing property or the literal "null", so the built-in
		// default is kept in those cases.
		channel = "".equals(readAppProperty("Channel")) ? channel
				: readAppProperty("Channel");
		userAgent = "".equals(readAppProperty("UserAgent")) ? userAgent
				: readAppProperty("UserAgent");

		// The channel is read first so that a default URL gets the overridden channel appended,
		// e.g. channel "002" gives exitUrl + "/?cnl=002".
		exitUrl = "".equals(readAppProperty("ExitUrl")) ? exitUrl + "/?cnl="
				+ channel : readAppProperty("ExitUrl");
		officialUrl = "".equals(readAppProperty("OfficUrl")) ? officialUrl
				+ "/?cnl=" + channel : readAppProperty("OfficUrl");

		showUrl = "".equals(readAppProperty("ShowUrl")) ? showUrl
				: readAppProperty("ShowUrl");
		// Server addresses: the JAD names them (the built-in ones are not to be called).
		logonUrl = "".equals(readAppProperty("LogonUrl")) ? logonUrl : readAppProperty("LogonUrl");
		resUrl = "".equals(readAppProperty("ResUrl")) ? resUrl : readAppProperty("ResUrl");
		initUrl = "".equals(readAppProperty("InitUrl")) ? initUrl : readAppProperty("InitUrl");
		// This replaces only the first socket server; a later successful readProxies replaces the
		// whole array.
		proxyServers[1][0] = "".equals(readAppProperty("GameHost")) ? proxyServers[1][0] : readAppProperty("GameHost");

		// 文字模式
		String isText;

		// Unlike readAppProperty, this accepts an empty string, so an empty IsText sets textSuffix
		// to "".
		if ((isText = getAppProperty("IsText")) != null && !"null".equals(isText)) {
			textSuffix = isText;
		}

		screenWidth = Game.getInstance().getWidth();
		screenHeight = Game.getInstance().getHeight();
		// Registration goes through registerHandler, so GameMain joins the frame loop and/or the
		// packet listeners depending on the interfaces it implements.
		registerHandler(GameMain.INSTANCE);
	}

	/**
	 * getAppProperty is called again for each check, and "" stands for both absent and "null".
	 */
	private String readAppProperty(String string) {
		String property = "";
		if (getAppProperty(string) != null
				&& !"null".equals(getAppProperty(string))) {
			property = getAppProperty(string);
		}
		return property;
	}

	public static boolean isDebug() {
		return false;
	}

	public static boolean isTestMode() {
		return false;
	}

	/**
	 * Each handler is registered by type in registerHandler, and frame listeners are added in the
	 * order listed.
	 */
	public final void registerMenus() {
		// 注册帮助
		registerHandler(TutorialGuide.INSTANCE);

		// 注册菜单系统
		registerHandler(MenuHandler.INSTANCE);
		registerHandler(MenuController.INSTANCE);

		registerHandler(GameMenuHandler.instance);

		// 注册邮件系统
		registerHandler(MailController.INSTANCE);

		// 注册飞行系统
		registerHandler(TaskFlyHandler.INSTANCE);

		// 注册物品
		registerHandler(ItemController.instance);

		// 注册战斗
		registerHandler(BattleHandler.instance);

		// 注册技能
		registerHandler(SkillCommandHandler.instance);

		// 注册聊天
		registerHandler(ChatHandler.instance);

		// 注册拍卖行
		registerHandler(AuctionHandler.instance);
	}

	/**
	 * One object may implement both interfaces and is then added to both lists.
	 */
	private static void registerHandler(Object handler) {
		if (handler instanceof FrameListener) {
			Game.loop().addFrame((FrameListener) handler);
		}
		if (handler instanceof PacketHandler) {
			CommandSource.instance.addListener((PacketHandler) handler);
		}
	}

	public final void loadStyle() {
		Game.applyStyle("style.gcss");
	}

	/**
	 * Passing true builds the overlay from cnct.bxml on first use and reuses it afterwards.
	 * Passing false detaches it and cancels its refresher task.
	 */
	private static void showWaitScreen(boolean enable) {
		if (enable) {
			if (waitScreen == null) {
				String INTERNET = "cnct";

				Component root = Game.openPage(INTERNET + ".bxml", null);
				if (root.getText() == null) {
					root.setText(INTERNET);
				}
				waitScreen = Game.showOverlay(20000, root, null);
			} else if (!waitScreen.isShown()) {
				Game.getRoot().addItem(waitScreen);
			}

			// This pins a 40x40 box to the top-right corner; for example, a width of 240 gives x =
			// 200.
			Game.getInstance().setBounds(screenWidth - 40, 0, 40, 40);
		} else if (waitScreen != null) {
			waitScreen.removeFromParent();
			TaskScheduler.main.cancel(((PageView) waitScreen).refresher);
		}
	}

	/**
	 * The method toggles netset between httpd and httpa, persists the change right away, and tells
	 * the user which type is now active, followed by the caller's tip.
	 */
	private void switchNetwork(String tip) {
		if (networkSwitching)
			return;
		networkSwitching = true;

		String currentType = userProps.getString("netset");
		String newType = currentType.equals("httpd") ? "httpa" : "httpd";
		userProps.put("netset", newType);
		saveProperties();
		tip = "检测到当前联网方式不稳定，已为您自动修改为"
				+ ChannelType.mobileType.getAttr(newType, "name")
				+ "，如需手动设置可在当前页面设置中修改。"
				+ tip;
		Game.showMessage(tip);
	}

	/**
	 * While no connection is busy, the overlay is hidden only when the packet, or any child of a
	 * root packet, lacks versionCode 25867 and minor is not negative.
	 */
	public final void onReceived(Command2 packet) {
		if (!isBusy()) {
			Command2[] children = packet.data.getItems();
			if (packet.isRoot() && children != null) {
				boolean b = false;
				int i = 0;
				for (int length = children.length; i < length; ++i) {
					if (25867 == children[i].versionCode()) {
						b = true;
						break;
					}
				}
				if (!b && packet.minor >= 0)
					showWaitScreen(false);
			} else if (25867 != packet.versionCode() && packet.minor >= 0)
				showWaitScreen(false);
		}
		if (!menuLocked) {
			menuLocked = true;
		}
	}

	/**
	 * A timeout switches network and returns without showing s. A disconnect while a MapScreen
	 * exists returns silently. noConnect resets the game and then still shows the message.
	 */
	public final void onError(Throwable t, Object type, String s) {
		DebugConsole.logError(s, t);

		if (!isBusy()) {
			showWaitScreen(false);
		}

		if ("timeout".equals(type)) {
			switchNetwork("请重试");
			return;
		} else if ("noConnect".equals(type)) {
			GameMain.INSTANCE.resetGame();
		} else if ("disconnect".equals(type) && MapScreen.instance != null) {
			return;
		}

		PageView activePage = Game.getRoot().getCurrentPage();
		if (activePage != null) {
			// This skips the message when the current page already has it selected, which avoids
			// showing the same text twice.
			if (!s.equals(activePage.getSelectedItem())) {
				Game.showMessage(s);
			}
		} else {
			Game.showMessage(s);
		}
	}

	/**
	 * Only kind -4 is handled; its payload string is shown as a message.
	 */
	public final void onSent(Command2 command) {
		int commandKind = command.kind;
		switch (commandKind) {
		case -4:
			Game.showMessage(command.readString());
		}
	}

	public final void onConnect() {
		if (isBusy()) {
			showWaitScreen(true);
		}
	}

	/**
	 * The guard makes the first disconnect the only one that sets exitRequested and clears
	 * menuLocked.
	 */
	public final void onDisconnect() {
		if (!exitRequested) {
			exitRequested = true;
			menuLocked = false;
		}
	}

	public final void onRemoved(int changedId) {
	}

	public final boolean execute(int tick) {
		return false;
	}

	/**
	 * Each source counts as busy only when it already has a parent connection and that connection
	 * reports a ready packet.
	 */
	private static boolean isBusy() {
		if (loginMenu.getParent() != null
				&& loginMenu.getParent().hasReadyPacket()
				|| gameMenu.getParent() != null
				&& gameMenu.getParent().hasReadyPacket()
				|| resourceMenu.getParent() != null
				&& resourceMenu.getParent().hasReadyPacket()) {
			return true;
		}
		return false;
	}

	/**
	 * The login source gets its connection and then falls through as the resource source, so one
	 * login call wires both the login and resource connections. The game source is wired
	 * independently.
	 */
	public static void handleMenu(CommandSource menu) {

		if (menu == loginMenu) {
			PacketConnection connection = PacketConnection
					.create(getNetType());
			connection.setHost(logonUrl);
			connection.setName(menu.getName());
			connection
					.setListener((MainMIDlet) MidletHolder.getMidlet());
			menu.setParent(connection);
			// logging in also sets up the resource connection
			menu = resourceMenu;
		}
		if (menu == gameMenu) {
			PacketConnection connection = PacketConnection.create(2);
			String proxy;
			String[] servers;
			// With one server for the area, that server is used. Otherwise the first socket server
			// that also appears in the area's list wins, e.g. sockets {A,B} and area {C,B} give B,
			// and with no overlap proxyServers[1][0] is used.
			if (proxyTable != null
					&& (servers = (String[]) proxyTable.get(new Integer(
							GameMain.INSTANCE.areaId))) != null) {
				if (servers.length == 1) {
					proxy = servers[0];
				} else {
					String[] sokets = proxyServers[1];
					int length = sokets.length;
					search: {
						int i = 0;
						while (i < length) {
							int j = 0;
							while (j < servers.length) {
								if (sokets[i].equals(servers[j])) {
									proxy = servers[j];
									break search;
								}
								++j;
							}
							++i;
						}
						proxy = proxyServers[1][0];
					}
				}
			} else {
				proxy = proxyServers[1][0];
			}

			connection.setHost(proxy);
			connection.setName(menu.getName());
			connection
					.setListener((MainMIDlet) MidletHolder.getMidlet());
			// The five session bytes are protocolVersion, area, line and two 255 bytes. The int
			// ids are narrowed to a byte, so 300 becomes 44.
			connection.setSessionId(new byte[] { protocolVersion,
					(byte) GameMain.INSTANCE.areaId,
					(byte) GameMain.INSTANCE.lineId, (byte) 255, (byte) 255 });
			menu.setParent(connection);
		} else if (menu == resourceMenu) {
			PacketConnection connection = PacketConnection.create(getNetType());
			connection.setName(menu.getName());
			connection.setHost(MainMIDlet.resUrl);
			connection
					.setListener((MainMIDlet) MidletHolder.getMidlet());
			connection.cipherMode = -1;
			connection.batchSize = 10;
			menu.setParent(connection);
			// The command (101, 11) becomes ModelCache's remote loader, and (101, 12) is also
			// created; both start not ready.
			ModelCache.INSTANCE.remoteLoader = resourceMenu.createCommand(
					(byte) 101, (byte) 11).setReady(false);
			resourceMenu.createCommand((byte) 101, (byte) 12).setReady(false);
		}
	}

	public static void closeMenu() {
		gameMenu.notifyParent();
	}

	// 取得代理列表
	public final void updateProxy() {
		// Once proxiesLoaded is set by a successful onData, later calls send nothing.
		if (!proxiesLoaded) {
			AddressCommand addressCommand = new AddressCommand("更新代理列表", 0);
			addressCommand.setNetType(getNetType());
			addressCommand.setListener(this);
			addressCommand.request(0, initUrl + "?pgid=" + pageGroupId,
					null, false);
		}
	}

	/**
	 * Precondition: userProps must be loaded. The netset value, e.g. "httpa", is looked up in
	 * ChannelType and its "id" attribute is parsed as an int.
	 */
	public static int getNetType() {
		String netSet = userProps.getString("netset");
		ChannelType channelType = (ChannelType) ChannelType.mobileType;
		return Integer.parseInt(channelType.getAttr(netSet, "id"));
	}

	/**
	 * Record layout: one skipped UTF string, a count and that many socket servers, a count and
	 * that many HTTP servers, then per host an IP count with UTF addresses and a header count with
	 * 5-byte headers. Any read failure returns false after logging, but arrays already replaced
	 * stay replaced.
	 */
	private static boolean readProxies(DataInputStream bufferReader) {
		try {
			bufferReader.readUTF();

			int socketServersSize = bufferReader.readInt();
			DebugConsole.logInfo("socketServersSize=" + socketServersSize);
			proxyServers[1] = new String[socketServersSize];
			for (int i = 0; i < socketServersSize; i++) {
				proxyServers[1][i] = bufferReader.readUTF();
				DebugConsole.logInfo(proxyServers[1][i]);
			}

			int httpServersSize = bufferReader.readInt();
			DebugConsole.logInfo("httpServersSize=" + httpServersSize);
			proxyServers[0] = new String[httpServersSize];
			for (int i = 0; i < httpServersSize; i++) {
				proxyServers[0][i] = bufferReader.readUTF();
				DebugConsole.logInfo(proxyServers[0][i]);
			}

			int hostSize = bufferReader.readInt();
			for (int i = 0; i < hostSize; i++) {
				// ipsSize
				int ipsSize = bufferReader.readInt();
				String[] servers = new String[ipsSize];
				for (int j = 0; j < ipsSize; j++) {
					String u = bufferReader.readUTF();
					servers[j] = u;
					DebugConsole.logInfo("servers[j] " + u);
				}

				int headersSize = bufferReader.readInt();
				for (int j = 0; j < headersSize; j++) {
					byte[] header = new byte[5];
					bufferReader.readFully(header);
					DebugConsole.logInfo("header " + header[0] + "_"
							+ header[1] + "_" + header[2]);
					// Byte 1 of the header is the key, boxed from a signed byte, and every header
					// of this host maps to the same servers array.
					if (!proxyTable.containsKey(new Integer(header[1]))) {
						proxyTable.put(new Integer(header[1]), servers);
					}

				}
			}

			return true;
		} catch (Exception e) {
			DebugConsole.logError("createProxyAddresses", e);
			return false;
		}

	}

	/**
	 * Only update type 0, the proxy list, is handled. The raw bytes are persisted only after they
	 * parse, so loadUserProperties can replay them on the next start.
	 */
	public final void onData(int updateType, byte[] data) {
		DataInputStream is = new DataInputStream(new ByteArrayInputStream(data));
		switch (updateType) {
		case 0:
			if (readProxies(is)) {

				proxiesLoaded = true;
				// 保存
				ModelCache.saveToStore("proxy", data);
			}
			break;
		}
	}

	/**
	 * A timeout on the proxy request (type 0) switches network. A timeout on type -99 also
	 * switches and then calls getPhoneNumber again.
	 */
	public final void onFailure(int updateType, Throwable t, Object type, String s) {
		DebugConsole.logError(s, t);

		switch (updateType) {
		case 0:
			if ("timeout".equals(type)) {
				switchNetwork("");
			}
			break;	
		case -99:
			if ("timeout".equals(type)) {
				switchNetwork("");
				getPhoneNumber();
				return;
			}
			break;
		
		}

	}

	// 取用户属性
	public static void loadUserProperties() {
		try {
			InputStream is = ModelCache.openRmsResource("user.bprp");
			if (is != null) {
				userProps = (PropertyModel) ModelCache.INSTANCE.fromStream(is);
			}

			// When no saved file exists, defaults are built: httpa networking, high flux, display
			// flags copied from mobile.bprp where "1" becomes true, and the current versions. They
			// are saved at once.
			if (userProps == null) {
				userProps = PropertyModel.create("user.bprp");
				userProps.put("netset", "httpa");
				userProps.put("fluxset", "high");
				PropertyModel mobile = (PropertyModel) ModelCache.INSTANCE
						.lookupModel("mobile.bprp");
				userProps.put("uophpmp", TileMapView.formatBoolean(mobile.getString("uophpmp").equals("1")));
				userProps.put("uopmap", TileMapView.formatBoolean(mobile.getString("uopmap").equals("1")));
				userProps.put("uopname", mobile.getString("uopname"));
				userProps.put("uopanmt", mobile.getString("uopanmt"));
				userProps.put("uopbs", TileMapView.formatBoolean(mobile.getString("uopbs").equals("1")));
				userProps.put("uopam", TileMapView.formatBoolean(mobile.getString("uopam").equals("1")));
				userProps.put("uopfm", TileMapView.formatBoolean(mobile.getString("uopfm").equals("1")));
				userProps.put("uopwlm", TileMapView.formatBoolean(mobile.getString("uopwlm").equals("1")));
				userProps.put("uopmam", TileMapView.formatBoolean(mobile.getString("uopmam").equals("1")));
				userProps.put("uosys", TileMapView.formatBoolean(mobile.getString("uosys").equals("1")));

				userProps.put("ocver", clientVersion);
				userProps.put("rver", resourceVersion);
				saveProperties();
			}

			// These copy the stored flags and indices into static fields of the map, actor and
			// chat classes. Integer.parseInt throws on a non-numeric value, and the outer catch
			// then only logs it.
			MapScreen.showPanel = TileMapView.parseBoolean(userProps
					.getString("uophpmp"));
			MapScreen.showMinimap = TileMapView.parseBoolean(userProps
					.getString("uopmap"));
			MapScreen.stageIndex = Integer.parseInt(userProps
					.getString("uopname"));
			MapScreen.levelIndex = Integer.parseInt(userProps
					.getString("uopanmt"));
			Actor.overlayEnabled = TileMapView.parseBoolean(userProps
					.getString("uopbs"));
			ChatPanel.channelsEnabled = TileMapView.parseBoolean(userProps
					.getString("uopam"));
			ChatPanel.showFaction = TileMapView.parseBoolean(userProps
					.getString("uopfm"));
			ChatPanel.showWorld = TileMapView.parseBoolean(userProps
					.getString("uopwlm"));
			ChatPanel.showMap = TileMapView.parseBoolean(userProps
					.getString("uopmam"));
			ChatPanel.showSystem = TileMapView.parseBoolean(userProps
					.getString("uosys"));
			
			// This replays the proxy list persisted by onData, filling proxyTable before any
			// download.
			InputStream proxyInputStream =  ModelCache.openRmsResource("proxy");
			if(proxyInputStream!=null){
				readProxies(new DataInputStream(proxyInputStream));
			}
			
			
			String ocver = userProps.getString("ocver");
			// When the stored client version differs, cached record-store resources are deleted.
			// The new ocver is put into userProps here but not saved.
			if (!(ocver.equals(clientVersion))) {
				userProps.put("ocver", clientVersion);
				ModelCache.deleteRmsResources();
			}
			resourceVersion = userProps.getString("rver");

		} catch (Exception e) {
			DebugConsole.logError("载入userProperty", e);
		}
	}

	/**
	 * Serialises userProps into a byte array and stores it under user.bprp, the same name
	 * loadUserProperties reads. Failures are only logged.
	 */
	public static void saveProperties() {
		try {
			PropertyModel model = userProps;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			model.writeTo(new DataOutputStream(out));
			ModelCache.saveToStore("user.bprp", out.toByteArray());
		} catch (Exception e) {
			DebugConsole.logError("saveProperties", e);
		}
	}

	public static void loadGameProperties() {
		try {
			gameProps = (PropertyModel) ModelCache.INSTANCE
					.lookupModel("game.bprp");
		} catch (Exception e) {
			DebugConsole.logError("loadProperties", e);
		}
	}

	/**
	 * A stored phonenum is returned as is. Otherwise a number is fetched; when none arrives, the
	 * fixed fallback is stored and saved so later calls return it without fetching.
	 */
	public static String getPhoneNumber() {
		String phone = userProps.getString("phonenum");
		if (phone == null) {
			phone = AddressCommand.fetchPhoneNumber(getNetType(),
					(MainMIDlet) MidletHolder.getMidlet());
			if (phone == null) {
				phone = "11111111111";
			}
			userProps.put("phonenum", phone);
			saveProperties();
		}
		return phone;
	}

	/**
	 * Listeners are detached from the end backwards before the vector is emptied; resultCache is
	 * left untouched.
	 */
	public static void clearCache() {
		if (documentCache != null) {
			documentCache.clear();
		}

		if (PlayerScreen.current != null) {
			DataProvider datas = PlayerScreen.current;
			if (datas.listeners != null) {
				for (int i = datas.listeners.size() - 1; i >= 0; i--) {
					((Component) datas.listeners.elementAt(i))
							.setHandler((DataProvider) null);
				}
				datas.listeners.removeAllElements();
			}
		}
	}

	/**
	 * Attribute 65 controls reuse. On a first load it is cached unless it is "nocache". On a hit,
	 * "cache" rebinds the cached root to data, "cacheclone" opens a fresh copy that is not cached,
	 * and any other value returns the cached root without data.
	 */
	public static RootScreen loadDocument(String name, DataProvider data) {
		RootScreen root = (RootScreen) documentCache.get(name);
		if (root == null) {
			// The overlay wraps only the uncached open, because that is the slow step.
			showWaitScreen(true);
			root = Game.openDocument(name + ".bxml", data);
			showWaitScreen(false);
			if (root.getText() == null) {
				root.setText(name);
			}

			if (!root.getAttribute(65).equals("nocache")) {
				documentCache.put(name, root);
			}
		} else if (root.getAttribute(65).equals("cache")) {
			root.notifyHandlers(data);
			root.setHandler(data);
		} else if (root.getAttribute(65).equals("cacheclone")) {
			root = Game.openDocument(name + ".bxml", data);
		} 

		if (root.getText() == null)
			root.setText(name);

		return root;
	}

	/** The game properties (game.bprp) read by key, e.g. the label colours "npccl", "petcl". */
	public static final class Settings {
		public final String get(String key) {
			return gameProps.getString(key);
		}
	}

	/**
	 * Shared read-only accessor; get reads gameProps, so loadGameProperties must run before it.
	 */
	public static final Settings settings = new Settings();

	/**
	 * Each key of the property file becomes one row with id and action set to the key, name set to
	 * the value and value set to true; rows are bound under "opts" in key order.
	 */
	public static DataProvider buildOptions(String fileName) {
		DataProvider data = new DataProvider();
		PropertyModel optionsProps = PropertyModel.load(fileName);
		Vector optionKeys = optionsProps.getKeys();

		for (int i = 0; i < optionKeys.size(); i++) {
			DataProvider op = new DataProvider();
			op.setValue("id", optionKeys.elementAt(i).toString());
			op.setValue("action", optionKeys.elementAt(i).toString());
			op.setValue("name", optionsProps.getString(optionKeys.elementAt(i)
					.toString()));
			op.setBoolean("value", true);
			data.bindCell("opts", op);
		}
		return data;
	}

	public static PageView getCachedResult(String name) {
		return (PageView) resultCache.get(name);
	}

	/**
	 * show selects between openResult and openPage on a miss. On a hit, a view already in the root
	 * is replaced by a fresh page so the same instance is never added twice; otherwise the same
	 * "cache" and "cacheclone" rules as loadDocument apply.
	 */
	public static PageView loadResult(String name, DataProvider data,
			boolean show) {
		PageView view = getCachedResult(name);
		if (view == null) {
			if (show) {
				view = Game.openResult(name + ".bxml", data);
				if (!view.getAttribute(65).equals("nocache")) {
					resultCache.put(name, view);
				}
			} else {
				view = (PageView) Game.openPage(name + ".bxml", data);
				if (!view.getAttribute(65).equals("nocache")) {
					resultCache.put(name, view);
				}
			}
		} else {
			if (Game.getRoot().containsPage(view)) {
				view = (PageView) Game.openPage(name + ".bxml", data);
			} else if (view.getAttribute(65).equals("cache")) {
				view.notifyHandlers(data);
				view.setHandler(data);
			} else if (view.getAttribute(65).equals("cacheclone")) {
				view = (PageView) view.copy(data);
			}
			if (show) {
				Game.getRoot().addItem(view);
			}
		}

		if (view.getText() == null) {
			view.setText(name);
		}

		return view;
	}

	/**
	 * Removes every root item with id 41.
	 */
	public static void refreshScreen() {
		RootScreen pageView = Game.getRoot();
		pageView.removeItemsWithId(41);

	}

	/**
	 * id and action are both the key, and name is the property value for that key.
	 */
	public static DataProvider buildItem(PropertyModel props, String key) {
		DataProvider data = new DataProvider().setValue("id", key).setValue(
				"name", props.getString(key));
		data.setValue("action", key);
		return data;
	}

	public static DataProvider buildTagItem(String image, String key,
			String action) {
		DataProvider data = new DataProvider().setValue("id", key).setValue(
				"tag", key).setValue("name", image).setValue("action", action);

		return data;
	}

	public static DataProvider buildNamedItem(String image, String key) {
		DataProvider data = new DataProvider().setValue("id", key).setValue(
				"name", image);
		data.setValue("action", key);
		return data;
	}

	public static InputStream openCxml(String resource) {
		return ModelCache.openResource(resource + ".cxml");
	}

	public static PageView buildFirmDialog(String message) {

		return buildDialog(message, backLabels, closeLabels);
	}

	/**
	 * Buttons are added only when labels is non-null and matches commands in length; they are
	 * given ids bt0, bt1 and so on and bound under "buttoms". The result is shown as the firm
	 * page.
	 */
	public static PageView buildDialog(String mess, String[] labels,
			String[] commands) {
		DataProvider data = new DataProvider();

		data.setValue("mess", mess);
		if ((labels != null) && (labels.length == commands.length)) {
			for (int i = 0, n = commands.length; i < n; i++) {
				DataProvider tmp = new DataProvider();
				tmp.setValue("id", "bt" + i);
				tmp.setValue("name", labels[i]);
				tmp.setValue("action", commands[i]);

				data.bindCell("buttoms", tmp);
			}
		}
		return loadResult("firm", data, true);
	}

	public static void buildInput(String type, int canUseNum) {
		buildInputWithMax(type, canUseNum, 1000);
	}

	/**
	 * The type sets the field's digit limit and its action, e.g. "aupr" gives 6 digits with action
	 * inpr. An unknown type sets only bid, inum and numax.
	 */
	public static void buildInputWithMax(String type, int canUseNum,
			int maxValue) {
		DataProvider data = new DataProvider();
		data.setValue("bid", type);
		if ("inpu".equals(type)) {
			data.setInt("mxsz", 2);
			data.setValue("txt", "数量:");
			data.setValue("act", "incn");
		} else if ("innm".equals(type)) {
			data.setInt("mxsz", 3);
			data.setValue("txt", "数量:");
			data.setValue("act", "innm");
		} else if ("iget".equals(type)) {
			data.setInt("mxsz", 2);
			data.setValue("txt", "数量:");
			data.setValue("act", "inca");
		}else if ("auct".equals(type)) {
			data.setInt("mxsz", 2);
			data.setValue("txt", "数量:");
			data.setValue("act", "inau");
		} else if ("aupr".equals(type)) {
			data.setValue("txt", "价钱:");
			data.setInt("mxsz", 6);
			data.setValue("act", "inpr");
		}else if ("oauc".equals(type)) {
			data.setValue("txt", "价钱:");
			data.setInt("mxsz", 8);
			data.setValue("act", "inpr");
		}else if ("wbse".equals(type)) {
			data.setInt("mxsz", 2);
			data.setValue("txt", "数量:");
			data.setValue("act", "wbse");
		}else if ("gbuy".equals(type)) {
			data.setInt("mxsz", 2);
			data.setValue("txt", "数量:");
			data.setValue("act", "inga");
		}else if ("iback".equals(type)) {
			data.setInt("mxsz", 2);
			data.setValue("txt", "数量:");
			data.setValue("act", "ibak");
		} 
		data.setInt("inum", canUseNum);
		data.setInt("numax", maxValue);
		loadResult("inpu", data, true);
	}

	/**
	 * An empty value, a zero, or a value above the slot's num each show a message and return
	 * false; for example, "5" against num 3 shows NUM_MES1. The value is parsed as a short.
	 */
	public static boolean checkNumber(String value, ItemSlot data) {
		if ("".equals(value)) {
			buildFirmDialog(Game.getString("NUM_MES"));
			return false;
		} else {
			short number = Short.parseShort(value);
			if (number == 0) {
				buildFirmDialog(Game.getString("NUM_MES2"));
				return false;				
			} else if (number > data.getShort("num")) {
				buildFirmDialog(Game.getString("NUM_MES1"));
				return false;
			}
			return true;
		}
	}

	public MainMIDlet() {
	}
}
