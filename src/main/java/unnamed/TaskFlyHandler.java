/*
 * Runs the task-list screens and the task-related server packets of the game client. User actions
 * come in through handle(): "gotask" opens the task list, and every other action is routed by the
 * name of the root document on show. Those actions mostly parse the focused entry's text as a task
 * id and send it through the shared sender, or set up the option menu. Packets come in through
 * accepts(), which reads fields in a fixed order for each version code and updates the player's
 * tasks, MapScreen.dataset and trackedTaskId. handles() always returns false, so all packet work
 * happens in accepts().
 */
package unnamed;

import com.ea.product.MainMIDlet;

public final class TaskFlyHandler
implements PacketHandler, FrameListener {
	/**
	 * Read once when the class initializes, so a later assignment to MainMIDlet.gameMenu is not
	 * seen here.
	 */
	private static CommandSource sender = MainMIDlet.gameMenu;
	// Task tracked on the map, -1 when none.
	public static int trackedTaskId = -1;
	public static final TaskFlyHandler INSTANCE = new TaskFlyHandler();

	// Sends the request that matches the kind of the chosen entry.
	public static void sendItemAction(String kind, int id, byte flag, byte extraFlag) {
		if ("equp".equals(kind)) {
			sender.createCommand((byte)4, (byte)3).writeInt(id).writeByte((byte)1).dispatch();
			return;
		}
		if ("prop".equals(kind)) {
			sender.createCommand((byte)5, (byte)2).writeInt(id).dispatch();
			return;
		}
		if ("skil".equals(kind)) {
			sender.createCommand((byte)6, (byte)2).writeInt(id).dispatch();
			return;
		}
		if ("pet".equals(kind)) {
			sender.createCommand((byte)13, (byte)8).writeInt(id).writeByte((byte)1).dispatch();
			return;
		}
		if ("fmla".equals(kind)) {
			sender.createCommand((byte)6, (byte)8).writeInt(id).dispatch();
			return;
		}
		if ("stone".equals(kind)) {
			sender.createCommand((byte)5, (byte)4).writeInt(id).dispatch();
			return;
		}
	}

	public final void onAdded() {
	}

	@Override
	public final boolean handle(Object action, Object[] args) {
		// The sprite is stopped and true is returned for any screen name, but only "tlst" opens
		// the task list.
		if ("gotask".equals(action)) {
			PlayerScreen.current.getSprite().stopMoving();
			String screenName = (String)args[0];
			if ("tlst".equals(screenName)) {
				PlayerScreen.current.getSprite().stopMoving();
				MapScreen.getBoard().setActive(null);
				RootScreen rootScreen = MainMIDlet.loadDocument(screenName, PlayerScreen.current);
				rootScreen.showDisplay();
				// The option page is built only the first time and is then reused by the same root
				// screen.
				if (rootScreen.getPage() == null) {
					rootScreen.setPage(MainMIDlet.loadResult("optn", MainMIDlet.buildOptions("tlst"), false));
				}
				Component taskList;
				if ((taskList = (ListContainer)rootScreen.findByText("tl")) != null) {
					taskList.getManager().refresh();
				}
				// The list is shown before this check, so an empty task list gets a notice dialog
				// on top of it.
				if (PlayerScreen.current.getTaskList().getFirst() == null) {
					MainMIDlet.buildFirmDialog(Game.getString("TASK_NO_TASK"));
				}
			}
			return true;
		}
		// Past the "gotask" branch, every action is read in the context of the document currently
		// shown (tlst, tifo, alst), also while its option menu or a dialog is on top of it.
		String pageName = Game.getRoot().getText();
		if ("tifo".equals(pageName)) {
			if ("chos".equals(action)) {
				// args carries the id as a decimal string and then the kind string, which
				// sendItemAction matches against its known kinds.
				int id = Integer.parseInt((String)args[0]);
				String kind = (String)args[1];
				TaskFlyHandler.sendItemAction(kind, id, (byte)1, (byte)1);
				return false;
			}
			if ("fls".equals(action)) {
				// args[0] to args[2] are parsed as a target id and two short coordinates, and
				// "!back" then leaves the page.
				GameMenuHandler.sendFly(Integer.parseInt((String)args[0]), Short.parseShort((String)args[1]), Short.parseShort((String)args[2]));
				Game.run(new Binding("!back"));
				return false;
			}
			return true;
		}
		if ("alst".equals(pageName)) {
			if ("tfly".equals(action)) {
				DataProvider options = new DataProvider();
				// The single menu option carries the action "mrfly", so choosing it comes back
				// into the branch below.
				options.bindCell("opts", MainMIDlet.buildNamedItem("\u98de\u884c", "mrfly"));
				MainMIDlet.loadResult("optn", options, true);
				return false;
			}
			if ("mrfly".equals(action)) {
				DataProvider target;
				// The focused entry's handler holds the nid, posx and posy set by the 2053 packet,
				// and nothing is sent when no data is bound.
				if ((target = Game.getRoot().getManager().getFocused().getHandler()) == null) {
					return false;
				}
				GameMenuHandler.sendFly(target.getInt("nid"), (short)target.getInt("posx"), (short)target.getInt("posy"));
				Game.run(new Binding("!back"));
				return false;
			}
			return true;
		}
		if ("tlst".equals(pageName)) {
			// On this page the focused entry's text is the task id as a decimal string, and every
			// branch below parses it.
			Component focused = Game.getRoot().getManager().getFocused();
			if ("delete".equals(action)) {
				// "delete" is the confirm command of the dialog built in the "del" branch below.
				sender.createCommand((byte)8, (byte)3).writeInt(Integer.parseInt(focused.getText())).dispatch();
				return false;
			}
			if ("mfind".equals(action)) {
				sender.createCommand((byte)8, (byte)7).writeInt(Integer.parseInt(focused.getText())).dispatch();
				return false;
			}
			// Both fly options send the same command and differ only in when the menu enables
			// them.
			if ("flyd".equals(action) || "flyp".equals(action)) {
				sender.createCommand((byte)8, (byte)6).writeInt(Integer.parseInt(focused.getText())).dispatch();
				return false;
			}
			if ("menu".equals(action)) {
				Component currentPanel;
				if ((currentPanel = Game.getRoot().getManager().getFocused()) == null) {
					MainMIDlet.buildFirmDialog(Game.getString("TASK_NO_TASK"));
					return false;
				}
				DataProvider data;
				if ((data = currentPanel.getHandler()) == null) {
					return false;
				}
				TaskInfo taskInfo = (TaskInfo)data;
				// An empty task entry gets no option menu.
				if (taskInfo.empty) {
					return false;
				}
				PageView optionsPage;
				if ((optionsPage = Game.getRoot().getPage()) == null) {
					optionsPage = (PageView)Game.openPage("optn.bxml", MainMIDlet.buildOptions("tlst"));
					Game.getRoot().setPage(optionsPage);
				}
				RecordList optionList = optionsPage.getHandler().getCell("opts");
				String state = taskInfo.getString2("state");
				// hasFlyPoints is true when the task's "flys" list has at least one node.
				boolean hasFlyPoints = ((RecordList)taskInfo.lookupValue("flys")).getFirst() != null;
				Node node = optionList.getFirst();
				while (node != null) {
					DataProvider option = (DataProvider)node;
					String optionAction = option.getValue("action").toString();
					// For example, state "get" with fly points enables flyd and disables flyp, and
					// "fin" does the reverse. Without fly points both stay disabled, and every
					// other option is always enabled.
					if ("flyd".equals(optionAction)) {
						if ("get".equals(state) && hasFlyPoints) {
							option.setBoolean("value", true);
						} else {
							option.setBoolean("value", false);
						}
					} else if ("flyp".equals(optionAction)) {
						if ("fin".equals(state) && hasFlyPoints) {
							option.setBoolean("value", true);
						} else {
							option.setBoolean("value", false);
						}
					} else {
						option.setBoolean("value", true);
					}
					node = node.getNext();
				}
				// The options page is added to the root each time the menu opens, after its values
				// are set.
				Game.getRoot().addItem(optionsPage);
				return false;
			}
			if ("msg".equals(action)) {
				MainMIDlet.loadDocument("tifo", PlayerScreen.current.findTask(Integer.parseInt(focused.getText()))).showDisplay();
				return false;
			}
			if ("del".equals(action)) {
				DataModule task = PlayerScreen.current.findTask(Integer.parseInt(focused.getText()));
				String message = Game.formatText("TASK_DEL", new String[]{task.getName()});
				String[] labels = new String[]{"\u8fd4\u56de", "\u786e\u5b9a"};
				// Commands pair with labels by index: the first closes the dialog and the second
				// sends "delete".
				String[] commands = new String[]{"close", "delete"};
				MainMIDlet.buildDialog(message, labels, commands);
				return false;
			}
			if ("tspf".equals(action)) {
				MainMIDlet.buildFirmDialog(Game.getString("TASK_FLY_RULE"));
				return false;
			}
			return true;
		}
		return true;
	}

	@Override
	public final boolean handles(Command2 packet) {
		return false;
	}

	@Override
	public final boolean accepts(Command2 packet) {
		// An unlisted version code returns false, and each case reads its fields strictly in
		// packet order.
		switch (packet.versionCode()) {
			case 750: {
				TaskFlyHandler.trackedTaskId = packet.readInt();
				byte mapCount = packet.readByte();
				// The dataset is replaced only when maps are listed. With zero maps, the previous
				// dataset is left untouched.
				if (mapCount > 0) {
					MapScreen.dataset = new DataProvider();
				}
				for (int i = 0; i < mapCount; ++i) {
					DataProvider entry = new DataProvider();
					int mapId = packet.readInt();
					String mapName = packet.readString();
					entry.setInt("id", mapId);
					entry.setValue("name", mapName);
					MapScreen.getBoard().highlightByName(mapName);
					// Every entry is added as a row of the same "map" list.
					MapScreen.dataset.bindCell("map", entry);
				}
				// The coordinates arrive as signed bytes, so each is in the range -128 to 127.
				byte x = packet.readByte();
				byte y = packet.readByte();
				MapScreen.getBoard().setHighlightImage(ModelCache.INSTANCE.getModel("ui_ball.cpng").getImage());
				// With no maps the tile is highlighted at once. Otherwise x and y are stored in
				// the new dataset next to the map rows.
				if (mapCount == 0) {
					MapScreen.getBoard().highlightTile(x, y);
				} else {
					MapScreen.dataset.setInt("x", x);
					MapScreen.dataset.setInt("y", y);
				}
				return true;
			}
			case 2055: {
				GameMenuHandler.instance.handle("!risk", new String[0]);
				return true;
			}
			case 2053: {
				byte count = packet.readByte();
				DataProvider taskList = new DataProvider();
				// The loop counts from 1 so each name gets its 1-based position and a separator,
				// for example "2" before the second entry's name. A count of zero or below adds no
				// entries, but the alst document still opens.
				for (int i = 1; i <= count; ++i) {
					DataProvider entry = new DataProvider();
					String name = packet.readString();
					int npcId = packet.readInt();
					short posX = packet.readShort();
					short posY = packet.readShort();
					entry.setInt("nid", npcId);
					entry.setInt("posx", posX);
					entry.setInt("posy", posY);
					entry.setValue("name", new StringBuffer().append(i).append("\u3001").append(name).toString());
					taskList.bindCell("atask", entry);
				}
				MainMIDlet.loadDocument("alst", taskList).showDisplay();
				return true;
			}
			case 2051: {
				int taskId = packet.readInt();
				// The string is read only to move past it in the packet.
				packet.readString();
				PlayerScreen.current.selectTask(taskId);
				PlayerScreen.current.speak("itask");
				// If the tracked task is no longer in the player's list, tracking is reset and the
				// map highlight is cleared. Ids of 0 or below skip the lookup.
				if (TaskFlyHandler.trackedTaskId > 0 && PlayerScreen.current.findTask(TaskFlyHandler.trackedTaskId) == null) {
					trackedTaskId = -1;
					MapScreen.getBoard().clearHighlight();
				}
				return true;
			}
			case 2047: {
				int taskId = packet.readInt();
				String state = packet.readString();
				DataModule task;
				// State changes for task ids the player does not hold are ignored.
				if ((task = PlayerScreen.current.findTask(taskId)) != null) {
					task.setString("state", state);
					if ("over".equals(state)) {
						PlayerScreen.current.selectTask(taskId);
					} else if ("fin".equals(state)) {
						// A finished task is rebound as a fresh TaskInfo copy, placed relative to
						// the current first task, and the old object is unbound from "itask".
						TaskInfo finishedTask = new TaskInfo();
						finishedTask.copyFrom(task);
						PlayerScreen.current.bindCellWithOptions("itask", finishedTask, (TaskInfo)PlayerScreen.current.getTaskList().getFirst(), false);
						PlayerScreen.current.unbindCell("itask", task);
					}
				}
				return true;
			}
			case 2046: {
				int taskId = packet.readInt();
				String type = packet.readString();
				int targetId = packet.readInt();
				int count = packet.readInt();
				TaskInfo task = PlayerScreen.current.findTask(taskId);
				// An unknown task still counts as handled.
				if (task == null) {
					return true;
				}
				RecordList targets = (RecordList)task.lookupValue("dsts");
				Node node = targets.getFirst();
				while (node != null) {
					DataModule target = (DataModule)node;
					// Only the first target matching both id and type gets the new count, and a
					// packet with no match changes nothing.
					if (target.getId() == targetId && target.getString("type").equals(type)) {
						target.setInt2("fnum", count);
						return true;
					}
					node = node.getNext();
				}
				return true;
			}
		}
		return false;
	}

}
