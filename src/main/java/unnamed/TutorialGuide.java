package unnamed;

import java.util.Vector;

/**
 * Walks the user through a fixed list of hints. It advances one hint each time the current hint's
 * action fires and stops at the end or when a target is missing.
 */
public final class TutorialGuide implements FrameListener, PacketHandler {
	public static TutorialGuide INSTANCE = new TutorialGuide();
	// each hint: { component id, action ids separated by '|', message, show time }
	private Vector hints = new Vector();
	private AnimatedWidget arrowView;
	private TextBlock tipView;

	private Object lock = new Object();
	private int index = -1;
	// The action that led to the current hint while its target was not on screen yet, else null.
	private Object pendingAction;

	public final void onAdded() {}
	public final boolean handle(Object actionId, Object[] args) {
		String[] hint;
		// This guide sees every action first (MainMIDlet registers it before the handlers). When
		// the next target is on the page the action opens, the action's handler feeds it again
		// once that page is shown or its request is sent (ItemController gorequ, menu, open1):
		// the hint is shown then.
		if (pendingAction != null && pendingAction.equals(actionId)) {
			pendingAction = null;
			if ((hint = currentHint()) != null) showTrackTarget(hint[0], hint[2], Integer.parseInt(hint[3]));
			return true;
		}
		if ((hint = currentHint()) != null) {
			String[] actions = StringUtil.split(hint[1], "|");
			for (int i = 0; i < actions.length; i++) {
				if (actions[i].equals(actionId)) {
					// Advance to the next hint, or drop to -1 after the last one. At -1,
					// currentHint() returns null and showTrackTarget(null, ...) ends the guide
					// through clear().
					index = (index < hints.size() - 1) ? (index + 1) : -1;
					String[] nhint;
					if ((nhint = currentHint()) != null) {
						if (!waitsForPage(nhint[0], actionId)) showTrackTarget(nhint[0], nhint[2], Integer.parseInt(nhint[3]));
					} else showTrackTarget(null, null, Integer.MAX_VALUE);
				}
			}
		}
		// 返回 to the map (!risk) from the page holding the current target ends the guide: the
		// target goes with the page, and the tip would stay on the map.
		if ("!risk".equals(actionId) && (hint = currentHint()) != null && Game.getRoot() != GameMenuHandler.getRiskScreen()
				&& Game.getRoot().findByText(hint[0]) != null) clear();
		return true;
	}
	/**
	 * This listener never asks for packets. Only handles() reacts to them.
	 */
	public final boolean accepts(Command2 packet) { return false; }
	public final boolean handles(Command2 packet) {
		switch (packet.kind) {
			// Both kinds wake a showTrackTarget call waiting on lock for "but0". The packet is
			// reported as handled whether or not anyone was waiting.
			case -101:
			case -100:
				synchronized (lock) { lock.notify(); }
				return true;
			default:
				return false;
		}
	}

	/**
	 * True (and the action remembered) when the target is not on screen yet. "but0" then waits
	 * for its server dialog in showTrackTarget, once the handler has sent the request (open1).
	 */
	private boolean waitsForPage(String comId, Object actionId) {
		RootScreen screen = Game.getDesktop().getScreen().getCurrent();
		Component com = screen.findByText(comId);
		if (com != null && com.getVisible()) return false;
		pendingAction = actionId;
		return true;
	}

	private void addHint(String comId, String actionId, String message, int showTime) {
		String[] hint = new String[4];
		hint[0] = comId;
		hint[1] = actionId;
		hint[2] = message;
		// Stored as text so the hint fits one String[]. Callers parse it back with
		// Integer.parseInt, which always succeeds for this value.
		hint[3] = String.valueOf(showTime);
		hints.addElement(hint);
	}
	/**
	 * Null when no guide is running (index -1) or the index is past the list.
	 */
	private String[] currentHint() {
		return (index < 0 || index >= hints.size()) ? null : (String[]) hints.elementAt(index);
	}
	private void showFirstHint() {
		// Always restarts at the first hint, even if hints from an earlier guide are still in the
		// list.
		index = 0;
		String[] hint;
		if ((hint = currentHint()) != null) {
			showTrackTarget(hint[0], hint[2], Integer.parseInt(hint[3]));
		}
	}

	public final boolean isActive() {
		// True while a hint is running. clear() and finishing the last hint set index back to -1.
		return index != -1;
	}

	private boolean showTrackTarget(String comId, String message, int showTime) {
		boolean result = true;
		try {
			// wait up to 8 seconds for the server response before tracking this button
			if ("but0".equals(comId)) {
				synchronized (lock) {
					try {
						// This blocks the calling thread for up to 8000 ms. Only a -100 or -101
						// packet ends the wait early. A notify sent before this wait starts is not
						// remembered, so the full timeout then runs.
						lock.wait(8000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			Component com = null;
			RootContainer screen = Game.getDesktop().getScreen();
			Component trackComponent = Game.getInstance().getTrackTarget();
			
			// Look up by id first and fall back to name. A null comId finds nothing, which ends
			// the guide.
			com = screen.getCurrent().findByText(comId);
			if (com == null) {
				com = screen.getCurrent().findByText(comId);
			}
			if (com != null) {
				// An invisible component counts as not found, so the guide stops instead of
				// tracking something the user cannot see.
				com = com.getVisible() ? com : null;
			}

			// The same target is already tracked. Return without changing the flash, text or
			// overlay position.
			if (trackComponent == com && com != null) return true;

			if (trackComponent != null) {
				// Stop the previous target's flash before the canvas moves on, so only one
				// component flashes.
				trackComponent.setAttribute("flash", "0");
			}
			Game.getInstance().setTrackTarget(com);
			Game.getInstance().setTrackTime(showTime);

			if (com != null) {
				if (arrowView == null) {
					arrowView = new AnimatedWidget();
					Animation anm = (Animation) ModelCache.INSTANCE.getModel("hand.anmt");
					arrowView.setTarget(anm);
					arrowView.setAttribute("layout-data", "sld(none,-1,-1)");
				}
				if (tipView == null) {
					tipView = new TextBlock();
					tipView.setMultiline(true);
					tipView.setStyleClass("tip");
					tipView.setAttribute("layout-data", "sld(none,.7,-1)");
					tipView.setAttribute("align", "center");
					// The first drop places the tip when it is created. It is dropped again below
					// after the text is set, because its size depends on the message.
					screen.dropAt(tipView, (screen.getWidth2() - tipView.getWidth2()) / 2, screen.getHeight2() - tipView.getHeight2());
				}
				
				arrowView.setTarget(com);
				tipView.setTarget(com);
				tipView.setName(message);
				com.setAttribute("flash", "3");

				// Refresh and lay out before the drops so the positions use current geometry (the
				// tip's size for its text, too).
				screen.refresh();
				screen.layout();
				// Place the hand just inside the target's right edge, a little above its top, in
				// screen coordinates. For example, x=20, width=40 gives an arrow x of 50.
				screen.dropAt(arrowView, com.getAbsoluteX() + com.getWidth2() - 10, com.getAbsoluteY() - com.getHeight2() + 5);
				screen.dropAt(tipView, (screen.getWidth2() - tipView.getWidth2()) / 2, screen.getHeight2() - tipView.getHeight2());
			} else {
				result = false;
				clear();
				// Logged only when a real id was not found, not when the guide finishes normally.
				if (comId != null) DebugConsole.logInfo("\u672a\u67e5\u8be2\u5230\u8ddf\u8e2a\u76ee\u6807\uff0c\u5f15\u5bfc\u6d41\u7a0b\u4e2d\u65ad " + comId);
			}
		} catch (Exception e) {
			DebugConsole.logError("setScreenTrackTarget", e);
			result = false;
			clear();
		}
		return result;
	}
	public final void clear() {
		// Views that do not exist yet are skipped. index and hints are always reset, so a later
		// init call starts a fresh list.
		if (arrowView != null) {
			arrowView.setTarget((Component) null);
			arrowView.removeFromParent();
		}
		if (tipView != null) {
			tipView.setTarget((Component) null);
			tipView.removeFromParent();
		}
		index = -1;
		pendingAction = null;
		if (hints != null) hints.removeAllElements();
		Game.getInstance().setTrackTarget(null);
		Game.getInstance().setTrackTime(Integer.MAX_VALUE);
	}

	/**
	 * Runs the menu action for every listed task whose state is "get". Tasks the player does not
	 * have are skipped.
	 */
	public static void refreshStates() {
		TaskInfo bg;
		for (int i = 0; i < MenuController.taskIds.length; i++) {
			if ((bg = PlayerScreen.current.findTask(MenuController.taskIds[i])) != null) {
				if ("get".equals(bg.getString2("state"))) {
					MenuController.startGuide(bg.getId());
				}
			}
		}
	}
	// Task id -> chain: MenuController.startGuide lists the ids in ascending order, and the
	// init*Hints methods below come in the same order (equip, pet fight, pet study, depot, hotkey).
	public static void initMenuHints() {
		INSTANCE.addHint("menu", "fstm", "\u8bf7\u70b9\u51fb\u5de6\u8f6f\u952e\u6253\u5f00\"\u83dc\u5355\"", 32);
		INSTANCE.addHint("play", "goplay", "\u8bf7\u6309\u4e0b\u5149\u6807\u79fb\u52a8\u5230\"\u4e2a\u4eba\"\u83dc\u5355,\u7136\u540e\u70b9\u51fb\u4e2d\u952e\u6216\u5de6\u8f6f\u952e\u8fdb\u5165", 51);
		INSTANCE.addHint("reql", "gorequ", "\u8bf7\u5c06\u5149\u6807\u79fb\u52a8\u5230\"\u88c5\u5907\"\u83dc\u5355\u4e0a,\u7136\u540e\u70b9\u51fb\u8fdb\u5165", 51);
		INSTANCE.addHint("0", "menu", "\u8bf7\u6309\u4e2d\u952e\u6253\u5f00\u88c5\u5907\u7684\"\u83dc\u5355\"", 16);
		INSTANCE.addHint("equp", "equp", "\u8bf7\u5c06\u5149\u6807\u79fb\u52a8\u5230\"\u88c5\u5907\"\u83dc\u5355\u4e0a,\u7136\u540e\u70b9\u51fb\u5b8c\u6210\u7a7f\u88c5\u5907\u7684\u64cd\u4f5c", 19);
		INSTANCE.addHint("!risk", "!risk", "\u606d\u559c\u7a7f\u4e0a\u88c5\u5907,\u60a8\u73b0\u5728\u53ef\u4ee5\u8fd4\u56de\u5927\u5730\u56fe", 64);
		INSTANCE.showFirstHint();
	}
	public static void initPetHints() {
		INSTANCE.addHint("menu", "fstm", "\u8bf7\u70b9\u51fb\u5de6\u8f6f\u952e\u6253\u5f00\"\u83dc\u5355\"", 32);
		INSTANCE.addHint("pet", "gopets", "\u8bf7\u6309\u4e0b\u5149\u6807\u79fb\u52a8\u5230\"\u5ba0\u7269\"\u83dc\u5355,\u7136\u540e\u70b9\u51fb\u4e2d\u952e\u6216\u5de6\u8f6f\u952e\u8fdb\u5165", 51);
		INSTANCE.addHint("pe0", "menu", "\u8bf7\u9009\u62e9\u5ba0\u7269,\u7136\u540e\u70b9\u4e2d\u952e\u6253\u5f00\u83dc\u5355", 16);
		INSTANCE.addHint("figh", "figh", "\u8bf7\u5c06\u5149\u6807\u79fb\u52a8\u5230\"\u51fa\u6218\"\u83dc\u5355,\u7136\u540e\u786e\u5b9a\u5b8c\u6210\u5ba0\u7269\u51fa\u6218\u64cd\u4f5c", 19);
		INSTANCE.addHint("!back", "!back", "\u606d\u559c\u5b8c\u6210\u5ba0\u7269\u51fa\u6218\u4efb\u52a1!\u73b0\u5728\u60a8\u53ef\u4ee5\u70b9\u51fb\u8fd4\u56de\u6309\u94ae\u5230\u5927\u5730\u56fe\u4e86", 64);
		INSTANCE.showFirstHint();
	}
	public static void initStudyHints() {
		INSTANCE.addHint("menu", "fstm", "\u8bf7\u70b9\u51fb\u5de6\u8f6f\u952e\u6253\u5f00\"\u83dc\u5355\"", 32);
		INSTANCE.addHint("pet", "gopets", "\u8bf7\u6309\u4e0b\u5149\u6807\u79fb\u52a8\u5230\"\u5ba0\u7269\"\u83dc\u5355,\u7136\u540e\u70b9\u51fb\u4e2d\u952e\u6216\u5de6\u8f6f\u952e\u8fdb\u5165", 51);
		INSTANCE.addHint("pe0", "menu", "\u8bf7\u9009\u62e9\u5ba0\u7269,\u7136\u540e\u70b9\u4e2d\u952e\u6253\u5f00\u83dc\u5355", 16);
		INSTANCE.addHint("study", "study", "\u8bf7\u5c06\u5149\u6807\u79fb\u52a8\u5230\"\u5b66\u4e60\"\u83dc\u5355,\u7136\u540e\u70b9\u51fb\u8fdb\u5165", 19);
		INSTANCE.addHint("pic11081", "sexe", "\u8bf7\u9009\u62e9\u6280\u80fd\u70b9\u4e2d\u952e", 16);
		INSTANCE.addHint("bt0", "stap", "\u8bf7\u70b9\u786e\u5b9a\u5b8c\u6210\u5b66\u4e60\u5ba0\u7269\u6280\u80fd\u64cd\u4f5c", 19);
		INSTANCE.showFirstHint();
	}
	public static void initBackpackHints() {
		INSTANCE.addHint("menu", "fstm", "\u8bf7\u70b9\u51fb\u5de6\u8f6f\u952e\u6253\u5f00\"\u83dc\u5355\"", 32);
		INSTANCE.addHint("play", "goplay", "\u8bf7\u6309\u4e0b\u5149\u6807\u79fb\u52a8\u5230\"\u4e2a\u4eba\"\u83dc\u5355,\u7136\u540e\u70b9\u51fb\u4e2d\u952e\u6216\u5de6\u8f6f\u952e\u8fdb\u5165", 51);
		INSTANCE.addHint("rpag", "goitem", "\u8bf7\u6309\u4e0b\u5149\u6807\u79fb\u52a8\u5230\"\u5305\u88f9\"\u83dc\u5355,\u7136\u540e\u70b9\u51fb\u4e2d\u952e\u6216\u5de6\u8f6f\u952e\u8fdb\u5165", 51);
		INSTANCE.addHint("0", "menu", "\u8bf7\u9009\u62e9\u4efb\u610f\u7269\u54c1\u7136\u540e\u70b9\u4e2d\u952e\u6253\u5f00\u83dc\u5355", 31);
		INSTANCE.addHint("open1", "open1", "\u8bf7\u5c06\u5149\u6807\u79fb\u52a8\u5230\"\u5f00\u542f\u4ed3\u5e93\"\u83dc\u5355\u4e0a,\u7136\u540e\u70b9\u51fb\u8fdb\u5165", 19);
		INSTANCE.addHint("but0", "sendpt", "\u70b9\u51fb\u786e\u5b9a\u5b8c\u6210\u5f00\u542f\u968f\u8eab\u4ed3\u5e93\u7684\u64cd\u4f5c", 19);
		INSTANCE.showFirstHint();
	}
	public static void initSkillHints() {
		INSTANCE.addHint("menu", "fstm", "\u8bf7\u70b9\u51fb\u5de6\u8f6f\u952e\u6253\u5f00\"\u83dc\u5355\"", 32);
		INSTANCE.addHint("play", "goplay", "\u8bf7\u6309\u4e0b\u5149\u6807\u79fb\u52a8\u5230\"\u4e2a\u4eba\"\u83dc\u5355,\u7136\u540e\u70b9\u51fb\u4e2d\u952e\u6216\u5de6\u8f6f\u952e\u8fdb\u5165", 51);
		INSTANCE.addHint("skill", "goskill", "\u8bf7\u6309\u4e0b\u5149\u6807\u79fb\u52a8\u5230\"\u6280\u80fd\"\u83dc\u5355,\u7136\u540e\u70b9\u51fb\u4e2d\u952e\u6216\u5de6\u8f6f\u952e\u8fdb\u5165", 51);
		INSTANCE.addHint("skli", "goskil", "\u8bf7\u6309\u4e0b\u5149\u6807\u79fb\u52a8\u5230\"\u5feb\u6377\u952e\u8bbe\u7f6e\"\u83dc\u5355,\u7136\u540e\u70b9\u51fb\u4e2d\u952e\u6216\u5de6\u8f6f\u952e\u8fdb\u5165", 51);
		// Any of the four actions advances this hint, because handle() splits the list on '|'.
		INSTANCE.addHint("aa", "set1|set3|set7|set9", "\u5c06\u5149\u6807\u79fb\u81f3\u6280\u80fd\u4e0a\uff0c\u63091,3,7,9\u952e\u8fdb\u884c\u5feb\u952e\u952e\u8bbe\u7f6e", 332803);
		INSTANCE.showFirstHint();
	}
}
