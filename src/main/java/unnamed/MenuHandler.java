/*
 * Handles menu actions and server replies for role selection and creation, faction member lists,
 * reputation pages, line switching and item descriptions. handle takes an action name and
 * arguments from the UI and either sends a command through the shared commandSource, opens a
 * screen or dialog, or returns true to pass the action on. Which branch runs depends first on the
 * action, then on the text of the top layer or root screen. accepts reads server packets by
 * versionCode and updates the player, caches and open screens. Paging, target and line fields let
 * a later action or reply reuse what an earlier one stored.
 */
package unnamed;

import com.ea.product.MainMIDlet;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * INSTANCE holds the object whose fields carry the session state. The helpers that only send
 * commands are static and go through commandSource.
 */
public final class MenuHandler implements PacketHandler, FrameListener {
	
	/**
	 * Every outgoing command in this class is built from this source. createCommand takes two byte
	 * codes and dispatch sends the result. The value is captured once when the class initialises,
	 * so MainMIDlet.gameMenu must already be set by then.
	 */
	private static CommandSource commandSource = MainMIDlet.gameMenu;
	public static final MenuHandler INSTANCE = new MenuHandler();
	/**
	 * Compared on the "rlif" screen with the "name" value of the focused row to choose a hint.
	 * Indexes 0 to 4 pick the STR, AGI, HAD, GEST and LUCK hint keys in that order.
	 */
	private static final String[] attrNames = new String[]{"力量","敏捷","体质","智力","幸运"};
	/**
	 * Matched against the player's "job" value on "rlif". Entries 0 and 3 share one hint set,
	 * entry 1 swaps in ROLE_STR_2, and entry 2 swaps in ROLE_AGI_2.
	 */
	private static final String[] jobNames = new String[]{"学徒","武士","游侠","祭祀" };
	/**
	 * Keys in roleData for the skin buttons. A skin value minus one gives the index here, so "01"
	 * is index 0 and "03" is index 2.
	 */
	public static final String[] skinTypes = new String[] {"whte", "yelo", "blak" };
	/**
	 * Keys in roleData for the hair buttons. The values "01" to "06" map to indexes 0 to 5.
	 */
	public static final String[] hairTypes = new String[] {"rska", "rskb", "rskc", "rskd", "rske", "rskf" };
	/**
	 * Maps a property key such as "sex_1" or "hair_2" to its array of frame names. It is created
	 * while reply 513 builds placeholders and read by getFrameName, so the creation buttons need
	 * that reply first.
	 */
	public Hashtable frameCache = null;
	/**
	 * Provider behind the role list screens. It is recreated on each role list reply and cleared
	 * on login, so the rsel and cjjs branches depend on a list having arrived.
	 */
	private DataProvider roleData = null;
	/**
	 * Role last picked with rsel, and null after a new list arrives. The code treats a detached
	 * role as an empty slot for creating a role, and any other role as an existing character.
	 */
	private PlayerScreen currentRole = null;
	/**
	 * Appearance choices for a new role, sent with the create command. hair and skin hold
	 * two-digit strings whose number minus one indexes hairTypes and skinTypes.
	 */
	public String sex = "fmale";
	public String hair = "01";
	public String skin = "01";
	/**
	 * Last reputation offset computed by computePageOffset and sent by sendShort.
	 */
	private int pageOffset;
	/**
	 * Set when entering a line and on reply 516. gooltm subtracts it from the current time to show
	 * the online duration.
	 */
	public long lastLoginTime;
	/**
	 * Sort key for faction list requests: "flevel", "grade", "bgong" or "online". Page turns and
	 * refresh replies resend it so the order stays the same.
	 */
	private String pendingKey;
	/**
	 * One-based page of the faction list. With pageTotal and pageSize from reply 3075, the row
	 * offset sent is (currentPage - 1) * pageSize.
	 */
	private int currentPage;
	private int pageTotal;
	private int pageSize;
	/**
	 * Member id chosen when the faction menu was opened. Every later member action sends it.
	 */
	private int targetId;
	/**
	 * Line picked with goline. chlne connects to it, and reply 536 makes it the current line.
	 */
	private int lineId;
	/**
	 * Reply 505 reads one integer per name in exactly this order, so the order must match what the
	 * server writes.
	 */
	private String[] statNames = new String[] { "hp", "maxhp", "mp", "maxmp", "vim", "mxvim", "strth", "agil", "habit",
			"gest", "luck", "miatt", "maatt", "def", "atpow", "power", "fastn", "rblow" };
	/**
	 * Suit definitions keyed by suit id. Reply 498 fills it, buildTooltip reads it and
	 * clearSuitCache empties it.
	 */
	private static Hashtable suitCache = new Hashtable();

	public final void onAdded() {
	}

	@Override
	public final boolean handle(Object action, Object[] args) {
		String name;
		
		if ("delfa".equals(action)) {
			// Sent when the dialog built for "desty" is confirmed with its "delfa" button.
			commandSource.createCommand((byte) 12, (byte) 2).dispatch();
			return false;
		}
		
		else if ("fafl".equals(action)) {
			// Each sort choice stores its key so later page turns and refreshes keep the same
			// order, then it requests the current page again.
			pendingKey = "flevel";
			sendPageRequest(getPageOffset(), pendingKey);
			return false;
		}
		
		else if ("fagr".equals(action)) {
			pendingKey = "grade";
			sendPageRequest(getPageOffset(), pendingKey);
			return false;
		}
		
		else if ("fabg".equals(action)) {
			pendingKey = "bgong";
			sendPageRequest(getPageOffset(), pendingKey);
			return false;
		}
		
		else if ("gofact".equals(action)) {
			RootScreen data;
			String key = args[0].toString();
			// Opening the list resets paging to page 1 of 1 and requests offset 0 of the "online"
			// list. Reply 3075 then sets the real totals.
			if ("falt".equals(key)) {
				currentPage = 1;
				pageTotal = 1;
				DataProvider param = new DataProvider();
				param.setInt("mnum", 16);
				param.setInt("cpage", currentPage);
				param.setInt("apage", pageTotal);
				pendingKey = "online";
				sendPageRequest(0, pendingKey);
				data = MainMIDlet.loadDocument("falt", param);
			} else if ("tosta".equals(key)) {
				commandSource.createCommand((byte) 12, (byte) 10).dispatch();
				return false;
			} else if ("leve".equals(key)) {
				// Sends the player's own role id with command 12/7, the same command the kick
				// option sends for another member.
				sendIndex(PlayerScreen.current.getRoleId());
				return false;
			} else if ("desty".equals(key)) {
				// The dialog's second button fires "delfa", which sends command 12/2.
				String fanaText = PlayerScreen.current.getString("fana");
				MainMIDlet.buildDialog(Game.formatText("FACTION_DIS", new String[] { fanaText }), new String[] { "返回", "解散" }, new String[] { "close", "delfa" });
				return false;
			} else if ("fwch".equals(key)) {
				// The screen gets mnum 16, and reply 3089 fills its five rows.
				DataProvider param = new DataProvider();
				param.setInt("mnum", 16);
				commandSource.createCommand((byte) 12, (byte) 17).dispatch();
				data = MainMIDlet.loadDocument("fwch", param);
			}
			else {
				return false;
			}
			
			// Only the falt and fwch keys reach this line, and both set data; every other key has
			// already returned.
			data.showDisplay();
			return false;
		}
		
		else if ("gorole".equals(action)) {
			String key = (String) args[0];
			// Entering a line records the login time, line id and server name from the arguments.
			// It then switches the menu to commandSource and sends command 2/1 with the session
			// key, the same command reply 515 sends.
			if ("rllt".equals(key)) {
				lastLoginTime = System.currentTimeMillis();
				GameMain.INSTANCE.lineId = Integer.parseInt(args[1].toString());
				GameMain.INSTANCE.serverName = args[2].toString();
				MainMIDlet.handleMenu(commandSource);
				commandSource.setParam1(GameMain.INSTANCE.userId);
				commandSource.createCommand((byte) 2, (byte) 1).writeString(MainMIDlet.loginMenu.getSessionKey())
						.dispatch();
			} else if ("rlif".equals(key)) {
				// pnum starts at 1 if unset. The screen opens on team 1 text, and tupg cycles pnum
				// afterwards.
				if (PlayerScreen.current.getValue("pnum") == null) {
					PlayerScreen.current.setValue("pnum", "1");
				}

				PlayerScreen.current.setValue("ct", "true");
				PlayerScreen.current.setValue("t1", PlayerScreen.current.getState().getAttrText("team", "1").iterate(null));
				RootScreen data = MainMIDlet.loadDocument(key, PlayerScreen.current);
				data.showDisplay();
			}
			return false;
		}
		
		else if ("gorepu".equals(action)) {
			String key2 = (String) args[0];
			if ("repu".equals(key2)) {
				PlayerScreen.current.setInt("cpage", 1);
				PlayerScreen.current.setInt("apage", 1);
				RootScreen data = MainMIDlet.loadDocument(key2, PlayerScreen.current);
				data.showDisplay();
				// Offset 0 asks for the first reputation page, and reply 4355 fills it.
				sendShort((short) 0);
				
			}
			
			return false;
		}
		
		else if ("senb".equals(action)) {
			// The number is checked and sent only while the "phbd" layer is open. An empty entry
			// or one that is not exactly 11 characters, such as a 10-character entry, shows the
			// error and sends nothing.
			PageView pop = (PageView) Game.getTopLayer().findByText("phbd");
			if (pop != null) {
				if (args[0] != null && !"".equals(args[0].toString())) {
					String phonenum = args[0].toString();

					if (phonenum.length() != 11) {
						Game.showMessage("手机号输入错误");
						return false;
					}
					commandSource.createCommand((byte) 2, (byte) 25).writeString(phonenum).dispatch();
				} else {
					Game.showMessage("手机号输入错误");
					return false;
				}
			}
			return false;
		}
		
		else if ("gopbd".equals(action)) {
			MainMIDlet.loadResult("phbd", new DataProvider(), true);
			return false;
		}
		
		else if ("gooltm".equals(action)) {
			StringBuffer buffer = new StringBuffer();
			// Connection and traffic labels come from the saved "netset" and "fluxset" settings
			// through mobileType. The duration text comes from toTimeString.
			buffer.append("登陆连接方式").append(":").append(ChannelType.mobileType.toLabel(MainMIDlet.userProps.getString("netset"))).append("<br/>")
			.append("流量类型").append(":").append(ChannelType.mobileType.toLabel(MainMIDlet.userProps.getString("fluxset"))).append("<br/>")
			.append("区名称").append(":").append(GameMain.INSTANCE.host).append("<br/>")
			.append("线名称").append(":").append(GameMain.INSTANCE.serverName).append("<br/>")
			.append("在线时长").append(":").append(new StringBuffer().append(toTimeString(System.currentTimeMillis() - lastLoginTime)).toString());
			MainMIDlet.buildFirmDialog(buffer.toString());
			return false;
		}
		else if ("goolin".equals(action)) {
			// A line switch is refused while the roster holds more than one actor.
			if (PlayerScreen.current.roster.actors.size() > 1) {
				MainMIDlet.buildFirmDialog(Game.getString("ROLE_NO_CHANGE"));
				return false;
			}
			else if (GameMain.INSTANCE.lineData == null) {
				MainMIDlet.loginMenu.createCommand((byte) 1, (byte) 6).writeInt(GameMain.INSTANCE.areaId).dispatch();
			} else {
				MainMIDlet.loadResult("opln", GameMain.INSTANCE.lineData, true);
			}
			return false;
		}
		
		else if ("goline".equals(action)) {
			// Stores the chosen line for chlne and reply 536. Choosing the line already in use
			// only shows a message.
			lineId = Integer.parseInt(args[0].toString());
			if (GameMain.INSTANCE.lineId == lineId) {
				MainMIDlet.buildFirmDialog(Game.formatText("ROLE_LINE_MSG", new String[] { String.valueOf(GameMain.INSTANCE.lineId) }));
			} else {
				MainMIDlet.buildDialog(Game.formatText("ROLE_CHANGE_LINE", new String[] { String.valueOf(GameMain.INSTANCE.lineId), String.valueOf(lineId) })
					, new String[] { "返回" ,"确定" }, new String[] { "close", "chlne"});
			}
			return false;
		}
		
		else if ("chlne".equals(action)) {
			// The connect bytes for the new line go to the parent first. Command 2/24 then still
			// carries the old line id, because GameMain.lineId only changes in reply 536.
			commandSource.getParent().writeBytes(new byte[]{
				MainMIDlet.protocolVersion, (byte)GameMain.INSTANCE.areaId, (byte)lineId, -1, -1
			});
			commandSource.createCommand((byte) 2, (byte) 24).writeByte((byte)GameMain.INSTANCE.lineId)
			.writeInt(PlayerScreen.current.getRoleId()).writeString(MainMIDlet.userProps.getString("fluxset")).dispatch();
			return false;
		}
		
		else if ("rexit".equals(action)) {
			commandSource.createCommand((byte) 2, (byte) 14).dispatch();
			GameMenuHandler.clearRiskScreen(null);
			return false;
		}
		
		else if ("goreg".equals(action)) {
			// A positive accountState routes to GameMain's "gooute" flow. Otherwise a positive
			// stage opens the avatar editor, and with both at zero nothing happens.
			if (GameMain.INSTANCE.accountState > 0) {
				GameMain.INSTANCE.handle("gooute", new String[] { "regt", "false", "close" });
			} else if (GameMain.INSTANCE.stage > 0) {
				GameMain.openAvatarEditor();
			}
			return false;
		}
		
		else if ("gohomes".equals(action)) {
			commandSource.createCommand((byte) 2, (byte) 22).dispatch();
			return false;
		}
		
		else if ("gohome".equals(action)) {
			String gohome = Game.getString("ROLE_GOHOME");
			MainMIDlet.buildDialog(gohome, new String[] { "返回", "确定" }, new String[] { "close", "gohomes" });
			return false;
		}
		
		// With no top layer, rootText stays empty, so control skips both role-list branches.
		String rootText = "";
		if (Game.getTopLayer() != null)
			rootText = Game.getTopLayer().getText();
		
		if ("frlt".equals(rootText)) {
			if ("rsel".equals(action)) {
				// The focused row's handler is the chosen role. A handler that is not a
				// PlayerScreen leaves the previous currentRole in place.
				Component menu = (Component) Game.getPanel().getFocused();
				DataProvider data = (DataProvider) menu.getHandler();
				if (data instanceof PlayerScreen)
					currentRole = (PlayerScreen) data;
				
				if (!currentRole.detached) {
					roleData.setValue("rome", currentRole.getName());
					roleData.setValue("rlel", currentRole.getValue("grade"));
				} 
				return false;
			} 
			else if ("slrl".equals(action)) {
				// Enters the game with the single role. frlt is the screen reply 513 opens when
				// the list has one slot.
				commandSource.createCommand((byte) 2, (byte) 4).writeInt(currentRole.getRoleId()).writeString("scket").writeString(MainMIDlet.loginMenu.getSessionKey()).dispatch();
				Game.showMessage("首次登陆时间较长,请您耐心等待");
				return false;
			}
			else {
				return true;
			}
		} 

		else if ("rllt".equals(rootText)) {
			if ("rsel".equals(action)) {
				// The full role list is taken from the "lt" tab's provider so every slot can be
				// scanned.
				Component tab = (Component) Game.getTopLayer().findByText("lt");
				DataProvider data = (DataProvider) tab.getHandler();
				RecordList list = (RecordList) data.getCell("rllt");
				Component menu = (Component) Game.getPanel().getFocused();
				data = (DataProvider) menu.getHandler();
				if (data instanceof PlayerScreen)
					currentRole = (PlayerScreen) data;
				
				// Any other empty slot whose ryvw is false still shows a preview. It is reset: the
				// shared sex, hair and skin go back to their defaults, and its ryvw is set true
				// and announced.
				for (Node node = list.getFirst(); node != null; node = node.getNext()) {
					PlayerScreen entry = (PlayerScreen) node;
					if (entry.detached && !entry.getBoolean("ryvw") && entry != currentRole) {
						sex = "fmale";
						hair = "01";
						skin = "01";
						entry.setBoolean("ryvw", true);
						entry.speak("ryvw");
					}
				}
				
				// An existing role shows its name and grade. An empty slot shows the creation
				// buttons: fmale gets sex_1, male gets sex_2, index 0 of skin and hair gets the _2
				// frame and the rest get _1.
				if (!currentRole.detached) {
					roleData.setBoolean("rmsg", true);
					roleData.setValue("rome", currentRole.getName());
					roleData.setValue("rlel", currentRole.getValue("grade"));
				} else {
					roleData.setBoolean("rmsg", false);
					roleData.setValue("male", getFrameName("sex_2", 0));
					roleData.setValue("fmale", getFrameName("sex_1", 1));
					roleData.setValue(skinTypes[0], getFrameName("skin_2", 0));
 					roleData.setValue(skinTypes[1], getFrameName("skin_1", 1));
					roleData.setValue(skinTypes[2], getFrameName("skin_1", 2));
					roleData.setValue(hairTypes[0], getFrameName("hair_2", 0));
					roleData.setValue(hairTypes[1], getFrameName("hair_1", 1));
					roleData.setValue(hairTypes[2], getFrameName("hair_1", 2));
					roleData.setValue(hairTypes[3], getFrameName("hair_1", 3));
					roleData.setValue(hairTypes[4], getFrameName("hair_1", 4));
					roleData.setValue(hairTypes[5], getFrameName("hair_1", 5));
					// The preview needs a bound state. Setting ryvw false afterwards marks the
					// slot as previewed, which the loop above checks on the next pick.
					if (currentRole.getState() != null) {
						currentRole.getState().setString("cplx", skin);
						currentRole.getState().setString("hair", hair);
						currentRole.getState().setString("sex", sex);
						currentRole.rebuildBody();
						currentRole.speak("amt");
						currentRole.setBoolean("ryvw", false);
						currentRole.speak("ryvw");
					}

				}
				return false;

			} 
			else if ("cjjs".equals(action)) {

				// args[0] names the property and args[1] holds its new value. Each change updates
				// the button frames and then the preview through refreshRoleProperty.
				if (args[0].equals("sex")) {
					sex = args[1].toString();
					// The two sex buttons swap their highlighted ("_1") and normal ("_2") frames,
					// so exactly one appears selected.
					if (args[1].equals("fmale")) {
						roleData.setValue("male", getFrameName("sex_2",0));
						roleData.setValue("fmale", getFrameName("sex_1",1));
					} else {
						roleData.setValue("fmale", getFrameName("sex_2",1));
						roleData.setValue("male", getFrameName("sex_1",0));
					}
					refreshRoleProperty("sex");
				} 
				else if (args[0].equals("skin")) {
					// oldIndex comes from the value before the change. Going from "01" to "03"
					// gives oldIndex 0, so skinTypes[2] gets skin_2[2] and skinTypes[0] returns to
					// skin_1[0].
					int oldIndex =Integer.parseInt(skin) -1;
					skin = args[1].toString();
					if (args[1].equals("01")) {
						roleData.setValue(skinTypes[0], getFrameName("skin_2", 0));
					} 
					else if (args[1].equals("02")) {
						roleData.setValue(skinTypes[1], getFrameName("skin_2", 1));
					} 
					else if (args[1].equals("03")) {
						roleData.setValue(skinTypes[2], getFrameName("skin_2", 2));
					}
					roleData.setValue(skinTypes[oldIndex], getFrameName("skin_1", oldIndex));
					refreshRoleProperty("cplx");
				} 
				else if (args[0].equals("hair")) {
					// Choosing the hair already selected changes nothing. Otherwise the new button
					// takes its hair_2 frame and the button at oldIndex returns to hair_1.
					if (!hair.equals(args[1])) {
						int oldIndex =Integer.parseInt(hair) -1;
						hair = args[1].toString();
						if (args[1].equals("01")) {
							roleData.setValue(hairTypes[0], getFrameName("hair_2", 0));
						} 
						else if (args[1].equals("02")) {
							roleData.setValue(hairTypes[1], getFrameName("hair_2", 1));
						} 
						else if (args[1].equals("03")) {
							roleData.setValue(hairTypes[2], getFrameName("hair_2", 2));
						} 
						else if (args[1].equals("04")) {
							roleData.setValue(hairTypes[3], getFrameName("hair_2", 3));
						} 
						else if (args[1].equals("05")) {
							roleData.setValue(hairTypes[4], getFrameName("hair_2", 4));
						} 
						else if (args[1].equals("06")) {
							roleData.setValue(hairTypes[5], getFrameName("hair_2", 5));
						}
						roleData.setValue(hairTypes[oldIndex], getFrameName("hair_1", oldIndex));
						refreshRoleProperty("hair");
					}
				}
				return false;
			}
			
			else if ("slrl".equals(action)) {
				// An existing role logs in with command 2/4. An empty slot instead creates a role
				// with command 2/2, sending sex, the typed name from args[0], hair and skin in
				// that order.
				if (currentRole != null&& !currentRole.detached) {
					commandSource.createCommand((byte) 2, (byte) 4).writeInt(currentRole.getRoleId())
							.writeString("scket").writeString(MainMIDlet.loginMenu.getSessionKey())
							.dispatch();
					Game.showMessage("首次登陆时间较长,请您耐心等待");
					return false;
				} else {
					if (args[0] == null || "".equals(args[0]) || args == null) {
						name = "角色名";
						Game.showMessage(Game.formatText("INPUT_DES", new String[] { name }));
						return false;
					} else {
						commandSource.createCommand((byte) 2, (byte) 2).writeString(sex)
								.writeString(args[0].toString()).writeString(hair).writeString(skin).dispatch();
					}
				}
				return false;
			} 
			
			else if ("dlrl".equals(action)) {
				// Deletion asks for confirmation only for an existing role. The dialog's "drol"
				// button sends the delete.
				if (currentRole != null && !currentRole.detached) {
					MainMIDlet.buildDialog(Game.formatText("ROLE_DEL", new String[] { currentRole.getName() }), new String[] { "返回", "确定" },
							new String[] { "close", "drol" });
				}
				return false;
			}

			else {
				return true;
			}
		} 
		
		else if ("drol".equals(action)) {
			// Deletes the role picked by the last rsel.
			commandSource.createCommand((byte) 2, (byte) 3).writeInt(currentRole.getRoleId()).dispatch();
			return true;
		} 
		
		else if ("tupg".equals(action)) {

			// From pnum 1 it shows team 2 text and moves to 2. From 2 it sets ct false and moves
			// to 3. From 3 it shows team 1 text again and returns to 1. Any other value changes
			// nothing.
			int page = Integer.parseInt(PlayerScreen.current.getValue("pnum").toString());
			switch (page) {
			case 1:
				PlayerScreen.current.setValue("ct", "true");
				PlayerScreen.current.setValue("t1", PlayerScreen.current.getState().getAttrText("team", "2").iterate(null));
				PlayerScreen.current.setValue("pnum", "2");
				break;
			case 2:
				PlayerScreen.current.setValue("ct", "false");
				PlayerScreen.current.setValue("pnum", "3");
				break;
			case 3:
				PlayerScreen.current.setValue("ct", "true");
				PlayerScreen.current.setValue("t1", PlayerScreen.current.getState().getAttrText("team", "1").iterate(null));
				PlayerScreen.current.setValue("pnum", "1");
				break;
			}
			return false;
		} 
		
		else if ("gname".equals(action)) {
			RootScreen panel = Game.getRoot();
			String pathText = panel.getText();
			// The panel's focused component is preferred. If it has no DataModule handler, the
			// root manager's focused component is used instead.
			Component menu = Game.getPanel().getFocused();
			if (menu == null || !(menu.getHandler() instanceof DataModule)) {
				menu = panel.getManager().getFocused();
			}
			
			Object selected = menu.getHandler();
			if (!(selected instanceof DataModule)) 
				return true;
			
			DataModule slot = (DataModule) selected;
			// An empty slot clears the name and description fields of whichever screen is showing,
			// so the previous selection's text is removed.
			if (slot == null || slot.isEmpty()) {
				if ("batl".equals(pathText)) {
					PlayerScreen.current.skillName = "";
					PlayerScreen.current.message = "";
					PlayerScreen.current.speak("rmes");
					PlayerScreen.current.speak("skna");
				}
				else if ("nrep".equals(pathText)) {
					PlayerScreen.current.getState().getMainSlot().fileName = "";
					PlayerScreen.current.getState().getMainSlot().onFieldChanged("fname");
				}
				else if ("cmsg".equals(pathText)) {
					panel.getHandler().setValue("enam", "");
					panel.getHandler().setValue("emes", "");
				}
				else if ("reql".equals(pathText) || "rauct".equals(pathText) || "talt".equals(pathText)
						|| "msed".equals(pathText) || "plst".equals(pathText)
						|| Game.getTopLayer().findByText("tfin") != null
						|| "talk".equals(pathText) || Game.getTopLayer().findByText("smix") != null) {

					if ("rauct".equals(pathText)) {
						AuctionHandler.instance.selectedSlot = (ItemSlot) slot;
					}
					PlayerScreen.current.getState().getMainSlot().fileName = "";
					PlayerScreen.current.getState().getMainSlot().onFieldChanged("fname");
					PlayerScreen.current.getState().getMainSlot().tag = "";
					PlayerScreen.current.getState().getMainSlot().onFieldChanged("psme");
				}
				else if ("rpag".equals(pathText)) {
					PlayerScreen.current.message = "";
					PlayerScreen.current.getState().getSlot(ItemController.getPageIndex()).fileName = "";
					PlayerScreen.current.getState().getSlot(ItemController.getPageIndex()).onFieldChanged("fname");
					PlayerScreen.current.speak("rmes");
				}
				else if ("depot".equals(pathText)) {
					panel = Game.getRoot();
					panel.getHandler().setValue("nrna", "");
				}
				else if ("nbuy".equals(pathText)) {
					DataModule data = (DataModule) menu.getHandler();
					MenuController.INSTANCE.selectedItem = (ItemSlot) data;
					MenuController.clearPriceInfo(panel);
				}
				return false;
			}
			
			// A slot is either the item itself or an ItemSlot wrapping it. Either way, data is the
			// GameItem whose name and subtitle are shown.
			GameItem data;
			if (slot instanceof GameItem) {
				data = (GameItem) slot;
			} else {
				data = (GameItem) ((ItemSlot) slot).getItem();
			}
			if ("batl".equals(pathText)) {
				PlayerScreen.current.message = data.getSubtitle();
				PlayerScreen.current.skillName = data.getName();
				// The slot's xnum value is appended directly to the name, as the other branches do
				// with count.
				PlayerScreen.current.skillName += ((ItemSlot) slot).lookupValue("xnum");
				PlayerScreen.current.speak("rmes");
				PlayerScreen.current.speak("skna");
				return false;
			}
			if ("nrep".equals(pathText)) {
				String name2 = data.getString2("name");
				PlayerScreen.current.getState().getMainSlot().fileName = (name2 == null ? "" : name2);
				PlayerScreen.current.getState().getMainSlot().onFieldChanged("fname");
				return false;
			}
			else if ("cmsg".equals(pathText)) {
				panel.getHandler().setValue("enam", data.getName());
				panel.getHandler().setValue("emes", data.buildEquipText());
				return false;
			}
			else if ("reql".equals(pathText) || "rauct".equals(pathText) || "talt".equals(pathText)
					|| "msed".equals(pathText) || "plst".equals(pathText)
					|| Game.getTopLayer().findByText("tfin") != null
					|| "talk".equals(pathText) || Game.getTopLayer().findByText("smix") != null) {

				String count = "";
				String itemName = "";
				if ("rauct".equals(pathText)) {
					AuctionHandler.instance.selectedSlot = (ItemSlot) slot;
				}
				itemName = data.getName();
				// For chat, the item id, name and category go into messageParts slots 0, 1 and 3.
				if ("talk".equals(pathText)) {
					ChatPanel.instance.messageParts[0] = String.valueOf(((ItemSlot) slot).getItemId());
					ChatPanel.instance.messageParts[1] = itemName;
					ChatPanel.instance.messageParts[3] = ((ItemSlot) slot).getString2("cate");
				}
		
				if (slot instanceof ItemSlot)
					count = (String) slot.lookupValue("xnum");
				// Name and count are joined with no separator.
				PlayerScreen.current.getState().getMainSlot().fileName = itemName + count;
				PlayerScreen.current.getState().getMainSlot().onFieldChanged("fname");
				PlayerScreen.current.getState().getMainSlot().tag = data.getSubtitle();
				PlayerScreen.current.getState().getMainSlot().onFieldChanged("psme");
				return false;
			}

			else if ("rpag".equals(pathText)) {
				String count = "";
				if (slot instanceof ItemSlot)
					count = (String) slot.lookupValue("xnum");
				PlayerScreen.current.getState().getSlot(ItemController.getPageIndex()).fileName = data.getName() + count;
				PlayerScreen.current.message = data.getSubtitle();
				PlayerScreen.current.getState().getSlot(ItemController.getPageIndex()).onFieldChanged("fname");
				PlayerScreen.current.speak("rmes");
				return false;
			} else if ("depot".equals(pathText)) {
				String itemName = data.getName();
				String count = "";
				if (slot instanceof ItemSlot)
					count = (String) slot.lookupValue("xnum");
				panel.getHandler().setValue("nrna", new StringBuffer().append(itemName).append(count).toString());
				return false;
			} else if ("nbuy".equals(pathText)) {
				DataModule data1 = (DataModule) menu.getHandler();
				MenuController.INSTANCE.selectedItem = (ItemSlot) data1;
				MenuController.INSTANCE.fillItemInfo((ItemSlot) data1, panel);
				return false;
			}
			else {
				return false;
			}

		} 
		
		else if ((name = Game.getRoot().getText()) != null) {
			// Reached only when no earlier branch matched. The root screen's text picks the action
			// group.
			if ("rlif".equals(name)) {
				if ("amsg".equals(action)) {
					// The hint depends on both job and attribute. An unlisted job returns true; an
					// unlisted attribute shows nothing and returns false.
					String job = PlayerScreen.current.getValue("job").toString();
					DataProvider data = Game.getRoot().getManager().getFocused().getHandler();
					if (job.equals(jobNames[0]) || job.equals(jobNames[3])) {
						String attr = data.getValue("name").toString();
						if (attr.equals(attrNames[0]))
							Game.showMessage(Game.getString("ROLE_STR_1"));
						else if (attr.equals(attrNames[1]))
							Game.showMessage(Game.getString("ROLE_AGI_1"));
						else if (attr.equals(attrNames[2]))
							Game.showMessage(Game.getString("ROLE_HAD"));
						else if (attr.equals(attrNames[3]))
							Game.showMessage(Game.getString("ROLE_GEST"));
						else if (attr.equals(attrNames[4]))
							Game.showMessage(Game.getString("ROLE_LUCK"));
					} else if (job.equals(jobNames[1])) {
						String attr = data.getValue("name").toString();
						if (attr.equals(attrNames[0]))
							Game.showMessage(Game.getString("ROLE_STR_2"));
						else if (attr.equals(attrNames[1]))
							Game.showMessage(Game.getString("ROLE_AGI_1"));
						else if (attr.equals(attrNames[2]))
							Game.showMessage(Game.getString("ROLE_HAD"));
						else if (attr.equals(attrNames[3]))
							Game.showMessage(Game.getString("ROLE_GEST"));
						else if (attr.equals(attrNames[4]))
							Game.showMessage(Game.getString("ROLE_LUCK"));
					} else if (job.equals(jobNames[2])) {
						String attr = data.getValue("name").toString();
						if (attr.equals(attrNames[0]))
							Game.showMessage(Game.getString("ROLE_STR_1"));
						else if (attr.equals(attrNames[1]))
							Game.showMessage(Game.getString("ROLE_AGI_2"));
						else if (attr.equals(attrNames[2]))
							Game.showMessage(Game.getString("ROLE_HAD"));
						else if (attr.equals(attrNames[3]))
							Game.showMessage(Game.getString("ROLE_GEST"));
						else if (attr.equals(attrNames[4]))
							Game.showMessage(Game.getString("ROLE_LUCK"));
					} else {
						return true;
					}
				} else {
					return true;
				}
				return false;
			} 
			else if ("repu".equals(name)) {
				Object data = PlayerScreen.current.getValue("cpage");
				Object zoing = PlayerScreen.current.getValue("apage");
				// Without cnum, which reply 4355 sets, no reputation action runs.
				if (PlayerScreen.current.getValue("cnum") == null)
					return false;
				byte cnum = Byte.parseByte(PlayerScreen.current.getValue("cnum").toString());
				if ("menu".equals(action)) {
					DataProvider inputData = Game.getRoot().getManager().getFocused().getHandler();
					if (data != null && zoing != null && inputData != null) {
						byte cpage = Byte.parseByte(data.toString());
						byte apage = Byte.parseByte(zoing.toString());
						DataProvider param = new DataProvider();
						// Each bindCell("opts", ...) adds one more option to the menu. Previous
						// appears after page 1, next before the last page, and jump when there are
						// more than 3 pages.
						param.bindCell("opts", MainMIDlet.buildNamedItem("详细信息", "msg"));
						if (cpage > 1)
							param.bindCell("opts", MainMIDlet.buildNamedItem("上一页", "prev"));

						if (cpage > 0 && cpage < apage)
							param.bindCell("opts", MainMIDlet.buildNamedItem("下一页", "next"));

						if (apage > 3)
							param.bindCell("opts", MainMIDlet.buildNamedItem("跳转", "turn"));

						// With cpage 2 and apage 5, the menu holds details, previous, next and
						// jump.
						MainMIDlet.loadResult("optn", param, true);

					}
					return false;
				} else if ("msg".equals(action)) {
					DataProvider data1 = Game.getRoot().getManager().getFocused().getHandler();
					// The row's id holds the multi-line text built by reply 4355, shown as it is.
					String ruText = data1.getValue("id").toString();
					MainMIDlet.buildFirmDialog(ruText);
					return false;
				} else if ("prev".equals(action)) {
					// Previous and next move one page, compute that page's offset and send it.
					// With 10 per page, going from page 2 to page 3 sends offset 20.
					int cpagei = Integer.parseInt(data.toString());
					int prevPage = cpagei - 1;
					pageOffset = computePageOffset(prevPage, cnum);
					PlayerScreen.current.setInt("cpage", prevPage);
					sendShort((short) pageOffset);
					return false;
				} else if ("next".equals(action)) {
					int cpagei = Integer.parseInt(data.toString());
					int nextPage = cpagei + 1;
					pageOffset = computePageOffset(nextPage, cnum);
					PlayerScreen.current.setInt("cpage", nextPage);
					sendShort((short) pageOffset);
					return false;
				} else if ("turn".equals(action)) {
					// The "inau" action reads the typed page from the "inp" component.
					MainMIDlet.buildInput("auct", 1);
					return false;
				} else if ("inau".equals(action)) {

					StyledComponent inauction = ((StyledComponent) Game.getTopLayer().findByText("inp"));
					// A typed page n sends offset (n - 1) * cnum; page 1 or below sends 0.
					int inui = Integer.parseInt(inauction.getName());
					pageOffset = computePageOffset(inui, cnum);
					PlayerScreen.current.setInt("cpage", inui);
					sendShort((short) pageOffset);
					return false;
				} else {
					return true;
				}
			} 
			
			else if ("falt".equals(name)) {
				if ("msg".equals(action)) {
					// Every member action uses targetId from famenu. demi, upfb, upzl and uptz
					// send opcode 8 with boss, vboss, elder and cock. lowzl, lowtz and lowbz send
					// opcode 9 with elder, cock and memb.
					commandSource.createCommand((byte) 12, (byte) 21).writeInt(targetId).dispatch();
				} else if ("demi".equals(action)) {
					sendWithStrings((byte) 8, targetId, "boss");

				} else if ("upfb".equals(action)) {
					sendWithStrings((byte) 8, targetId, "vboss");
				} else if ("upzl".equals(action)) {
					sendWithStrings((byte) 8, targetId, "elder");
				} else if ("uptz".equals(action)) {
					sendWithStrings((byte) 8, targetId, "cock");
				} else if ("lowzl".equals(action)) {
					sendWithStrings((byte) 9, targetId, "elder");
				} else if ("lowtz".equals(action)) {
					sendWithStrings((byte) 9, targetId, "cock");
				} else if ("lowbz".equals(action)) {
					sendWithStrings((byte) 9, targetId, "memb");
				} else if ("kick".equals(action)) {
					sendIndex(targetId);
				}
				else if ("addf".equals(action)) {
					GameMenuHandler.sendFriendAdd(targetId);
				}
				else if ("ppage".equals(action)) {
					// getPrevPageOffset and getNextPageOffset change currentPage before computing
					// the offset, so the page number moves before the reply arrives.
					sendPageRequest(getPrevPageOffset(), pendingKey);
				}
				else if ("npage".equals(action)) {
					sendPageRequest(getNextPageOffset(), pendingKey);
				}
				else if ("incn".equals(action)) {
					StyledComponent context = ((StyledComponent) Game.getTopLayer().findByText("inp"));
					String pagen = context.getName();
					// Empty input and pages beyond pageTotal show a message. Otherwise the page
					// becomes current; page 3 with pageSize 16 requests offset 32.
					if ("".equals(pagen)) {
						MainMIDlet.buildFirmDialog(Game.getString("MAIL_PAGE_NUMBER"));
						return false;
					} else if (Integer.parseInt(pagen) > pageTotal) {
						MainMIDlet.buildFirmDialog(Game.getString("MAIL_PAGE_NUMBER1"));
						return false;
					} else {
						currentPage = Integer.parseInt(pagen);
						sendPageRequest((currentPage - 1) * pageSize, pendingKey);
					}
				} else if ("jump".equals(action)) {
					MainMIDlet.buildInput("inpu", 3);
				}
				else if ("famenu".equals(action)) {
					// faof is the player's own value and tag is the chosen row's; together they
					// decide which member options appear.
					String faof = PlayerScreen.current.getString("faof");
					Component listUI = Game.getRoot().getManager().getFocused();
					DataProvider data = (DataProvider) listUI.getHandler();
					targetId = ((Integer) data.getValue("id")).intValue();
					String tag = (String) data.getValue("tag");
					PropertyModel propData = PropertyModel.load("falt");
					boolean meGo = false;
					DataProvider param = new DataProvider();
					// Paging options come first: previous after page 1, next before the last page,
					// and jump when there are more than 3 pages.
					if (currentPage > 1) {
						meGo = true;
						param.bindCell("opts", MainMIDlet.buildItem(propData, "ppage"));
					}
					if (currentPage < pageTotal) {
						meGo = true;
						param.bindCell("opts", MainMIDlet.buildItem(propData, "npage"));
					}
					if (pageTotal > 3) {
						meGo = true;
						param.bindCell("opts", MainMIDlet.buildItem(propData, "jump"));
					}

					// The player's own row offers only paging, and the menu opens only if at least
					// one paging option was added.
					if (targetId == PlayerScreen.current.getRoleId()) {
						if (meGo)
							MainMIDlet.loadResult("optn", param, true);
						return false;
					}

					// Every other member gets msg and addf. With faof "boss", every tag gets kick
					// plus options by tag; a boss viewing "elder" gets upfb, lowtz, lowbz and
					// kick. "vboss" and "elder" add options and kick only for the tags listed, and
					// "cock" and "memb" add nothing more.
					param.bindCell("opts", MainMIDlet.buildItem(propData, "msg"));
					param.bindCell("opts", MainMIDlet.buildItem(propData, "addf"));
					if ("boss".equals(faof)) {
						if ("vboss".equals(tag)) {
							param.bindCell("opts", MainMIDlet.buildItem(propData, "demi"));
							param.bindCell("opts", MainMIDlet.buildItem(propData, "lowzl"));
							param.bindCell("opts", MainMIDlet.buildItem(propData, "lowtz"));
							param.bindCell("opts", MainMIDlet.buildItem(propData, "lowbz"));
						} else if ("elder".equals(tag)) {
							param.bindCell("opts", MainMIDlet.buildItem(propData, "upfb"));
							param.bindCell("opts", MainMIDlet.buildItem(propData, "lowtz"));
							param.bindCell("opts", MainMIDlet.buildItem(propData, "lowbz"));
						} else if ("cock".equals(tag)) {
							param.bindCell("opts", MainMIDlet.buildItem(propData, "upfb"));
							param.bindCell("opts", MainMIDlet.buildItem(propData, "upzl"));
							param.bindCell("opts", MainMIDlet.buildItem(propData, "lowbz"));
						} else if ("memb".equals(tag)) {
							param.bindCell("opts", MainMIDlet.buildItem(propData, "upfb"));
							param.bindCell("opts", MainMIDlet.buildItem(propData, "upzl"));
							param.bindCell("opts", MainMIDlet.buildItem(propData, "uptz"));
						}
						param.bindCell("opts", MainMIDlet.buildItem(propData, "kick"));
					} else if ("vboss".equals(faof)) {

						if ("elder".equals(tag)) {
							param.bindCell("opts", MainMIDlet.buildItem(propData, "lowtz"));
							param.bindCell("opts", MainMIDlet.buildItem(propData, "lowbz"));
							param.bindCell("opts", MainMIDlet.buildItem(propData, "kick"));
						} else if ("cock".equals(tag)) {
							param.bindCell("opts", MainMIDlet.buildItem(propData, "upzl"));
							param.bindCell("opts", MainMIDlet.buildItem(propData, "lowbz"));
							param.bindCell("opts", MainMIDlet.buildItem(propData, "kick"));
						} else if ("memb".equals(tag)) {
							param.bindCell("opts", MainMIDlet.buildItem(propData, "upzl"));
							param.bindCell("opts", MainMIDlet.buildItem(propData, "uptz"));
							param.bindCell("opts", MainMIDlet.buildItem(propData, "kick"));
						}
					} else if ("elder".equals(faof)) {
						if ("cock".equals(tag)) {
							param.bindCell("opts", MainMIDlet.buildItem(propData, "lowbz"));
							param.bindCell("opts", MainMIDlet.buildItem(propData, "kick"));
						} else if ("memb".equals(tag)) {
							param.bindCell("opts", MainMIDlet.buildItem(propData, "uptz"));
							param.bindCell("opts", MainMIDlet.buildItem(propData, "kick"));
						}
					} else if ("cock".equals(faof)) {

					} else if ("memb".equals(faof)) {

					}

					MainMIDlet.loadResult("optn", param, true);
					return false;
				}
				else {
					return true;
				}
				return false;
			} 
			
			else if ("fwch".equals(name)) {
				if ("fwgb".equals(action)) {
							// Reply 3089 builds the five rows with ids fwch0 to fwch4. Each
							// TextInput's name is sent after the matching title string, in this
							// order.
							String[] titles = { "boss", "vboss", "elder", "cock", "memb" };
							Command2 pack = commandSource.createCommand((byte) 12, (byte) 18);
						 for (int i = 0; i < titles.length; i++) {
							 Component component = Game.getRoot().findByText("fwch"+i);
							 pack.writeString(titles[i]);
							 pack.writeString(((TextInput) component).getName());
					}
							 pack.dispatch();
					return false;
				}
				else {
					return true;
				}
			}
			else {
				return true;
			}

		} else {
			return true;
		}
	}

	// Formats an online duration as hours (when non-zero) and minutes, at least one minute.
	private static String toTimeString(long millis) {
		// Example: 3,725,000 ms is 3725 s, which is 1 hour and (3725 - 3600) / 60 = 2 minutes,
		// giving "1小时2分钟". 30,000 ms gives 0 minutes, which is shown as 1.
		long seconds = millis / 1000L;
		StringBuffer text = new StringBuffer();
		long hours = seconds / 3600L;
		long minutes = (seconds - hours * 3600L) / 60L;
		if (hours != 0L) {
			text.append(hours).append("小时");
		}
		text.append(minutes <= 0L ? 1L : minutes).append("分钟");
		return text.toString();
	}

	/**
	 * Sends the sort key and the row offset as a short. An empty key falls back to "online".
	 */
	private static void sendPageRequest(int offset, String key) {
		if ("".equals(key))
			key = "online";
		commandSource.createCommand((byte) 12, (byte) 3).writeString(key).writeShort((short) offset).dispatch();
	}

	/**
	 * Example: page 3 with pageSize 16 gives offset 32.
	 */
	private int getPageOffset() {
		return (currentPage - 1) * pageSize;
	}

	/**
	 * Moves currentPage back one before computing, so page 3 becomes 2 and returns offset
	 * pageSize. The menu offers this option only after page 1.
	 */
	private int getPrevPageOffset() {
		currentPage -= 1;
		return (currentPage - 1) * pageSize;
	}

	/**
	 * The menu offers this option only while currentPage is below pageTotal.
	 */
	private int getNextPageOffset() {
		currentPage++;
		return (currentPage - 1) * pageSize;
	}

	/**
	 * Only 537 is claimed here, and it sets status 0. accepts handles the same code by setting
	 * status 1.
	 */
	public final boolean handles(Command2 packet) {
		boolean bl;
		switch (packet.versionCode()) {
		case 537: {
			bl = true;
			GameMain.INSTANCE.status = 0;
			break;
		}
		default: {
			bl = false;
			break;
		}
		}
		return bl;
	}

	/**
	 * Builds a filled slot; readItemList adds the empty slots itself.
	 */
	public static ItemSlot createItem(short index, String cate, int id, short num) {
		ItemSlot data = new ItemSlot();
		data.empty = false;
		data.setInt2("index", index);
		data.setString("cate", cate);
		data.setInt2("id", id);
		data.setInt2("num", num);
		return data;
	}

	/**
	 * The packet holds a short capacity, where -1 means no list, then a short count, then per item
	 * a short index, int id, string category and short number. Slots from count up to capacity are
	 * padded as empty; capacity 5 with 3 items pads indexes 3 and 4.
	 */
	public final ItemPack readItemList(Command2 packet, short index) {
		short nmax = packet.readShort();
		ItemPack model = new ItemPack(index, nmax);
		if (nmax == -1)
			return model;

		short cnum = packet.readShort();
		ItemSlot data;
		for (int i = 0; i < cnum; i++) {
			short offset = packet.readShort();
			int id = packet.readInt();
			// Java evaluates arguments left to right, so the category string is read before the
			// number short, matching the wire order.
			data = createItem(offset, packet.readString(), id, packet.readShort());
			model.bindCell("itmzs", data);
		}

		if (cnum < nmax) {
			for (int i = cnum; i < nmax; i++) {
				data = new ItemSlot();
				data.setInt2("index", i);
				data.setString("cate", "");
				model.bindCell("itmzs", data);
			}
		}
		return model;
	}

	/**
	 * Each known tag parses a module of the same type name and caches it. An unknown tag reads
	 * nothing and caches nothing.
	 */
	public final void readItemData(Command2 packet, String tag) {
		GameItem data = null;

		if ("equp".equals(tag)) {
			data = (GameItem) DataModule.createModule(packet.data.inputStream, "equp", null);
		} else if ("prop".equals(tag)) {
			data = (GameItem) DataModule.createModule(packet.data.inputStream, "prop", null);
		} else if ("skil".equals(tag)) {
			data = (GameItem) DataModule.createModule(packet.data.inputStream, "skil", null);
		} else if ("stone".equals(tag)) {
			data = (GameItem) DataModule.createModule(packet.data.inputStream, "stone", null);
		} 
		else if ("lvsk".equals(tag)) {
			data = (GameItem) DataModule.createModule(packet.data.inputStream, "lvsk", null);
		}
		else if ("fmla".equals(tag)) {
			data = (GameItem) DataModule.createModule(packet.data.inputStream, "fmla", null);
		} 

		
		if (data != null) {
			cacheItem(data, tag);
		}
	}

	/**
	 * Each tag has its own cache on PlayerScreen, keyed by item id; a repeated id replaces the
	 * earlier item.
	 */
	public static void cacheItem(GameItem data, String tag) {
		if ("equp".equals(tag)) {
			PlayerScreen.firstCache.put(new Integer(data.getId()), data);
		} else if ("prop".equals(tag)) {
			PlayerScreen.secondCache.put(new Integer(data.getId()), data);
		} else if ("skil".equals(tag)) {
			PlayerScreen.thirdCache.put(new Integer(data.getId()), data);
		} else if ("stone".equals(tag)) {
			PlayerScreen.fourthCache.put(new Integer(data.getId()), data);
		}
		else if ("lvsk".equals(tag)) {
			PlayerScreen.fifthCache.put(new Integer(data.getId()), data);
		}
		else if ("fmla".equals(tag)) {
			PlayerScreen.sixthCache.put(new Integer(data.getId()), data);
		}

	}

	/**
	 * Returns true for each code handled here and false for any other. For 510 and 511 the packet
	 * may be left unread when GameMain takes it.
	 */
	public final boolean accepts(Command2 packet) {
		boolean bl;
		switch (packet.versionCode()) {

		case 526: {
			GameMain.INSTANCE.resetGame();
			bl = true;
			break;
		}
		case 497: {
			// Each flag byte turns its option on only when it is 1.
			byte showFrame = packet.readByte();
			byte showGrid = packet.readByte();
			byte showLabels = packet.readByte();
			MapScreen.showFrame = (showFrame == 1);
			MapScreen.showGrid = (showGrid == 1);
			MapScreen.showLabels = (showLabels == 1);
			bl = true;
			break;
		}
		case 498: {
			short num = packet.readShort();
			for(short i=0; i < num; ++i) {
				DataModule suit = DataModule.createModule(packet.data.inputStream, "suit", null);
				suitCache.put(new Integer(suit.getId()), suit);
			}
			bl = true;
			break;
		}
		case 499: {
			// Stores skill names by position. A repeated position overwrites the earlier name, and
			// reply 516 replaces the whole map.
			int num = packet.readInt();
			for (int i = 0; i < num; ++i) {
				int pos = packet.readInt();
				String skillName = packet.readString();
				SkillCommandHandler.shortcutMap.put(new Integer(pos), skillName);
			}
			bl = true;
			break;
		}

		case 505: {
			bl = true;
			applyStats(packet);
			break;
		}
		case 507: {
			bl = true;
			String type = packet.readString();
			int slot2 = packet.readInt();
			// Reply 507 subtracts the amount from the named value and 508 adds it. The result is
			// written to the state, announced and copied into an open buy or repair window.
			int value2 = (PlayerScreen.current.getInt(type) - slot2);
			PlayerScreen.current.getState().setInt2(type, value2);
			PlayerScreen.current.speak(new StringBuffer().append(type).append("").toString());
			refreshCurrency();
			break;
		}
		case 508: {
			bl = true;
			String type = packet.readString();
			int value = packet.readInt();
			int value2 = (PlayerScreen.current.getInt(type) + value);
			PlayerScreen.current.getState().setInt2(type, value2);
			PlayerScreen.current.speak(new StringBuffer().append(type).toString());
			refreshCurrency();
			break;
		}
		case 509: {
			bl = true;
			// Reads an index into getSkills(), an equip position and a flag. Flag 0 means an equip
			// module follows; any other value empties the position.
			byte solt = packet.readByte();
			String itemPosi = packet.readString();
			byte flag = packet.readByte();
			RootContainer context = Game.getDesktop();
			GameItem data = null;
			if (flag == 0)
				data = (GameItem) DataModule.createModule(packet.data.inputStream, "equp", null);
			GameItem modules = (GameItem) ((DataModule) PlayerScreen.current.getState().getSkills().get(solt)).getObject(itemPosi);
			PlayerScreen.current.onEquip(itemPosi, data, modules);
			// An emptied position is cleared and given its default icon from equip1Type.
			if (data == null) {
				modules.clear();
				modules.setString("icon", ChannelType.equip1Type.getAttr(itemPosi, "value"));
			} else
				modules.copyFrom(data);

			modules.refresh();

			// The hand positions store the dominant colour as weal and rebuild the whole body.
			// Other positions only rebuild the animation.
			if ("rhand".equals(itemPosi) || "lhand".equals(itemPosi)) {
				String showWeal = PlayerScreen.current.getDominantColor();
				PlayerScreen.current.getState().setString("weal", showWeal);
				PlayerScreen.current.rebuildBody();
				PlayerScreen.current.speak("amt");

			} else
				PlayerScreen.current.rebuildAnim();
			// The repair badge and item list are refreshed after every equip change.
			MapScreen.showTopBadge = PlayerScreen.current.needsRepair();
			PlayerScreen.current.refreshItems().reload();
			break;
		}
		case 510: {
			bl = true;
			// If queuePacketIfBusy returns true, nothing is read from the packet here.
			if (GameMain.INSTANCE.queuePacketIfBusy(packet))
				return bl;
			int nums = packet.readInt();
			for (int cnum = 0; cnum < nums; cnum++) {
				// For grade, limit is the value before the update, so going from grade 9 to 10
				// makes applyField start the level overlay.
				int limit = Integer.MAX_VALUE;
				String field = packet.readString();
				if ("grade".equals(field)) {
					limit = PlayerScreen.current.getInt("grade");
				}

				applyField(field, packet, limit);
				PlayerScreen.current.speak(field);
			}
			PlayerScreen.current.refreshStats();
			break;
		}
		case 511: {
			bl = true;
			if (GameMain.INSTANCE.queuePacketIfBusy(packet)) {
				break;
			}
		
			String field = packet.readString();
			int limit = Integer.MAX_VALUE;
			if ("grade".equals(field))
				limit = PlayerScreen.current.getInt("grade");

			applyField(field, packet, limit);
			PlayerScreen.current.speak(field);
			PlayerScreen.current.refreshStats();
			bl = true;
			break;
		}
		case 513: {
			MainMIDlet.clearCache();
			// The list provider is recreated, so selections and frames from the previous list are
			// dropped.
			roleData = new PlayerScreen();
			// a new list (after a create or delete) starts with nothing selected
			currentRole = null;
			// total is the number of slots and pc the number of filled ones. Slots 1 to pc come
			// from the packet and the rest are placeholders; total 3 with pc 1 gives one role and
			// two empty slots.
			short total = packet.readShort();
			short pc = packet.readShort();
			for (int i = 1; i <= total; i++) {
				if (i <= pc) {
					PetUnit role = (PetUnit) DataModule.createModule(packet.data.inputStream, "srle",
							null);
					PlayerScreen data = new PlayerScreen(role);
					// Each slot gets a numbered image name, such as ui_no1.cpng for the first
					// slot.
					data.setValue("rno", new StringBuffer().append("ui_no").append(i).append(".cpng").toString());
					data.setBoolean("ryvw", false);
					data.setBoolean("rfee", true);
					roleData.bindCell("rllt", data);
					continue;
				} else {
					PlayerScreen data = new PlayerScreen();
					PetUnit role = new PetUnit();
					// Placeholders use the current sex, hair and skin choices with face "01".
					role.setString("sex", sex);
					role.setString("hair", hair);
					role.setString("face", "01");
					role.setString("cplx", skin);
					data.bindState(role);
					data.setValue("rno", new StringBuffer().append("ui_no").append(i).append(".cpng").toString());
					// The frame table is rebuilt from the "pstl" list for each placeholder, and
					// getFrameName relies on it.
					frameCache = new Hashtable();
					String[] strs = MainMIDlet.gameProps.getStrings("pstl");
					for (int j = 0; j < strs.length; j++) {
						cacheResource(strs[j]);
					}
					data.setValue("image", ModelCache.INSTANCE.getModel("yinying.cpng").getImage());
					data.setBoolean("ryvw", true);
					data.setBoolean("rfee", true);
					roleData.bindCell("rllt", data);
				}

			}
			// A single slot opens frlt and more slots open rllt; the handle branches for both read
			// roleData.
			if (total == 1)
				MainMIDlet.loadResult("frlt", roleData, true);
			else
				MainMIDlet.loadResult("rllt", roleData, true);
			bl = true;
			break;
		}
		case 515: {
			bl = true;
			MainMIDlet.refreshScreen();
			// Sends the same command 2/1 with the session key that entering a line sends.
			commandSource.createCommand((byte) 2, (byte) 1).writeString(MainMIDlet.loginMenu.getSessionKey()).dispatch();
			break;
		}
		case 253: {
			String error = null;
			if (packet.versionCode() == 253) {
				error = packet.readString();
			}
			GameMain.INSTANCE.resetGame();
			if (error != null)
				Game.showMessage(error);
			bl = true;
			break;
		}
		case 516: {
			bl = true;
			try {
				// Leaving role selection drops the role list, caches, chat panel and shortcuts. A
				// failure here is logged and shown, but the player is still built below.
				roleData = null;
				currentRole = null;
				BackgroundScreen.getInstance().release();
				Game.reset();
				ModelCache.INSTANCE.clearCache();
				MainMIDlet.clearCache();
				ChatPanel.instance = new ChatPanel();
				SkillCommandHandler.shortcutMap = new Hashtable();
			} catch (Exception e) {
				DebugConsole.logError("选择角色释放资源出错：", e);
				Game.showMessage(new StringBuffer("选择角色释放资源出错：").append(e).toString());
			}
		
			String note = "";
			try {
				// note is updated after each step, so an exception message names the last labelled
				// step that finished.
				GameMain.INSTANCE.accountState = packet.readByte(); note = "是否免注册1";
				GameMain.INSTANCE.stage = packet.readByte(); note = "是否免注册2";
				PetUnit data2 = (PetUnit) DataModule.createModule(packet.data.inputStream, "role", null);
				note = "构建角色";
				RecordList list = new RecordList();
				// Item packs are read in order with indexes starting at 0. Then each entry's tag
				// decides how readItemData parses it.
				short cnum = packet.readShort();
				for (short i = 0; i < cnum; i++) {
					ItemPack pack = readItemList(packet, i);
					list.add(pack);
				}
				
				// The item caches are initialised before the entries that cacheItem fills are
				// read.
				PlayerScreen.initCaches();
				short entryCount = packet.readShort();
				for (short i = 0; i < entryCount; i++) {
					String tag = packet.readString();
					readItemData(packet, tag);
				}
				PlayerScreen.current = new PlayerScreen(data2);
				PlayerScreen.current.getState().setSlots(list);
				note = "构建player";
				PlayerScreen.current.getSprite().setIcon((Animation) ModelCache.INSTANCE.getModel("player.anmt"));
				note = "设置icon";
				// The new role's id becomes commandSource's first parameter.
				commandSource.setParam1(data2.getId());
				note = "设置协议sid";
				PlayerScreen.current.roster = new ActorList();
				note = "构建人物队伍";
				MapScreen.showTopBadge = PlayerScreen.current.needsRepair();
			} catch (Exception e) {
				DebugConsole.logError(note + " : ", e);
				Game.showMessage(note + " : " + e);
			}
			// The login time is recorded even when building the player failed.
			lastLoginTime = System.currentTimeMillis();

			break;
		}
		case 514: {
			bl = true;
			break;
		}
		case 517: {
			bl = true;
			PetUnit data2 = (PetUnit) DataModule.createModule(packet.data.inputStream, "lkrl",
					null);
			PlayerScreen data = new PlayerScreen(data2);
			// pn is 4 when sp is 1 and 2 otherwise.
			data.setInt("pc", 1);
			if (data.getInt("sp") == 1) {
				data.setInt("pn", 4);
			}
			else {
				data.setInt("pn", 2);
			}
			MainMIDlet.loadDocument("cmsg", data).showDisplay();
			break;
		}
		case 519: {
			bl = true;
			byte index = packet.readByte();
			DataProvider state = (PetUnit) PlayerScreen.current.getPets().get(index);
			state.setBoolean("vopen", false);
			state.setBoolean("open", true);
			break;
		}
		case 523: {
			bl = true;
			PlayerScreen.current.consumeStone();
			break;
		}
		
		case 525: {
			bl = true;
			DataModule bg = DataModule.createModule(packet.data.inputStream, "lvsk", null);
			PlayerScreen.current.equipLiveSkill((GameItem) bg);
			break;
		}
		
		case 536: {
			bl = true;
			MapScreen.instance.clearPlayers();
			MapScreen.instance.clearNpcOptions();
			// The reply's two arguments become the command parameters. GameMain.lineId takes the
			// value stored by goline, and serverName takes the matching entry from the cached line
			// list, which must be present.
			commandSource.setParam1(packet.arg1);
			commandSource.setParam2(packet.arg2);
			GameMain.INSTANCE.lineId=lineId;
				RecordList list = ((RecordList)GameMain.INSTANCE.lineData.getCell("_lineL"));
				for (Node node = list.getFirst(); node != null; node = node.getNext()) {
					DataModule entry = (DataModule) node;
					if (lineId == entry.getInt2("id"))
					GameMain.INSTANCE.serverName=entry.getName();
				}
			MainMIDlet.buildFirmDialog(Game.formatText("ROLE_CURRENT_LINE", new String[] {String.valueOf(GameMain.INSTANCE.lineId)}));
			break;
		}
		
		case 537: {
			bl = true;
			GameMain.INSTANCE.status = 1;
			String status = GameMain.INSTANCE.status == 1 ? "false" : "true";
			GameMenuHandler.saveSetting("sbid", status);
			break;
		}
		
		case 3075: {
			bl = true;
			RootScreen panel = (RootScreen) Game.getRoot();
			DataProvider data = panel.getHandler();
			// Reads the total entry count, the page size and the rows in this page. 25 entries at
			// 10 per page gives pageTotal 3: 25 / 10 is 2, plus 1 for the remainder.
			short cpage = packet.readShort();
			pageSize = packet.readShort();
			short cnum = packet.readShort();
			pageTotal = (cpage % pageSize == 0 ? cpage / pageSize : cpage / pageSize + 1);
			// Old rows are removed first so the list holds only this page.
			data.removeCell("_faclst");
			for (int i = 0; i < cnum; i++) {
				DataProvider param = new DataProvider();
				param.setInt("id", packet.readInt());
				param.setValue("name", packet.readString());
				// Each row also carries a short and a trailing string, which are read only to keep
				// the stream in step.
				packet.readShort();
				param.setValue("work", ChannelType.globalType.getAttr(packet.readString(), "name"));
				param.setValue("tag", packet.readString());
				param.setValue("office", packet.readString());
				packet.readString();
				data.bindCell("_faclst", param);

			}
			
			// If the current page now lies past the end, it steps back one page; page 3 with
			// pageTotal 2 becomes page 2.
			if (pageTotal < currentPage) {
				currentPage -= 1;
			} else {
				currentPage = (currentPage == 1 ? 1 : currentPage);
			}
		
			data.setInt("mnum", pageSize);
			data.setInt("fapag", pageTotal);
			data.setInt("fcpag", currentPage);
			break;
		}
		
		
		case 3079: {
			RootScreen panel = (RootScreen) Game.getRoot();
			// 3079 reloads the page only while the faction list is the root screen; 3080 and 3081
			// reload it in any case.
			if ("falt".equals(panel.getText()))
				sendPageRequest(getPageOffset(), pendingKey);
			bl = true;
			break;
		}
		case 3080:
		case 3081: {
			bl = true;
			sendPageRequest(getPageOffset(), pendingKey);
			break;
		}
		
		case 3089:
		{   
			bl = true;
			DataProvider data;
			data= Game.getRoot().getHandler();
			data.removeCell("_fwls");
			DataProvider param;
			// Reads exactly five id and name pairs. The row ids fwch0 to fwch4 are the component
			// names that fwgb reads back.
			for(int i=0;i<5;i++)
			{		
				param = new DataProvider();		
				String id=packet.readString();
				String conon=packet.readString();
				param.setValue("id","fwch"+i);
				param.setValue("wona", ChannelType.fatType.getAttr(id, "name"));
				param.setValue("nona",conon);
				data.bindCell("_fwls",param);
			}
			break;
		}
		case 3090:
		{
			GameMenuHandler.instance.handle("!risk", new String[0]);	
			bl = true;
			break;
		}
		case 3093:
		{
			String text=packet.readString();
			MainMIDlet.buildFirmDialog(text);
			bl = true;
			break;
		}
		case 4355:
		{
			bl = true;
			// Each reply replaces the reputation rows. cpage keeps the stored value, and apage is
			// derived; 23 entries at 10 per page gives 3.
			PlayerScreen.current.removeCell("reput");
			short cnum = packet.readShort();
			short perNum = packet.readShort();
			short currpage=Short.parseShort(PlayerScreen.current.getValue("cpage").toString());
			int apage = cnum % perNum == 0 ? cnum / perNum : cnum / perNum + 1;
			PlayerScreen.current.setInt("cpage",currpage);
			PlayerScreen.current.setInt("apage",apage);
			// cnum stores the per-page count, which the repu actions use to compute offsets.
			PlayerScreen.current.setInt("cnum",perNum);
			short entryCount = packet.readShort();		
			for(int i = 0; i < entryCount; ++i) {
				DataProvider data = new DataProvider();
				data.setValue("repun", packet.readString());
				data.setValue("repus", packet.readString());	
				data.setInt("repuv", packet.readInt());
				int current=packet.readInt();
				int max=packet.readInt();
				// The row's id holds the full detail text, with current and maximum written as
				// "current/max", and the "msg" action shows it.
				String percent=new StringBuffer().append(current).append("/").append(max).toString();
				StringBuffer msg=new StringBuffer();
				msg.append(data.getValue("repun")).append("<br/>").
				append("当前状态").append(":").append(data.getValue("repus")).append("<br/>").
				append("当前声望").append(":").append(percent).append("<br/>").
				append("贡献度").append(":").append(data.getValue("repuv"));
				data.setValue("id", msg.toString());
				
				PlayerScreen.current.bindCell("reput",data);

			}
			break;
		}

		default: {
			bl = false;
		}
		}
		return bl;
	}

	/**
	 * Writes the field into the state from the packet, then reacts. A grade above limit starts the
	 * level overlay, fana and faof update saved settings, and name, rednm and usetl refresh their
	 * labels.
	 */
	private static void applyField(String field, Command2 packet, int limit) {
		PlayerScreen.current.getState().applyValue(field, packet);
		if ("grade".equals(field)) {
			int level = PlayerScreen.current.getInt("grade");
			if (level > limit) {
				PlayerScreen.current.setOverlay("grup.anmt");
			}
		}
		else if ("fana".equals(field)) {
			if (!"".equals(PlayerScreen.current.getString("fana")))
				GameMenuHandler.saveSetting("fans", "true");
			else
				GameMenuHandler.saveSetting("fans", "false");
		}
		else if ("faof".equals(field)) {
			if (!"boss".equals(PlayerScreen.current.getString("faof")))
				GameMenuHandler.saveSetting("dive", "false");
			else
				GameMenuHandler.saveSetting("dive", "true");
		}
		else if ("rednm".equals(field) || "name".equals(field))
			PlayerScreen.current.updateNameLabel();
		else if ("usetl".equals(field)) {
			PlayerScreen.current.updateTitleLabel();
		}
	}

	/**
	 * Reads one int per name in statNames order and announces each, then refreshes the stats once.
	 */
	private void applyStats(Command2 packet) {
		int length = statNames.length;

		for (int i = 0; i < length; i++) {
			PlayerScreen.current.getState().setInt2(statNames[i], packet.readInt());
			PlayerScreen.current.speak(statNames[i]);
		}
		PlayerScreen.current.refreshStats();

	}

	/**
	 * Does nothing until reply 513 creates frameCache. It stores the string list for dirName under
	 * that same key.
	 */
	public final void cacheResource(String dirName) {
		if (frameCache == null)
			return;
	
		String[] frameNames = MainMIDlet.gameProps.getStrings(dirName);
		frameCache.put(dirName, frameNames);
	}

	/**
	 * Example: key "hair_1" with index 2 gives the third listed name plus ".cpng". The key must
	 * already be cached and the index must lie inside its array.
	 */
	public final String getFrameName(String key, int index) {
		String[] strs = (String[]) frameCache.get(key);
		return new StringBuffer().append(strs[index]).append(".cpng").toString();
	}

	/**
	 * Writes the changed choice into the role's state and refreshes just that part; sex rebuilds
	 * the whole body. It then redraws the sprite and marks the slot previewed with ryvw false, and
	 * does nothing when there is no state.
	 */
	private void refreshRoleProperty(String prop) {
		DataModule hero;
		if ((hero = currentRole.getState()) == null)
			return;

		if (prop.equals("hair")) {
			hero.setString("hair", hair);
			currentRole.refreshPart("hair");
		}

		if (prop.equals("sex")) {
			hero.setString("sex", sex);
			currentRole.rebuildBody();
			currentRole.speak("amt");
		}

		if (prop.equals("cplx")) {
			hero.setString("cplx", skin);
			currentRole.refreshPart("cplx");
		}

		currentRole.getSprite().refresh();
		currentRole.setBoolean("ryvw", false);
		currentRole.speak("ryvw");
	}

	/**
	 * Sends a group 12 command carrying a member id and a rank string; the faction options use
	 * opcodes 8 and 9.
	 */
	private static void sendWithStrings(byte opcode, int id, String str) {
		commandSource.createCommand((byte) 12, opcode).writeInt(id).writeString(str).dispatch();
	}

	/**
	 * Sends group 12, opcode 7 with a role id; both kick and leve use it.
	 */
	private static void sendIndex(int id) {
		commandSource.createCommand((byte) 12, (byte) 7).writeInt(id).dispatch();
	}

	/**
	 * Sends a reputation offset as group 17, opcode 3.
	 */
	private static void sendShort(short value) {
		commandSource.createCommand((byte) 17, (byte) 3).writeShort((short) value).dispatch();
	}

	/**
	 * Example: page 3 at 10 per page gives 20, while page 1, 0 or below gives 0. The product is
	 * narrowed to a short.
	 */
	private static short computePageOffset(int page, int perPage) {
		int base = page - 1 > 0 ? page - 1 : 0;
		if (base == 0)
			return 0;
		else
			return (short) (base * perPage);
	}

	/**
	 * Items without a suit id, or whose suit is not in suitCache, show their plain label.
	 * Otherwise the label is followed by the suit name with a worn/total count such as "(2/5)" in
	 * orange, then the piece lines, the set effects and the suit description.
	 */
	public final String buildTooltip(GameItem data, boolean bindfmly) {
		int suid = data.getInt2("suid");
		if (suid == 0) {					
			return data.getLabel();
		}
		if (!suitCache.containsKey(new Integer(suid))) {
			return data.getLabel();
		}

		String title = data.getLabel();
		StringBuffer sb = new StringBuffer();
		sb.append(title);

		DataModule suitModule = (DataModule) suitCache.get(new Integer(suid));
		if (suitModule != null) {
			// The size of effList is the number of pieces in the suit and is the count's
			// denominator.
			RecordList effList = ((TableReader) suitModule.getModule("eidn")).getRows();
			StringBuffer text = new StringBuffer();
			text.append(suitModule.getString2("name"));
			Vector result = buildSuitDescriptions(suitModule, bindfmly);
			int equipCount = ((Integer) result.elementAt(0)).intValue();
			text.append("(").append(equipCount).append("/").append(effList.size()).append(")");
			sb.append(GameItem.wrapColorSpan(text.toString(), "FF5A00", null)).append("<br/>");
			sb.append(result.elementAt(1));
			sb.append("套装效果:").append("<br/>");
			sb.append(result.elementAt(2));
			sb.append(suitModule.getString2("desc"));

		}
		return sb.toString();
	}

	/**
	 * Returns three elements: the worn piece count as an Integer, the piece lines, and the
	 * set-effect lines. When bindfmly is false nothing counts as worn, so every line is grey and
	 * the count is 0.
	 */
	private Vector buildSuitDescriptions(DataModule byData, boolean bindfmly) {
		Vector strVector = new Vector();
		// The getSkills() entry at getEquipId() supplies the equip positions tested for each
		// piece.
		DataModule skill = (DataModule) PlayerScreen.current.getState().getSkills().get(PlayerScreen.current.getEquipId());
		int equipCount = 0;

		StringBuffer text = new StringBuffer();
		RecordList effList = null;
		effList = ((TableReader) byData.getModule("eidn")).getRows();
		for (Node node = effList.getFirst(); node != null; node = node.getNext()) {
			DataModule entry = (DataModule) node;
			int eidn = entry.getInt2("int0");
			String effdesc = entry.getString2("string1");
			String textColor;
			int bj;
			if ((bj = checkEquipped(eidn, skill)) == 1 && bindfmly) {
				textColor = "FF5A00";
				equipCount++;
				effdesc = GameItem.wrapColorSpan(effdesc, textColor, null);
			} else {
				effdesc = GameItem.wrapColorSpan(effdesc, "5c5b5e", null);
			}

			text.append(effdesc).append("<br/>");
		}

		StringBuffer sueffdesc = new StringBuffer();
		RecordList seffList = ((TableReader) byData.getModule("sues")).getRows();
		for (Node node = seffList.getFirst(); node != null; node = node.getNext()) {
			DataModule entry = (DataModule) node;
			byte sueid = entry.getByte("byte0");
			String effdesc1 = entry.getString2("string1");
			StringBuffer sb = new StringBuffer();
			String textColor;
			sb.append(sueid).append("件效果:").append(effdesc1).append("<br/>");
			// Example: with 2 pieces worn, a 2-piece effect is shown in orange and a 4-piece
			// effect in grey.
			if (sueid <= equipCount) {
				textColor = "FF5A00";
			} else {
				textColor = "5c5b5e";
			}
			sueffdesc.append(GameItem.wrapColorSpan(sb.toString(), textColor, null));
		}
		strVector.addElement(new Integer(equipCount));
		strVector.addElement(text.toString());
		strVector.addElement(sueffdesc.toString());
		return strVector;
	}

	/**
	 * Returns 1 when any non-empty equip position holds an item whose srcid equals eidn, and 0
	 * otherwise.
	 */
	private static int checkEquipped(int eidn, DataModule byData) {
		DataModule data;
		int length = PetUnit.equipSlots.length;
		for (int i = 0; i < length; i++) {
			if ((data = byData.getModule(PetUnit.equipSlots[i])) != null) {

				DataModule data2 = data;
				if (!data.empty) {
					int suitId = data2.getInt2("srcid");
					if (eidn == suitId)
						return 1;
				}
			}
		}
		return 0;
	}

	public static void refreshRoleView() {
		if (PlayerScreen.current != null)
			PlayerScreen.current.getSprite().refresh();
	}

	/**
	 * Copies the three coin values into an open buy or repair window after money changes; other
	 * screens are left alone.
	 */
	private static void refreshCurrency() {
		Component component = (Component) Game.getRoot();
		if (component == null)
			return;
		String menuText = component.getText();
		if ("nbuy".equals(menuText) || "nrep".equals(menuText)) {
			DataProvider data = component.getHandler();
			if (data == PlayerScreen.current)
				return; // the repair window's data is the player, whose coins are read from its state
			data.setInt("gold", PlayerScreen.current.getInt("gold"));
			data.setInt("slver", PlayerScreen.current.getInt("slver"));
			data.setInt("coper", PlayerScreen.current.getInt("coper"));
		}
	}

	public static void clearSuitCache() {
		suitCache.clear();
	}
}
