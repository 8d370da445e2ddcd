/*
 * Routes menu actions, timer ticks and incoming packets for NPC tasks, shops and the mall, stone
 * fusion, pet management and pet attribute points. handle takes an action string and its
 * arguments. It branches first on the action and then on which document is on screen, and either
 * builds option pages and dialogs or writes commands through the shared packetSender. accepts
 * parses incoming packets by versionCode and rebuilds the data behind those screens, such as NPC
 * option lists, pet pages, shop stock and choice prompts. State set by one action is read by later
 * ones: currentTask and taskSlots from a task dialog feed 'tpay', selectedItem feeds 'usep' and
 * 'stap', pageIndex feeds page requests, and pendingChoices holds prompts until all are answered.
 * execute and onRemoved drive a timed progress bar that ends in a request carrying the current
 * target's level.
 */
package unnamed;

import com.ea.product.MainMIDlet;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Implements three callback roles: handle for UI actions, handles and accepts for packets, and
 * execute and onRemoved for scheduled task 257. onAdded does nothing.
 */
public final class MenuController implements PacketHandler, FrameListener, Task {
	/**
	 * Keys for the five pet attributes, sent by 'pook'. Index i names the same attribute as
	 * attrNames[i] and pointsAdded[i].
	 */
	private static final String[] attrKeys = new String[] {"strth", "agil", "habit", "gest", "luck"};
	/**
	 * One slot per 'equp' or 'pet' requirement of the current task, created empty by startTask and
	 * filled by 'pput' or 'ptask'. Null before any task hand-in, after a dispatched 'tpay' and
	 * after reset.
	 */
	private ItemSlot[] taskSlots;
	/**
	 * The two stone-fusion inputs: index 0 is filled by 'sti1' and index 1 by 'sti2'. A null entry
	 * means that input was never chosen.
	 */
	private ItemSlot[] fusionSlots;
	/**
	 * Index into taskSlots of the cell that 'menu' was opened on, read from the cell's 'seid'.
	 * 'pesc', 'pput' and 'ptask' write to this slot.
	 */
	private int selectedSlot;
	/**
	 * Task shown in the task dialogs. It is set from an NPC option or by packet 2045, and cleared
	 * by 'tgbak', a dispatched 'tpay', 'pback', packet 2049 and reset.
	 */
	public TaskInfo currentTask;
	/**
	 * Bag slot last picked. It is the item put into a task slot, the item used to feed or teach a
	 * pet ('usep', 'stap'), and the item whose price packet 3588 shows.
	 */
	public ItemSlot selectedItem;
	/**
	 * Second argument of 'gopets' with 'plst'. The value 'mp1' limits the pet option page to
	 * 'pint'; 'pback' empties it.
	 */
	public String roleState;
	/**
	 * Pet warehouse page count from packet 3083, at four pets a page.
	 */
	private int maxPages;
	/**
	 * 1-based pet warehouse page. Page p starts at pet offset (p - 1) * 4, so page 3 starts at 8.
	 */
	private int pageIndex;
	/**
	 * NPC and option ids of the task talk. They are sent with 'acet' or 'tagf' and then zeroed, so
	 * each talk is used once.
	 */
	private int talkNpcId = 0;
	private int talkOptionId = 0;
	/**
	 * Mall id and title kept from 'malb' until packet 3592 opens the mall with them.
	 */
	private static String malbName = "";
	private static int malbId = 0;
	/**
	 * The 'nbuy' window. openShop builds it once and reuses it for every later shop, mall or
	 * buy-back packet until reset.
	 */
	private RootScreen buyWindow;
	/**
	 * Progress bar value for the 'bzzw' load. Each tick of task 257 shows it and then adds 10.
	 */
	private int loadOffset = 0;
	/**
	 * Choice prompts from packet 3577 still waiting for an answer, each as {answer id, message,
	 * button labels...}. The first element is the prompt on screen.
	 */
	private Vector pendingChoices;
	/**
	 * Answers given so far, keyed by answer id. They are sent all at once when pendingChoices
	 * becomes empty.
	 */
	private Hashtable choiceMap;
	/**
	 * Command factory for every outgoing packet, assigned in the static block from
	 * MainMIDlet.gameMenu.
	 */
	private static CommandSource packetSender;
	/**
	 * Display names of the pet attributes, matched against the focused row's 'name' in 'amsg',
	 * 'padd' and 'pdec'.
	 */
	private static final String[] attrNames = new String[] {"\u529B\u91CF","\u654F\u6377","\u4F53\u8D28","\u667A\u529B","\u5E78\u8FD0"};
	/**
	 * Points added to each attribute in the current pet dialog. Zeroed when the 'role' option page
	 * opens and after packet 3327 arrives on the pet list.
	 */
	private static int[] pointsAdded = new int[attrNames.length];
	public static final MenuController INSTANCE = new MenuController();
	public final void onAdded() {
	}

	/**
	 * Task ids whose update (packet 2049) starts a tutorial through startGuide while the task is
	 * not finished.
	 */
	public static final int[] taskIds = new int[] {11785,11188,11778,11022,11025};

	public MenuController() {
		this.pendingChoices = new Vector();
		this.choiceMap = new Hashtable();
	}

	// Rebuilds the "mpg" cells from the current task slots.
	private void refreshSlotCells(final DataProvider map) {
		// Each cell is a fresh ItemSlot filled from its task slot, and 'seid' carries the slot
		// index so that 'menu' can map a focused cell back to taskSlots. Empty slots give blank
		// cells that still carry their index.
		map.removeCell("mpg");
		for (int i = 0; i < this.taskSlots.length; ++i) {
			final DataModule bagSlot = new ItemSlot();
			if (!this.taskSlots[i].empty) {
				bagSlot.copyFrom(this.taskSlots[i]);
			}
			bagSlot.setInt2("seid", i);
			map.bindCell("mpg", bagSlot);
		}
	}

	/**
	 * Counts the 'equp' and 'pet' entries of the task's 'dsts' list to size taskSlots, binds one
	 * empty 'mpg' cell per slot and shows the hand-in view 'tfin'. For example, dsts {equp, pet,
	 * gold} gives two slots with seid 0 and 1 and 'vist' true; with no such entries 'vist' is
	 * false. 'viw' is true only when the task has selectable rewards. Earlier slots and
	 * selectedItem are dropped.
	 */
	private void startTask(final TaskInfo taskInfo) {
		int n = 0;
		final RecordList effectChain = (RecordList)taskInfo.getValue("dsts");
		for (Node next = effectChain.getFirst(); next != null; next = next.getNext()) {
			final String string2 = ((DataModule)next).getString2("type");
			if ("equp".equals(string2) || "pet".equals(string2)) {
				++n;
			}
		}
		this.selectedItem = null;
		this.taskSlots = null;
		this.taskSlots = new ItemSlot[n];
		taskInfo.removeCell("mpg");
		for (int i = 0; i < n; ++i) {
			final ItemSlot bagSlot = new ItemSlot();
			bagSlot.setInt2("seid", i);
			this.taskSlots[i] = bagSlot;
			taskInfo.bindCell("mpg", (DataProvider)bagSlot);
		}
		taskInfo.setBoolean("vist", n > 0);
		taskInfo.setBoolean("viw", taskInfo.countSelected() > 0);
		MainMIDlet.loadResult("tfin", taskInfo, true);
		Game.getRoot().getCurrentManager().refresh();
	}

	/**
	 * Dispatches on the action name o. The first block acts on any screen; after it the order of
	 * checks matters. While a 'tfin' view is present the hand-in branches run and any other action
	 * ends there. Next come 'chansw', then the 'smix' fusion view, then branches keyed on the
	 * current document's text. Most branches that act return false, and actions no branch takes
	 * fall through to return true.
	 */
	public final boolean handle(final Object o, final Object[] array) {
		if ("gomall".equals(o)) {
			MenuController.packetSender.createCommand((byte)14, (byte)7).dispatch();
			return false;
		}
		if ("gocm".equals(o)) {
			final Command2 create = MenuController.packetSender.createCommand((byte)14, (byte)9);
			create.dispatch();
			return false;
		}
		if ("malb".equals(o)) {
			// array[0] is parsed as the mall id and array[1] is the title. Both are kept for
			// packet 3592, then (14, 8) asks for that mall.
			MenuController.malbId = Integer.parseInt(array[0].toString());
			MenuController.malbName = array[1].toString();
			MenuController.packetSender.createCommand((byte)14, (byte)8).writeInt(MenuController.malbId).dispatch();
			return false;
		}
		if ("stone".equals(o)) {
			final DataProvider map = new DataProvider();
			// A new fusion starts with both inputs unset and the same placeholder image in both
			// slots of 'smix'.
			this.fusionSlots = new ItemSlot[2];
			map.setValue("smix1", ModelCache.INSTANCE.getImage("ui_itbg1.cpng"));
			map.setValue("smix2", ModelCache.INSTANCE.getImage("ui_itbg1.cpng"));
			MainMIDlet.loadResult("smix", map, true);
			return false;
		}
		if ("hjs".equals(o)) {
			GameMenuHandler.instance.reset();
			GameMenuHandler.execute("rhjs", 0);
			return false;
		}
		if ("bzzw".equals(o)) {
			final DataProvider map2 = new DataProvider();
			// Restarts the bar at 0. Task id 257 ticks every second for 10 ticks, adding 10 each
			// time, so onRemoved sees 100 and sends the request.
			this.loadOffset = 0;
			map2.setValue("load", "." + this.loadOffset);
			MainMIDlet.loadResult("fslo", map2, true);
			TaskScheduler.main.schedule(this, 257, 0L, 1000L, 10);
			PlayerScreen.updateCurrent();
			return false;
		}
		if ("facm".equals(o)) {
			MenuController.packetSender.createCommand((byte)12, (byte)19).dispatch();
			// Sends (12, 19) and opens an empty 'nfam' document, whose 'fmca' action sends the
			// entered name.
			MainMIDlet.loadDocument("nfam", new DataProvider()).showDisplay();
			return false;
		}
		if ("repar".equals(o)) {
			// Opens the repair view on the player's data, focuses the tab named 'tb' plus the
			// current equip id, and refreshes that page's slots.
			MainMIDlet.loadDocument("nrep", PlayerScreen.current).showDisplay();
			final byte equipId = PlayerScreen.current.getEquipId();
			((DocumentView)Game.getRoot().findByText("tf")).setFocusedBox((Box)Game.getRoot().getCurrentManager().getHost().findByText("tb" + equipId));
			ItemController.refreshPageSlot(equipId);
			return false;
		}
		if ("scrpt".equals(o)) {
			final Component focused = Game.getDesktop().getScreen().getCurrentManager().getFocused();
			final DataProvider handler = focused.getHandler();
			final int int1 = handler.getInt("id");
			// Sends the focused option's 'id' with the current target's level through
			// sendItemPair.
			MenuController.sendItemPair(GameMenuHandler.currentTarget.getLevel(), int1);
			return false;
		}
		if ("buybk".equals(o)) {
			final Command2 create2 = MenuController.packetSender.createCommand((byte)14, (byte)15);
			create2.writeInt(GameMenuHandler.currentTarget.getLevel());
			create2.dispatch();
			return false;
		}
		if ("task".equals(o)) {
			final Component focused2 = Game.getDesktop().getScreen().getCurrentManager().getFocused();
			final DataProvider handler2 = focused2.getHandler();
			// The focused NPC option carries the task, its tag and talk text, as bound by packets
			// 3582 and 3585. The NPC id comes from the top layer's handler.
			final String s = (String)handler2.getValue("tasktalk");
			this.talkNpcId = Game.getTopLayer().getHandler().getInt("id");
			this.talkOptionId = handler2.getInt("id");
			this.currentTask = (TaskInfo)handler2.getValue("task");
			// Talk text gets a trailing <br/>. An empty text leaves any earlier 'ttalk' in place.
			if (!"".equals(s)) {
				this.currentTask.setValue("ttalk", s + "<br/>");
			}
			final String s2 = (String)handler2.getValue("tasktag");
			// 'get' shows the task with 'visi' and sets 'sfly' only if the task has 'flys'
			// entries. 'nfin' hides both, and 'fin' goes to the hand-in view. Any other tag shows
			// nothing.
			if ("get".equals(s2)) {
				this.currentTask.setBoolean("visi", true);
				this.currentTask.setBoolean("sfly", ((RecordList)this.currentTask.getValue("flys")).getFirst() != null);
				MainMIDlet.loadResult("tget", this.currentTask, true);
				Game.getRoot().getCurrentManager().refresh();
			}
			else if ("nfin".equals(s2)) {
				this.currentTask.setBoolean("visi", false);
				this.currentTask.setBoolean("sfly", false);
				MainMIDlet.loadResult("tget", this.currentTask, true);
				Game.getRoot().getCurrentManager().refresh();
			}
			else if ("fin".equals(s2)) {
				this.startTask(this.currentTask);
			}
			return false;
		}
		if ("tgbaks".equals(o)) {
			// Back from a sub-dialog: the task view is reopened from the task's own state rather
			// than the option tag, so 'none' is treated like 'get'.
			final String string = this.currentTask.getString2("state");
			if ("get".equals(string) || "none".equals(string)) {
				this.currentTask.setBoolean("visi", true);
				this.currentTask.setBoolean("sfly", ((RecordList)this.currentTask.getValue("flys")).getFirst() != null);
				MainMIDlet.loadResult("tget", this.currentTask, true);
			}
			else if ("nfin".equals(string)) {
				this.currentTask.setBoolean("visi", false);
				this.currentTask.setBoolean("sfly", false);
				MainMIDlet.loadResult("tget", this.currentTask, true);
			}
			else if ("fin".equals(string)) {
				this.startTask(this.currentTask);
			}
			return false;
		}
		if ("tgbak".equals(o)) {
			this.currentTask = null;
			return false;
		}
		if ("acet".equals(o)) {
			// Accept and 'tagf' send the same (8, 1) packet, revision 2, with NPC id, option id
			// and task id. Only the last byte differs: 0 here and 1 for 'tagf'. Without a current
			// task nothing is sent.
			if (this.currentTask != null) {
				final Command2 create3 = MenuController.packetSender.createCommand((byte)8, (byte)1);
				create3.setRevision((byte)2);
				create3.writeInt(this.talkNpcId).writeInt(this.talkOptionId).writeInt(this.currentTask.getId()).writeByte((byte)0).dispatch();
				this.talkNpcId = 0;
				this.talkOptionId = 0;
			}
			return false;
		}
		if ("tagf".equals(o)) {
			if (this.currentTask != null) {
				final Command2 create4 = MenuController.packetSender.createCommand((byte)8, (byte)1);
				create4.setRevision((byte)2);
				create4.writeInt(this.talkNpcId).writeInt(this.talkOptionId).writeInt(this.currentTask.getId()).writeByte((byte)1).dispatch();
				this.talkNpcId = 0;
				this.talkOptionId = 0;
				MainMIDlet.refreshScreen();
			}
			return false;
		}
		if ("chos".equals(o)) {
			// array[0] is parsed as an id and array[1] is a type, both passed to
			// TaskFlyHandler.sendItemAction. 'mback' is set to the string 'false' first.
			final int int2 = Integer.parseInt((String)array[0]);
			final String s3 = (String)array[1];
			this.currentTask.setValue("mback", "false");
			TaskFlyHandler.sendItemAction(s3, int2, (byte)1, (byte)1);
			return false;
		}
		if ("tpay".equals(o)) {
			final Component element = ((ChoiceGroup)Game.getDesktop().getScreen().findByText("rad")).getSelectedItem();
			// A missing reward choice is an error only when the task has selectable rewards
			// (countSelected above 0); the dialog's button reopens the task view.
			if (element == null && this.currentTask.countSelected() > 0) {
				MainMIDlet.buildDialog(Game.getString("TASK_NOSELECT"), new String[] { "\u8FD4\u56DE" }, new String[] { "tgbaks" });
				return false;
			}
			final Command2 create5 = MenuController.packetSender.createCommand((byte)8, (byte)4);
			// The reward field is -1 when there is nothing to choose. Otherwise it is the third
			// comma-separated field of the chosen radio item's 'act', e.g. 'a,b,7' sends 7.
			if (element == null && this.currentTask.countSelected() == 0) {
				create5.writeInt(this.currentTask.getId()).writeInt(-1);
			}
			else {
				final String[] split = StringUtil.split((String)element.getHandler().getValue("act"), ',');
				create5.writeInt(this.currentTask.getId()).writeInt(Integer.parseInt(split[2]));
			}
			// The slot count is written before the slots are checked. Each filled slot adds its
			// bag index, category and item id, and the packet is dispatched only when no slot is
			// empty.
			create5.writeByte((byte)this.taskSlots.length);
			int n = 0;
			for (int i = 0; i < this.taskSlots.length; ++i) {
				if (this.taskSlots[i].isEmpty()) {
					n = 1;
					break;
				}
				create5.writeShort(this.taskSlots[i].getShort("index"));
				create5.writeString(this.taskSlots[i].getString2("cate"));
				create5.writeInt(this.taskSlots[i].getItemId());
			}
			// All slots filled: the hand-in is sent and the task state cleared. An empty slot
			// instead shows TASK_NOPROP_SELECT and keeps the slots for another try.
			if (n == 0) {
				create5.dispatch();
				this.taskSlots = null;
				this.currentTask = null;
				this.selectedItem = null;
				return false;
			}
			MainMIDlet.buildDialog(Game.getString("TASK_NOPROP_SELECT"), new String[] { "\u8FD4\u56DE" }, new String[] { "tgbaks" });
			return false;
		}
		else if ("grad".equals(o)) {
			final Component focused3;
			// With nothing focused, TASK_PAY_CHA is shown. A focused item without a handler does
			// nothing.
			if ((focused3 = Game.getDesktop().getScreen().getCurrent().getManager().getFocused()) == null) {
				MainMIDlet.buildDialog(Game.getString("TASK_PAY_CHA"), new String[] { "\u8FD4\u56DE" }, new String[] { "tgbaks" });
				return false;
			}
			if (focused3.getHandler() == null) {
				return false;
			}
			// Here 'act' is read as id first and type second, e.g. '12,b' sends type 'b' with id
			// 12.
			final String[] split2 = StringUtil.split((String)focused3.getHandler().getValue("act"), ',');
			TaskFlyHandler.sendItemAction(split2[1], Integer.parseInt(split2[0]), (byte)1, (byte)1);
			return false;
		}
		else {
			if ("buy".equals(o)) {
				final Command2 create6 = MenuController.packetSender.createCommand((byte)14, (byte)5);
				create6.writeInt(GameMenuHandler.currentTarget.getLevel());
				create6.dispatch();
				return false;
			}
			if ("petsa".equals(o)) {
				// Opens the pet warehouse on page 1 and requests offset 0. Packet 3083 then fills
				// in the real page and count values that start here as '0'.
				this.pageIndex = 1;
				this.maxPages = 1;
				final DataProvider root = new DataProvider();
				root.setValue("state", "sapet");
				root.setValue("curp", "0");
				root.setValue("maxp", "0");
				MenuController.requestPetPage((short)0);
				MainMIDlet.loadDocument("pewh", root).showDisplay();
				return false;
			}
			if ("facef".equals(o)) {
				// Requests the list with (12, 14). Packet 3086 fills the 'fels' document opened
				// here.
				MenuController.requestFaceList();
				MainMIDlet.loadDocument("fels", new DataProvider()).showDisplay();
				return false;
			}
			// On the compose view itself "smail" is its send button (MailController), not the NPC entry.
			if ("smail".equals(o) && !"msed".equals(Game.getRoot().getText())) {
				MailController.INSTANCE.handle("gomail", new String[] { "msed", "" });
				return false;
			}
			if ("gmail".equals(o)) {
				MailController.INSTANCE.handle("gomail", new String[] { "mlst" });
				return false;
			}
			if ("cjbp".equals(o)) {
				// Opens the text-input document 'cfac' with 'num' set to 7; its action
				// cfac(#tf.text) runs on the entered text.
				final DataProvider map3 = new DataProvider();
				map3.setValue("titl1", "\u8F93\u5165\u5E2E\u6D3E\u540D\u79F0");
				map3.setValue("num", "7");
				map3.setValue("acti", "cfac(#tf.text)");
				map3.setValue("title", "\u521B\u5EFA\u5E2E\u6D3E");
				MainMIDlet.loadDocument("cfac", map3).showDisplay();
				return false;
			}
			if ("slskl".equals(o)) {
				MenuController.packetSender.createCommand((byte)6, (byte)11).dispatch();
				return false;
			}
			if ("dial".equals(o)) {
				// Shows the focused option's 'talkmag' text, which packet 3585 reads only for
				// 'dial' options.
				MainMIDlet.buildFirmDialog(Game.getDesktop().getScreen().getCurrentManager().getFocused().getHandler().getString("talkmag"));
				return false;
			}
			// Hand-in branches act only while a 'tfin' view is on screen.
			if (Game.getDesktop().getScreen().findByText("tfin") != null) {
				if ("pesc".equals(o)) {
					// Clears the chosen slot by replacing it with an empty ItemSlot, then rebuilds
					// the cells.
					this.taskSlots[this.selectedSlot] = new ItemSlot();
					this.refreshSlotCells(Game.getDesktop().getScreen().findByText("tfin").getHandler());
					return false;
				}
				if ("pput".equals(o)) {
					boolean b = false;
					// Rejects an item whose id and category already sit in any slot, the chosen
					// slot included.
					for (int k = 0; k < this.taskSlots.length; ++k) {
						if (this.selectedItem.getItemId() == this.taskSlots[k].getItemId() && this.selectedItem.getString2("cate").equals(this.taskSlots[k].getString2("cate"))) {
							b = true;
							break;
						}
					}
					if (b) {
						MainMIDlet.buildDialog(Game.getString("TASK_SENT_SAMEE"), new String[] { "\u8FD4\u56DE" }, new String[] { "tgbaks" });
						return false;
					}
					// Fills the slot chosen by 'menu' from the selected bag item, then rebuilds
					// the cells so the view shows it.
					this.taskSlots[this.selectedSlot].copyFrom(this.selectedItem);
					this.refreshSlotCells(Game.getDesktop().getScreen().findByText("tfin").getHandler());
					return false;
				}
				else if ("pmes".equals(o)) {
					// Shows the selected item's tooltip in a dialog whose button returns to the
					// task view.
					final String messageText = MenuHandler.INSTANCE.buildTooltip((GameItem)this.selectedItem.getItem(), false);
					MainMIDlet.buildDialog(messageText, new String[] { "\u8FD4\u56DE" }, new String[] { "tgbaks" });
					return false;
				}
				else {
					if ("sete".equals(o)) {
						// Bag pick during a hand-in: a non-empty slot becomes selectedItem, and an
						// options page offers 'pmes' and 'pput'. An empty slot does nothing.
						final ItemSlot bagSlot3 = (ItemSlot)Game.getDesktop().getScreen().getCurrentManager().getFocused().getHandler();
						if (!bagSlot3.isEmpty()) {
							this.selectedItem = bagSlot3;
							final DataProvider map4 = new DataProvider();
							final PropertyModel value = PropertyModel.load("tfin");
							map4.bindCell("opts", MainMIDlet.buildItem(value, "pmes"));
							map4.bindCell("opts", MainMIDlet.buildItem(value, "pput"));
							MainMIDlet.loadResult("optn", map4, true);
							return false;
						}
						return false;
					}
					else if ("pequ".equals(o)) {
						GameMenuHandler.execute("sete", 2);
						return false;
					}
					else {
						if ("ppet".equals(o)) {
							// The pet list opens only when the player has at least one open pet.
							// 'gopets' then lists the pets in state 'tsds', where only 'ptask' is
							// enabled.
							final int countOpenPets = PlayerScreen.current.countOpenPets();
							if (countOpenPets <= 0) {
								MainMIDlet.buildDialog(Game.getString("MAIL_SEND_PET"), new String[] { "\u8FD4\u56DE" }, new String[] { "tgbaks" });
								return false;
							}
							MenuController.INSTANCE.handle("gopets", new String[] { "plst" });
							return false;
						}
						else if ("gopets".equals(o)) {
							MainMIDlet.refreshScreen();
							PlayerScreen.current.setValue("state", "tsds");
							MainMIDlet.loadDocument("plst", PlayerScreen.current).showDisplay();
							return false;
						}
						else {
							if ("menu".equals(o)) {
								// Records which slot the options are for. An empty slot offers
								// equipment or a pet, and a filled one offers clearing.
								final DataModule bagSlot4 = (ItemSlot)Game.getDesktop().getScreen().getCurrent().getCurrentManager().getFocused().getHandler();
								final DataProvider map5 = new DataProvider();
								final PropertyModel value2 = PropertyModel.load("tfin");
								this.selectedSlot = bagSlot4.getInt2("seid");
								if (bagSlot4.isEmpty()) {
									map5.bindCell("opts", MainMIDlet.buildItem(value2, "pequ"));
									map5.bindCell("opts", MainMIDlet.buildItem(value2, "ppet"));
								}
								else {
									map5.bindCell("opts", MainMIDlet.buildItem(value2, "pesc"));
								}
								MainMIDlet.loadResult("optn", map5, true);
								return false;
							}
							return true;
						}
					}
				}
			}
			else if ("chansw".equals(o)) {
				// Answer to one choice prompt, built by showChoiceDialog: array[0] is the answer
				// id and array[1] the chosen label.
				final int int3 = Integer.parseInt(array[0].toString());
				this.choiceMap.put(new Integer(int3), String.valueOf(array[1]));
				int n2 = 0;
				for (int l = 0; l < this.pendingChoices.size(); ++l) {
					if (int3 == Integer.parseInt(((String[])this.pendingChoices.elementAt(l))[0])) {
						n2 = l;
						break;
					}
				}
				this.pendingChoices.removeElementAt(n2);
				// When the last prompt is answered, (14, 19) is sent with the answer count and
				// each id with its label, in Hashtable order, and both stores are cleared.
				// Otherwise the next pending prompt is shown.
				if (this.pendingChoices.size() <= 0) {
					final Command2 create7 = MenuController.packetSender.createCommand((byte)14, (byte)19);
					create7.writeShort((short)this.choiceMap.size());
					final Enumeration keys = this.choiceMap.keys();
					while (keys.hasMoreElements()) {
						final Integer n3 = (Integer)keys.nextElement();
						final String s4 = (String)this.choiceMap.get(n3);
						create7.writeInt(n3.intValue());
						create7.writeString(s4);
					}
					create7.dispatch();
					this.pendingChoices.removeAllElements();
					this.choiceMap.clear();
					return true;
				}
				MenuController.showChoiceDialog((String[])this.pendingChoices.elementAt(0));
				return true;
			}
			else if (Game.getDesktop().getScreen().findByText("smix") != null) {
				if ("sti1".equals(o)) {
					final ItemSlot bagSlot5 = (ItemSlot)Game.getDesktop().getScreen().getCurrentManager().getFocused().getHandler();
					if (bagSlot5.isEmpty()) {
						return false;
					}
					final DataProvider smix = Game.getDesktop().getScreen().findByText("smix").getHandler();
					(this.fusionSlots[0] = new ItemSlot()).copyFrom(bagSlot5);
					// The focused bag slot is copied into input 0, and its icon replaces the
					// placeholder. 'sti2' does the same for input 1.
					smix.setValue("smix1", bagSlot5.getItem().getIcon());
					return false;
				}
				else if ("sti2".equals(o)) {
					final ItemSlot bagSlot6 = (ItemSlot)Game.getDesktop().getScreen().getCurrentManager().getFocused().getHandler();
					if (bagSlot6.isEmpty()) {
						return false;
					}
					(this.fusionSlots[1] = new ItemSlot()).copyFrom(bagSlot6);
					Game.getDesktop().getScreen().findByText("smix").getHandler().setValue("smix2", bagSlot6.getItem().getIcon());
					return false;
				}
				else if ("stix2".equals(o)) {
					GameMenuHandler.execute("sti2", 3);
					return false;
				}
				else if ("stix1".equals(o)) {
					GameMenuHandler.execute("sti1", 3);
					return false;
				}
				else if ("fusi".equals(o)) {
					final Command2 create8 = MenuController.packetSender.createCommand((byte)14, (byte)20);
					// The input count is written first; it is 2 after 'stone'.
					create8.writeByte((byte)this.fusionSlots.length);
					int n4 = 0;
					// Writes item id, bag index and a quantity of 1 for each input. An empty input
					// stops the loop, and the user is shown a message instead of the packet being
					// sent.
					for (int n5 = 0; n5 < this.fusionSlots.length; ++n5) {
						if (this.fusionSlots[n5] == null || this.fusionSlots[n5].isEmpty()) {
							n4 = 1;
							break;
						}
						create8.writeInt(this.fusionSlots[n5].getItemId());
						create8.writeShort(this.fusionSlots[n5].getShort("index"));
						create8.writeShort((short)1);
					}
					if (n4 != 0) {
						MainMIDlet.buildFirmDialog(Game.getString("STONE_ADD"));
						return false;
					}
					else {
						create8.writeInt(2000);
						create8.dispatch();
					}
					// The fusion inputs are dropped once the packet is sent.
					this.fusionSlots = null;
					return false;
				}
				else {
					// Cancelling drops the inputs; the next 'stone' creates new ones.
					if ("cfusi".equals(o)) {
						this.fusionSlots = null;
						return false;
					}
					return true;
				}
			}
			else {
				// The remaining branches depend on the text of the document now shown.
				final String s5 = Game.getDesktop().getScreen().getCurrent().getText();
				if ("nrep".equals(s5)) {
					if ("cueq".equals(o)) {
						final int n6 = PlayerScreen.current.getItemTypeCount();
						final byte equipId2 = PlayerScreen.current.getEquipId();
						// Cycles the equip index and wraps at the type count: with 3 types, 0→1,
						// 1→2 and 2→0. The new index is set locally and sent with (2, 6).
						final int n7 = (equipId2 < n6 - 1) ? (equipId2 + 1) : 0;
						ItemController.instance.setCycleIndex(n7);
						MenuController.packetSender.createCommand((byte)2, (byte)6).writeInt(n7).dispatch();
						return false;
					}
					if ("mes".equals(o)) {
						final DataProvider handler3 = Game.getRoot().getManager().getFocused().getHandler();
						// The focused cell is either a GameItem or an ItemSlot holding one, and
						// both are shown as the item.
						ItemController.showItemInfo(handler3 instanceof GameItem ? (GameItem)handler3 : (GameItem)((ItemSlot)handler3).getItem());
						return false;
					}
					if ("repair".equals(o)) {
						final DataProvider handler4;
						// Repairs one item by id with (4, 8). 'arepair' instead sends the current
						// equip id with (4, 9).
						final int n8 = (handler4 = Game.getRoot().getManager().getFocused().getHandler()) instanceof GameItem ? ((GameItem)handler4).getId() : ((ItemSlot)handler4).getItemId();
						MenuController.packetSender.createCommand((byte)4, (byte)8).writeInt(n8).dispatch();
						return false;
					}
					if ("arepair".equals(o)) {
						final byte equipId3 = PlayerScreen.current.getEquipId();
						MenuController.packetSender.createCommand((byte)4, (byte)9).writeByte(equipId3).dispatch();
						return false;
					}
					if ("menu".equals(o)) {
						// Options open only for equipment. The 'arepair' entry is added only when
						// the action came without arguments.
						final int length = array.length;
						final DataModule set2;
						if ((set2 = (DataModule)Game.getRoot().getManager().getFocused().getHandler()).isEmpty()) {
							return false;
						}
						final GameItem item = (set2 instanceof GameItem) ? ((GameItem)set2) : ((GameItem)((ItemSlot)set2).getItem());
						if (!item.isTypeOf("equp")) {
							MainMIDlet.buildFirmDialog(Game.getString("EQUPAK_REPPOP"));
							return false;
						}
						final PropertyModel value4 = PropertyModel.load("nrep");
						final DataProvider map6;
						(map6 = new DataProvider()).bindCell("opts", MainMIDlet.buildItem(value4, "mes"));
						map6.bindCell("opts", MainMIDlet.buildItem(value4, "repair"));
						if (length == 0) {
							map6.bindCell("opts", MainMIDlet.buildItem(value4, "arepair"));
						}
						MainMIDlet.loadResult("optn", map6, true);
						return false;
					}
					return true;
				}
				else if ("nbuy".equals(s5)) {
					// In the shop window every action works on the focused stock or bag cell.
					final ItemSlot bagSlot7 = (ItemSlot)Game.getRoot().getManager().getFocused().getHandler();
					if ("msg".equals(o)) {
						// An 'sitm' entry is looked up in the bag by id and type; a match shows
						// that bag item's info. Otherwise the id and type go to
						// TaskFlyHandler.sendItemAction.
						if (bagSlot7.isTypeOf("sitm")) {
							final int itemId = bagSlot7.getId();
							final String string3 = bagSlot7.getString2("type");
							final ItemSlot found = MenuController.findBagSlot((byte)0, itemId, string3);
							if (found != null) {
								ItemController.showItemInfo((GameItem)found.getItem());
							}
							else {
								TaskFlyHandler.sendItemAction(string3, itemId, (byte)1, (byte)1);
							}
						}
						else {
							ItemController.showItemInfo((GameItem)bagSlot7.getItem());
						}
						return false;
					}
					else if ("wbse".equals(o)) {
						// Quantity inputs: 'wbse' moves to target -1 and 'incn' to the current
						// target's level, once MainMIDlet.checkNumber accepts the text.
						final String name = ((TextInput)Game.getDesktop().getScreen().findByText("inp")).getName();
						if (MainMIDlet.checkNumber(name, bagSlot7)) {
							MenuController.sendMove(-1, (byte)0, Short.parseShort(name), bagSlot7);
						}
						return false;
					}
					else if ("incn".equals(o)) {
						final String name2 = ((TextInput)Game.getDesktop().getScreen().findByText("inp")).getName();
						if (MainMIDlet.checkNumber(name2, bagSlot7)) {
							final short short1 = Short.parseShort(name2);
							MenuController.sendMove(GameMenuHandler.currentTarget.getLevel(), (byte)0, short1, bagSlot7);
						}
						return false;
					}
					else if ("inca".equals(o)) {
						final String name3 = ((TextInput)Game.getDesktop().getScreen().findByText("inp")).getName();
						// 'inca', 'inga' and 'ibak' send a deal with sub-commands 3, 10 and 11 to
						// the window's npcid, once checkNumber passes.
						if (MenuController.checkNumber(name3, bagSlot7)) {
							final short short2 = Short.parseShort(name3);
							final DataProvider root2 = Game.getDesktop().getScreen().getCurrent().getHandler();
							MenuController.sendDeal((byte)3, root2.getInt("npcid"), bagSlot7.getString2("type"), bagSlot7.getId(), short2);
						}
						return false;
					}
					else if ("inga".equals(o)) {
						final String name4 = ((TextInput)Game.getDesktop().getScreen().findByText("inp")).getName();
						if (MenuController.checkNumber(name4, bagSlot7)) {
							final short short3 = Short.parseShort(name4);
							final DataProvider root3 = Game.getDesktop().getScreen().getCurrent().getHandler();
							MenuController.sendDeal((byte)10, root3.getInt("npcid"), bagSlot7.getString2("type"), bagSlot7.getId(), short3);
						}
						return false;
					}
					else if ("ibak".equals(o)) {
						final String name5 = ((TextInput)Game.getDesktop().getScreen().findByText("inp")).getName();
						if (MenuController.checkNumber(name5, bagSlot7)) {
							final short short4 = Short.parseShort(name5);
							final DataProvider root4 = Game.getDesktop().getScreen().getCurrent().getHandler();
							MenuController.sendDeal((byte)11, root4.getInt("npcid"), bagSlot7.getString2("type"), bagSlot7.getId(), short4);
						}
						return false;
					}
					else if ("sell".equals(o)) {
						// A stack of more than one asks for a quantity capped at the stack size. A
						// single item is moved at once with count 1.
						if (bagSlot7.getShort("num") > 1) {
							MainMIDlet.buildInputWithMax("inpu", bagSlot7.getInt2("num"), bagSlot7.getInt2("num"));
							return false;
						}
						MenuController.sendMove(GameMenuHandler.currentTarget.getLevel(), (byte)0, (short)1, bagSlot7);
						return false;
					}
					else if ("msel".equals(o)) {
						if (bagSlot7.getShort("num") > 1) {
							MainMIDlet.buildInputWithMax("wbse", bagSlot7.getInt2("num"), bagSlot7.getInt2("num"));
							return false;
						}
						MenuController.sendMove(-1, (byte)0, (short)1, bagSlot7);
						return false;
					}
					else {
						if ("rbuy".equals(o)) {
							// A stock count of -1 or more opens the quantity input 'iget'. Below
							// -1, one item is bought straight away.
							if (bagSlot7.getShort("num") >= -1) {
								MainMIDlet.buildInput("iget", 1);
								return false;
							}
							if (MenuController.checkNumber("1", bagSlot7)) {
								final DataProvider root5 = Game.getDesktop().getScreen().getCurrent().getHandler();
								MenuController.sendDeal((byte)3, root5.getInt("npcid"), bagSlot7.getString2("type"), bagSlot7.getId(), (short)1);
							}
							return false;
						}
						if ("mabuy".equals(o)) {
							// 'mabuy' only opens the 'gbuy' input; with a count below -1 it does
							// nothing.
							if (bagSlot7.getShort("num") >= -1) {
								MainMIDlet.buildInput("gbuy", 1);
								return false;
							}
							return false;
						}
						else if ("bacbuy".equals(o)) {
							MainMIDlet.buildInput("iback", 1);
							return false;
						}
						else if ("bec".equals(o)) {
							ItemController.sendRequest(bagSlot7.getInt2("id"), (byte)1);
							return false;
						}
						else if ("menu".equals(o)) {
							if (bagSlot7 == null || bagSlot7.isEmpty()) {
								return false;
							}
							// array[0] names the list the menu was opened from and picks the
							// options. 'pid' gets the same name with a 'p' prefix, e.g. 'rbuy'
							// gives 'prbuy'.
							final String s6 = (String)array[0];
							final DataProvider map7 = new DataProvider();
							if ("rbuy".equals(s6)) {
								map7.bindCell("opts", MainMIDlet.buildNamedItem("\u8be6\u7ec6\u4fe1\u606f", "msg"));
								map7.bindCell("opts", MainMIDlet.buildNamedItem("\u8d2d\u5165", "rbuy"));
								if ("equp".equals(bagSlot7.getString2("type"))) {
									map7.bindCell("opts", MainMIDlet.buildNamedItem("\u6bd4\u8f83", "bec"));
								}
							}
							else if ("rsell".equals(s6)) {
								final GameItem sellItem = (GameItem)bagSlot7.getItem();
								// Sale is refused for props or stones whose 'cntra' attribute is
								// zero, and for any type that getSellPrice does not price.
								if (sellItem.isTypeOf("prop") && sellItem.isAttributeZero("cntra")) {
									MainMIDlet.buildFirmDialog(Game.getString("ITEM_SELL_NO"));
									return false;
								}
								if (sellItem.isTypeOf("stone") && sellItem.isAttributeZero("cntra")) {
									MainMIDlet.buildFirmDialog(Game.getString("ITEM_SELL_NO"));
									return false;
								}
								final String[] sellPrice = MenuController.getSellPrice(bagSlot7);
								if (sellPrice == null) {
									MainMIDlet.buildFirmDialog(Game.getString("ITEM_SELL_NO"));
									return false;
								}
								map7.bindCell("opts", MainMIDlet.buildNamedItem("\u8be6\u7ec6\u4fe1\u606f", "msg"));
								map7.bindCell("opts", MainMIDlet.buildNamedItem("\u5356\u51fa", "sell"));
							}
							else if ("mbuy".equals(s6)) {
								map7.bindCell("opts", MainMIDlet.buildNamedItem("\u8be6\u7ec6\u4fe1\u606f", "msg"));
								map7.bindCell("opts", MainMIDlet.buildNamedItem("\u4e70\u5165", "mabuy"));
								if ("equp".equals(bagSlot7.getString2("type"))) {
									map7.bindCell("opts", MainMIDlet.buildNamedItem("\u6bd4\u8f83", "bec"));
								}
							}
							else if ("msell".equals(s6)) {
								final GameItem sellItem2 = (GameItem)bagSlot7.getItem();
								if (sellItem2.isTypeOf("prop") && sellItem2.isAttributeZero("cntra")) {
									MainMIDlet.buildFirmDialog(Game.getString("ITEM_SELL_NO"));
									return false;
								}
								if (sellItem2.isTypeOf("stone") && sellItem2.isAttributeZero("cntra")) {
									MainMIDlet.buildFirmDialog(Game.getString("ITEM_SELL_NO"));
									return false;
								}
								final String[] sellPrice2 = MenuController.getSellPrice(bagSlot7);
								if (sellPrice2 == null) {
									MainMIDlet.buildFirmDialog(Game.getString("ITEM_SELL_NO"));
									return false;
								}
								map7.bindCell("opts", MainMIDlet.buildNamedItem("\u8be6\u7ec6\u4fe1\u606f", "msg"));
								map7.bindCell("opts", MainMIDlet.buildNamedItem("\u5356\u51fa", "msel"));
							}
							else if ("buyb".equals(s6)) {
								map7.bindCell("opts", MainMIDlet.buildNamedItem("\u8be6\u7ec6\u4fe1\u606f", "msg"));
								map7.bindCell("opts", MainMIDlet.buildNamedItem("\u8d2d\u56de", "bacbuy"));
							}
							map7.setValue("pid", "p" + s6);
							MainMIDlet.loadResult("optn", map7, true);
							return false;
						}
						return true;
					}
				}
				else if ("gopets".equals(o)) {
					// Outside the hand-in view, 'gopets' lands here and only 'plst' is handled.
					// array[1], if given, becomes roleState, the list opens in state 'role', and
					// an options page is attached when the document has none.
					final String string4 = (String)array[0];
					if ("plst".equals(string4)) {
						if (array.length > 1) {
							this.roleState = (String)array[1];
						}
						else {
							this.roleState = "";
						}
						PlayerScreen.current.setValue("state", "role");
						final RootScreen loadDocument;
						(loadDocument = MainMIDlet.loadDocument(string4, PlayerScreen.current)).showDisplay();
						if (loadDocument.getPage() == null) {
							loadDocument.setPage(MainMIDlet.loadResult("optn", MainMIDlet.buildOptions("plst"), false));
						}
						TutorialGuide.INSTANCE.handle(o, array);
					}
					return false;
				}
				else if ("fels".equals(s5)) {
					if ("ebuy".equals(o)) {
						// Buys the focused entry by its 'id' with (12, 15); 'emes' shows its
						// 'desc'.
						final int int4 = Game.getRoot().getManager().getFocused().getHandler().getInt("id");
						MenuController.packetSender.createCommand((byte)12, (byte)15).writeInt(int4).dispatch();
						return false;
					}
					if ("emes".equals(o)) {
						MainMIDlet.buildFirmDialog(Game.getRoot().getManager().getFocused().getHandler().getValue("desc").toString());
						return false;
					}
					if ("menu".equals(o)) {
						final DataProvider map8 = new DataProvider();
						final PropertyModel value5 = PropertyModel.load("fels");
						map8.bindCell("opts", MainMIDlet.buildItem(value5, "emes"));
						map8.bindCell("opts", MainMIDlet.buildItem(value5, "ebuy"));
						MainMIDlet.loadResult("optn", map8, true);
						return false;
					}
					return true;
				}
				else if ("nfam".equals(s5)) {
					if ("fmca".equals(o)) {
						// Sends the text of the 'nta' input with (12, 20).
						final String name6 = ((TextInput)Game.getDesktop().getScreen().getCurrent().findByText("nta")).getName();
						MenuController.packetSender.createCommand((byte)12, (byte)20).writeString(name6).dispatch();
						return false;
					}
					return true;
				}
				else if ("pewh".equals(s5)) {
					if ("msg".equals(o)) {
						// Pet details set tab 1 and 'enbd', then open 'pmsg' focused on 'tb1'. An
						// empty slot does nothing.
						if (PlayerScreen.current.actor.isEmpty()) {
							return false;
						}
						PlayerScreen.current.actor.setValue("pnum", (Object)"1");
						PlayerScreen.current.actor.setBoolean("enbd", true);
						PlayerScreen.current.actor.setValue("sknt", (Object)"\u6280\u80FD\u5217\u8868");
						final RootScreen loadDocument2;
						((DocumentView)(loadDocument2 = MainMIDlet.loadDocument("pmsg", PlayerScreen.current.actor)).findByText("tbp")).setFocusedBox((Box)loadDocument2.findByText("tb1"));
						loadDocument2.showDisplay();
						return false;
					}
					else if ("sape".equals(o)) {
						// 'sape' reopens the pet list in state 'spetr', where picking a pet sends
						// its id with (12, 12).
						PlayerScreen.current.setValue("state", "spetr");
						MainMIDlet.loadDocument("plst", PlayerScreen.current).showDisplay();
						return false;
					}
					else if ("gepe".equals(o)) {
						MenuController.packetSender.createCommand((byte)12, (byte)13).writeInt(PlayerScreen.current.actor.getId()).dispatch();
						return false;
					}
					else if ("ppage".equals(o)) {
						// Both page actions change pageIndex before the offset is computed, e.g.
						// 'npage' on page 2 gives page 3 and offset 8.
						MenuController.requestPetPage(this.prevPageOffset());
						return false;
					}
					else if ("npage".equals(o)) {
						MenuController.requestPetPage(this.nextPageOffset());
						return false;
					}
					else if ("menu".equals(o)) {
						final DataProvider handler8 = Game.getRoot().getManager().getFocused().getHandler();
						PlayerScreen.current.actor = (PetUnit)handler8;
						final DataProvider map9 = new DataProvider();
						final PropertyModel value6 = PropertyModel.load("pewh");
						// The focused pet becomes the actor. A page action appears only when a
						// page exists in that direction, and an empty cell offers 'sape' instead
						// of details.
						if (this.pageIndex > 1) {
							map9.bindCell("opts", MainMIDlet.buildItem(value6, "ppage"));
						}
						if (this.pageIndex < this.maxPages) {
							map9.bindCell("opts", MainMIDlet.buildItem(value6, "npage"));
						}
						if (PlayerScreen.current.actor.isEmpty()) {
							map9.bindCell("opts", MainMIDlet.buildItem(value6, "sape"));
						}
						else {
							map9.bindCell("opts", MainMIDlet.buildItem(value6, "msg"));
							map9.bindCell("opts", MainMIDlet.buildItem(value6, "gepe"));
						}
						MainMIDlet.loadResult("optn", map9, true);
						return false;
					}
					return true;
				}
				else if ("plst".equals(s5)) {
					// The player screen's 'state' decides what 'menu' offers: 'sapet', 'spetr',
					// 'study', 'role', 'auct', 'tpet' or 'tsds'.
					final Object value7 = PlayerScreen.current.getValue("state");
					if ("puse".equals(o)) {
						this.selectedItem = null;
						DataProvider handler9;
						// Only an ItemSlot handler is taken. Anything else leaves selectedItem
						// null, and nothing happens.
						if ((handler9 = Game.getDesktop().getScreen().getCurrentManager().getFocused().getHandler()) != null && handler9 instanceof ItemSlot) {
							this.selectedItem = (ItemSlot)handler9;
						}
						if (this.selectedItem == null || this.selectedItem.isEmpty()) {
							return false;
						}
						// A prop can be fed only when its 'cnuse' attribute is non-zero and
						// 'cnusp' is 1. The confirm button runs 'usep'.
						if (this.selectedItem.getItem().isTypeOf("prop") && !((GameItem)this.selectedItem.getItem()).isAttributeZero("cnuse") && ((GameItem)this.selectedItem.getItem()).getByte("cnusp") == 1) {
							MainMIDlet.buildDialog(Game.getString("PET_EAT_GOODS"), new String[] { "\u786E\u5B9A", "\u8FD4\u56DE" }, new String[] { "usep", "close" });
						}
						else {
							MainMIDlet.buildFirmDialog(Game.getString("PET_NOT_USE_GOODS"));
						}
						return false;
					}
					else {
						if ("usep".equals(o)) {
							// Feeds with (5, 1): byte 0, the slot's index, item id, byte 1 and the
							// pet id. It relies on selectedItem from 'puse'.
							MenuController.packetSender.createCommand((byte)5, (byte)1).writeByte((byte)0).writeShort(Short.parseShort(String.valueOf(this.selectedItem.getValue("index")))).writeInt(this.selectedItem.getItem().getId()).writeByte((byte)1).writeInt(PlayerScreen.current.actor.getId()).dispatch();
							return false;
						}
						if ("sexe".equals(o)) {
							this.selectedItem = null;
							DataProvider handler10;
							if ((handler10 = Game.getDesktop().getScreen().getCurrentManager().getFocused().getHandler()) != null && handler10 instanceof ItemSlot) {
								this.selectedItem = (ItemSlot)handler10;
							}
							if (this.selectedItem == null || this.selectedItem.isEmpty()) {
								return false;
							}
							// Only skill items whose 'sys' is 'pslat' can be taught. The confirm
							// button runs 'stap'.
							if (this.selectedItem.getItem().isTypeOf("skil") && ((GameItem)this.selectedItem.getItem()).getString2("sys").equals("pslat")) {
								MainMIDlet.buildDialog(Game.getString("PET_EAT_GOODS"), new String[] { "\u786E\u5B9A", "\u8FD4\u56DE" }, new String[] { "stap", "close" });
							}
							else {
								MainMIDlet.buildFirmDialog(Game.getString("PET_NOT_STUDY_GOODS"));
							}
							TutorialGuide.INSTANCE.handle(o, array);
							return false;
						}
						if ("stap".equals(o)) {
							// Teaches with (6, 10): byte 0, slot index, item id and pet id, using
							// selectedItem from 'sexe'.
							MenuController.packetSender.createCommand((byte)6, (byte)10).writeByte((byte)0).writeShort(Short.parseShort(String.valueOf(this.selectedItem.getValue("index")))).writeInt(this.selectedItem.getItem().getId()).writeInt(PlayerScreen.current.actor.getId()).dispatch();
							TutorialGuide.INSTANCE.handle(o, array);
							return false;
						}
						if ("pint".equals(o)) {
							// Mailing a pet needs it resting and not bound ('bind' equal to 1).
							// The compose starts with the pet, the list closes, and 'into' goes to
							// the mail controller.
							if (!PlayerScreen.current.actor.isResting()) {
								MainMIDlet.buildFirmDialog(Game.getString("MAIL_SEND_ATT"));
								return false;
							}
							if (PlayerScreen.current.actor.getInt2("bind") == 1) {
								MainMIDlet.buildFirmDialog(Game.getString("MAIL_SEND_PETB"));
								return false;
							}
							MailController.INSTANCE.startCompose(PlayerScreen.current.actor);
							Game.run(new Binding("!back"));
							MailController.INSTANCE.handle("into", new Object[0]);
							return false;
						}
						else if ("ptask".equals(o)) {
							if (!PlayerScreen.current.actor.isResting()) {
								MainMIDlet.buildFirmDialog(Game.getString("TASK_SEND_ATT"));
								return false;
							}
							boolean b2 = false;
							// A pet for a task hand-in must be resting and must not already sit in
							// any slot with the same id and category 'pet'.
							for (int n12 = 0; n12 < this.taskSlots.length; ++n12) {
								if (PlayerScreen.current.actor.getId() == this.taskSlots[n12].getItemId() && "pet".equals(this.taskSlots[n12].getString2("cate"))) {
									b2 = true;
									break;
								}
							}
							if (b2) {
								MainMIDlet.buildFirmDialog(Game.getString("TASK_SENT_SAMEP"));
								return false;
							}
							// Builds a slot of count 1 and category 'pet' holding a copy of the
							// actor, and puts it in the slot chosen by 'menu'.
							final DataModule petSlot = new ItemSlot();
							petSlot.setInt2("index", 0);
							petSlot.setString("cate", "pet");
							final PetUnit petUnit;
							(petUnit = new PetUnit()).copyFrom(PlayerScreen.current.actor);
							petSlot.setModule("item", petUnit);
							petSlot.setInt2("num", 1);
							this.taskSlots[this.selectedSlot].copyFrom(petSlot);
							Game.run(new Binding("!back"));
							Component auctionView;
							// The hand-in view is loaded again from currentTask when it is absent.
							// When present it is taken off its parent before the cells are rebuilt
							// and 'vist' is set.
							if ((auctionView = Game.getDesktop().getScreen().findByText("tfin")) == null) {
								auctionView = MainMIDlet.loadResult("tfin", this.currentTask, true);
							}
							else {
								auctionView.removeFromParent();
							}
							this.refreshSlotCells(auctionView.getHandler());
							auctionView.getHandler().setBoolean("vist", true);
							return false;
						}
						else if ("menu".equals(o)) {
							PageView box;
							// The option page is built once and reused. Its 'opts' entries are
							// enabled or disabled through 'value' for each state.
							if ((box = Game.getRoot().getPage()) == null) {
								box = (PageView)Game.openPage("optn.bxml", MainMIDlet.buildOptions("plst"));
								Game.getRoot().setPage(box);
							}
							final DataProvider handler11 = box.getHandler();
							final DataProvider handler12;
							if ((handler12 = Game.getRoot().getManager().getFocused().getHandler()) != null && handler12 instanceof PetUnit) {
								// In state 'sapet' picking a pet does nothing. A pet that is not
								// 'open' sends (2, 7) instead of showing options.
								if ("sapet".equals(value7)) {
									return false;
								}
								final PetUnit actor;
								if (!(actor = (PetUnit)handler12).getBoolean("open")) {
									MenuController.packetSender.createCommand((byte)2, (byte)7).dispatch();
									return false;
								}
								if (actor.isEmpty()) {
									return false;
								}
								PlayerScreen.current.actor = actor;
								if ("spetr".equals(value7)) {
									MenuController.packetSender.createCommand((byte)12, (byte)12).writeInt(PlayerScreen.current.actor.getId()).dispatch();
									return false;
								}
								if ("study".equals(value7)) {
									MainMIDlet.buildDialog(Game.getString("PET_STUDY_GOODS"), new String[] { "\u786E\u5B9A", "\u8FD4\u56DE" }, new String[] { "study", "close" });
									return false;
								}
								final RecordList opts = handler11.getCell("opts");
								// roleState 'mp1' leaves only 'pint' enabled and sets the
								// spendable points to 0, so 'padd' cannot add any.
								if ("mp1".equals(this.roleState)) {
									PlayerScreen.current.actor.points = 0;
									for (Node next2 = opts.getFirst(); next2 != null; next2 = next2.getNext()) {
										final DataProvider map10;
										if ("pint".equals((map10 = (DataProvider)next2).getValue("action").toString())) {
											map10.setBoolean("value", true);
										}
										else {
											map10.setBoolean("value", false);
										}
									}
									Game.getRoot().addItem(box);
									return false;
								}
								if ("role".equals(value7)) {
									// 'role' starts a new point session: pointsAdded is cleared,
									// and the spendable points are set to the pet's 'point'.
									MenuController.pointsAdded = new int[MenuController.attrNames.length];
									PlayerScreen.current.actor.points = PlayerScreen.current.actor.getInt2("point");
									for (Node next3 = opts.getFirst(); next3 != null; next3 = next3.getNext()) {
										final DataProvider map11;
										final String string6 = (map11 = (DataProvider)next3).getValue("action").toString();
										// Details, feed, study and release are always enabled.
										// 'rest' is enabled only for a pet that is not resting,
										// 'figh' only for a resting one and 'bind' only for an
										// unbound one. All other actions are disabled. For
										// example, a resting unbound pet gets 'figh' and 'bind'
										// but not 'rest'.
										if (!"msg".equals(string6) && !"feed".equals(string6) && !"study".equals(string6) && !"rele".equals(string6)
												&& (!"rest".equals(string6) || PlayerScreen.current.actor.isResting()) && (!"figh".equals(string6) || !PlayerScreen.current.actor.isResting())
												&& (!"bind".equals(string6) || PlayerScreen.current.actor.isBound())) {
											map11.setBoolean("value", false);
										}
										else {
											map11.setBoolean("value", true);
										}
									}
								}
								else if ("auct".equals(value7)) {
									// 'auct', 'tpet' and 'tsds' enable one action each: 'auct',
									// 'ptalk' and 'ptask'.
									PlayerScreen.current.actor.points = PlayerScreen.current.actor.getInt2("point");
									for (Node next4 = opts.getFirst(); next4 != null; next4 = next4.getNext()) {
										final DataProvider map12;
										if ("auct".equals((map12 = (DataProvider)next4).getValue("action").toString())) {
											map12.setBoolean("value", true);
										}
										else {
											map12.setBoolean("value", false);
										}
									}
								}
								else if ("tpet".equals(value7)) {
									PlayerScreen.current.actor.points = PlayerScreen.current.actor.getInt2("point");
									for (Node next5 = opts.getFirst(); next5 != null; next5 = next5.getNext()) {
										final DataProvider map13;
										if ("ptalk".equals((map13 = (DataProvider)next5).getValue("action").toString())) {
											map13.setBoolean("value", true);
										}
										else {
											map13.setBoolean("value", false);
										}
									}
								}
								else if ("tsds".equals(value7)) {
									for (Node next6 = opts.getFirst(); next6 != null; next6 = next6.getNext()) {
										final DataProvider map14;
										if ("ptask".equals((map14 = (DataProvider)next6).getValue("action").toString())) {
											map14.setBoolean("value", true);
										}
										else {
											map14.setBoolean("value", false);
										}
									}
								}
								Game.getRoot().addItem(box);
								TutorialGuide.INSTANCE.handle(o, array);
								return false;
							}
							return false;
						}
						if ("msg".equals(o)) {
							if (PlayerScreen.current.actor.isEmpty()) {
								return false;
							}
							PlayerScreen.current.actor.setValue("pnum", (Object)"1");
							PlayerScreen.current.actor.setBoolean("enbd", true);
							PlayerScreen.current.actor.setValue("sknt", (Object)"\u6280\u80FD\u5217\u8868");
							final RootScreen loadDocument4;
							((DocumentView)(loadDocument4 = MainMIDlet.loadDocument("pmsg", PlayerScreen.current.actor)).findByText("tbp")).setFocusedBox((Box)loadDocument4.findByText("tb1"));
							loadDocument4.showDisplay();
							return false;
						}
						if ("feed".equals(o)) {
							if (PlayerScreen.current.actor.isEmpty()) {
								return false;
							}
							GameMenuHandler.execute("puse", 5);
							return false;
						}
						if ("figh".equals(o)) {
							if (PlayerScreen.current.actor.isEmpty()) {
								return false;
							}
							MenuController.packetSender.createCommand((byte)13, (byte)4).writeInt(PlayerScreen.current.actor.getId()).writeString("fight").dispatch();
							TutorialGuide.INSTANCE.handle(o, array);
							return false;
						}
						if ("rest".equals(o)) {
							if (PlayerScreen.current.actor.isEmpty()) {
								return false;
							}
							MenuController.packetSender.createCommand((byte)13, (byte)4).writeInt(PlayerScreen.current.actor.getId()).writeString("rest").dispatch();
							return false;
						}
						if ("study".equals(o)) {
							// In state 'study' the page id, page start and item id are read from
							// the player screen ('pagid', 'pgst', 'itemid') and sent at once with
							// (6, 10). Otherwise the bag opens so a skill item can be picked.
							if (value7.equals("study")) {
								final byte pageId = Byte.parseByte(PlayerScreen.current.getValue("pagid").toString());
								final short pageStart = Short.parseShort(PlayerScreen.current.getValue("pgst").toString());
								final int itemId2 = Integer.parseInt(PlayerScreen.current.getValue("itemid").toString());
								MenuController.packetSender.createCommand((byte)6, (byte)10).writeByte(pageId).writeShort(pageStart).writeInt(itemId2).writeInt(PlayerScreen.current.actor.getId()).dispatch();
							}
							else {
								if (PlayerScreen.current.actor.isEmpty()) {
									return false;
								}
								GameMenuHandler.execute("sexe", 8);
								// The rule dialog is skipped while the tutorial is running.
								if (!TutorialGuide.INSTANCE.isActive()) {
									MainMIDlet.buildFirmDialog(Game.getString("PET_SKILL_RULE"));
								}
								TutorialGuide.INSTANCE.handle(o, array);
							}
							return false;
						}
						if ("auct".equals(o)) {
							// Auctioning needs a resting, unbound pet.
							if (!PlayerScreen.current.actor.isResting()) {
								MainMIDlet.buildFirmDialog(Game.getString("AUCTION_ATT"));
								return false;
							}
							if (PlayerScreen.current.actor.isBound()) {
								MainMIDlet.buildFirmDialog(Game.getString("AUCTION_BIND"));
								return false;
							}
							// The option page is still up, so it is closed first and the back leaves the pet list.
							Game.getRoot().getCurrentPage().removeFromParent();
							Game.run(new Binding("!back"));
							AuctionHandler.setDefaultItemImage(Game.getDesktop().getScreen().getCurrent().getHandler(), (byte)1);
							return false;
						}
						if ("ptalk".equals(o)) {
							if (PlayerScreen.current.actor != null && !PlayerScreen.current.actor.isEmpty()) {
								// Fills chat message parts 0, 1 and 3 with the pet's id, its name
								// and 'pet', then puts the built message into the chat panel's
								// 'tbut'.
								ChatPanel.instance.messageParts[0] = String.valueOf(PlayerScreen.current.actor.getId());
								ChatPanel.instance.messageParts[1] = PlayerScreen.current.actor.getName();
								ChatPanel.instance.messageParts[3] = "pet";
								final String petTalk = ChatPanel.INSTANCE.buildMessage(ChatHandler.instance.textIndex);
								ChatPanel.INSTANCE.setValue("tbut", (Object)petTalk);
								// The option page is still up (Control closes it after the action).
								Game.getRoot().getCurrentPage().removeFromParent();
								Game.run(new Binding("!back"));
								return false;
							}
							return false;
						}
						if ("bind".equals(o)) {
							if (PlayerScreen.current.actor.isEmpty()) {
								return false;
							}
							// Binding and release both ask for confirmation first. Their confirm
							// buttons run 'bdok', which sends (13, 5), and 'petr', which sends
							// (13, 7).
							MainMIDlet.buildDialog(Game.formatText("PET_BIND_MSG", new String[] { String.valueOf(PlayerScreen.current.actor.getName()) }),
									new String[] { "\u8FD4\u56DE", "\u786E\u5B9A" }, new String[] { "close", "bdok" });
							return false;
						}
						if ("bdok".equals(o)) {
							if (PlayerScreen.current.actor.isEmpty()) {
								return false;
							}
							MenuController.packetSender.createCommand((byte)13, (byte)5).writeInt(PlayerScreen.current.actor.getId()).dispatch();
							return false;
						}
						if ("petr".equals(o)) {
							MenuController.packetSender.createCommand((byte)13, (byte)7).writeInt(PlayerScreen.current.actor.getId()).dispatch();
							return false;
						}
						if ("rele".equals(o)) {
							if (PlayerScreen.current.actor.isEmpty()) {
								return false;
							}
							MainMIDlet.buildDialog(Game.formatText("PET_RELEA", new String[] { PlayerScreen.current.actor.getName() }), new String[] { "\u8FD4\u56DE", "\u786E\u5B9A" },
									new String[] { "close", "petr" });
							return false;
						}
						return true;
					}
				}
				else if ("pmsg".equals(s5)) {
					if ("pook".equals(o)) {
						// Commits points with (13, 1): pet id, the number of attributes that got
						// points, then the key and amount for each. For example, pointsAdded
						// {2,0,1,0,0} sends 2, 'strth' 2, 'habit' 1.
						final Command2 create10 = MenuController.packetSender.createCommand((byte)13, (byte)1);
						create10.writeInt(PlayerScreen.current.actor.getId());
						create10.writeInt(MenuController.countAddedAttrs());
						for (int i1 = 0; i1 < MenuController.pointsAdded.length; ++i1) {
							if (MenuController.pointsAdded[i1] > 0) {
								create10.writeString(MenuController.attrKeys[i1]);
								create10.writeInt(MenuController.pointsAdded[i1]);
							}
						}
						create10.dispatch();
						Game.run(new Binding("!back"));
						return false;
					}
					if ("amsg".equals(o)) {
						// Shows the help text for the attribute whose display name is focused.
						final String attrName = Game.getRoot().getManager().getFocused().getHandler().getValue("name").toString();
						if (attrName.equals(MenuController.attrNames[0])) {
							Game.showMessage(Game.getString("PET_STR"));
							return false;
						}
						if (attrName.equals(MenuController.attrNames[1])) {
							Game.showMessage(Game.getString("PET_AGI"));
							return false;
						}
						if (attrName.equals(MenuController.attrNames[2])) {
							Game.showMessage(Game.getString("PET_HAD"));
							return false;
						}
						if (attrName.equals(MenuController.attrNames[3])) {
							Game.showMessage(Game.getString("PET_GEST"));
							return false;
						}
						if (attrName.equals(MenuController.attrNames[4])) {
							Game.showMessage(Game.getString("PET_LUCK"));
							return false;
						}
					}
					if ("padd".equals(o)) {
						if (PlayerScreen.current.actor.isEmpty()) {
							return false;
						}
						// Adding needs the pet's 'point' above 0 and spendable points left.
						if (PlayerScreen.current.actor.getInt2("point") > 0 && PlayerScreen.current.actor.points > 0) {
							final DataProvider focusedAttr = Game.getRoot().getManager().getFocused().getHandler();
							for (int i1 = 0; i1 < MenuController.attrNames.length; ++i1) {
								if (focusedAttr.getValue("name").toString().equals(MenuController.attrNames[i1])) {
									MenuController.addPoint(i1, focusedAttr);
								}
							}
						}
						return false;
					}
					if ("pdec".equals(o)) {
						if (PlayerScreen.current.actor.isEmpty()) {
							return false;
						}
						// Taking back works only while some points are spent (points below
						// 'point'), and removePoint also ignores attributes with nothing added.
						if (PlayerScreen.current.actor.getInt2("point") > 0 && PlayerScreen.current.actor.points < PlayerScreen.current.actor.getInt2("point")) {
							final DataProvider focusedAttr2 = Game.getRoot().getManager().getFocused().getHandler();
							for (int i1 = 0; i1 < MenuController.attrNames.length; ++i1) {
								if (focusedAttr2.getValue("name").toString().equals(MenuController.attrNames[i1])) {
									MenuController.removePoint(i1, focusedAttr2);
								}
							}
						}
						return false;
					}
					if ("selt".equals(o)) {
						// array[0] is a skill id. An empty value clears the shown skill name.
						if (array[0] != null && !array[0].equals("")) {
							final int skillIndex = Integer.parseInt(array[0].toString());
							final String skillName = PlayerScreen.current.actor.findSkillById(skillIndex).getName();
							PlayerScreen.current.actor.setValue("sknt", (Object)skillName);
						}
						else {
							PlayerScreen.current.actor.setValue("sknt", (Object)"");
						}
						return false;
					}
					if ("oact".equals(o)) {
						if (array[0] != null && !array[0].equals("")) {
							final int skillIndex2 = Integer.parseInt(array[0].toString());
							MainMIDlet.buildFirmDialog(PlayerScreen.current.actor.findSkillById(skillIndex2).getLabel());
						}
						return false;
					}
					if ("tnpg".equals(o)) {
						int tab;
						// Toggles between tab 1 and tab 2 and focuses 'tb1' or 'tb2' to match.
						if (Integer.parseInt(PlayerScreen.current.actor.getValue("pnum").toString()) == 2) {
							tab = 1;
							PlayerScreen.current.actor.setInt("pnum", 1);
						}
						else {
							tab = 2;
							PlayerScreen.current.actor.setInt("pnum", 2);
						}
						((DocumentView)Game.getRoot().findByText("tbp")).setFocusedBox((Box)Game.getRoot().getCurrentManager().getHost().findByText("tb" + tab));
						return false;
					}
					if ("pback".equals(o)) {
						if (this.currentTask != null) {
							this.currentTask = null;
						}
						final String oldName = PlayerScreen.current.actor.getName();
						final String newName;
						// A changed name is sent with (13, 6), and nothing else happens.
						// Otherwise, if array[0] read as a number is below the pet's 'point', a
						// dialog asks whether to commit the points ('pook') or go back ('aback').
						if (!(newName = ((TextInput)Game.getRoot().findByText("tf")).getName()).equals(oldName)) {
							MenuController.packetSender.createCommand((byte)13, (byte)6).writeInt(PlayerScreen.current.actor.getId()).writeString(newName).dispatch();
						}
						else if (Integer.parseInt(array[0].toString()) < PlayerScreen.current.actor.getInt2("point")) {
							MainMIDlet.buildDialog(Game.getString("PET_POINT_MSG"), new String[] { "\u8FD4\u56DE", "\u786E\u5B9A" },
									new String[] { "aback", "pook" });
						}
						else {
							Game.run(new Binding("!back"));
						}
						this.roleState = "";
						return false;
					}
					if ("aback".equals(o)) {
						Game.run(new Binding("!back"));
						return false;
					}
					return true;
				}
				return true;
			}
		}
	}

	/**
	 * Runs when task 257 ends. The request (14, 18) with the target's level is sent only if the
	 * bar reached 100.
	 */
	public final void onRemoved(final int id) {
		switch (id) {
			case 257:
				if (this.loadOffset >= 100) {
					MainMIDlet.refreshScreen();
					MenuController.packetSender.createCommand((byte)14, (byte)18).writeInt(GameMenuHandler.currentTarget.getLevel()).dispatch();
				}
				break;
			default:
				break;
		}
	}

	public final boolean execute(final int id) {
		switch (id) {
			case 257: {
				final Component loadView;
				// The bar advances only while 'fsga' is on screen. The ticks show '.0' up to
				// '.90', and if the view is gone for a tick the count stops short of 100.
				if ((loadView = Game.getDesktop().getScreen().findByText("fsga")) != null) {
					loadView.getHandler().setValue("load", "." + this.loadOffset);
					this.loadOffset += 10;
				}
				return false;
			}
			default:
				return false;
		}
	}

	/**
	 * Drops currentTask on packet 2049 and returns false for every code.
	 */
	public final boolean handles(final Command2 packet) {
		switch (packet.versionCode()) {
			case 2049:
				this.currentTask = null;
				return false;
			default:
				return false;
		}
	}

	/**
	 * Each task id in taskIds starts its own tutorial hint set; other ids do nothing.
	 */
	public static void startGuide(final int taskId) {
		switch (taskId) {
			case 11022:
				TutorialGuide.initMenuHints();
				return;
			case 11025:
				TutorialGuide.initPetHints();
				break;
			case 11188:
				TutorialGuide.initStudyHints();
				return;
			case 11778:
				TutorialGuide.initBackpackHints();
				return;
			case 11785:
				TutorialGuide.initSkillHints();
				return;
			default:
				break;
		}
	}

	/**
	 * Parses packets by versionCode. Handled codes return true, and unknown ones return false.
	 */
	public final boolean accepts(final Command2 packet) {
		switch (packet.versionCode()) {
			case 2045: {
				// 2045 carries a task id and talk text. The hand-in view opens only for a known
				// task in state 'fin'.
				final int taskId = packet.readInt();
				final String talk = packet.readString();
				final TaskInfo task;
				if ((task = PlayerScreen.current.findTask(taskId)) == null) {
					return true;
				}
				if ("fin".equals(task.getString2("state"))) {
					this.currentTask = task;
					if (!talk.equals("")) {
						this.currentTask.setValue("ttalk", talk + "<br/>");
					}
					this.startTask(this.currentTask);
				}
				return true;
			}
			case 2049: {
				this.currentTask = null;
				// 2049 carries a full task record that replaces the player's copy. When a task is
				// being tracked and this task has no 'flys' entries, tracking ends and the map
				// highlight is cleared.
				final TaskInfo task = (TaskInfo)DataModule.createModule(packet.data.input, "task", null);
				PlayerScreen.current.applyTask(task);
				final int taskId = task.getId();
				final RecordList flys = (RecordList)task.getValue("flys");
				if (TaskFlyHandler.trackedTaskId > 0 && flys.getFirst() == null) {
					TaskFlyHandler.trackedTaskId = -1;
					MapScreen.getBoard().clearHighlight();
				}
				// For a tutorial task id that is not finished, the screen is refreshed and the
				// guide started.
				for (int i = 0; i < MenuController.taskIds.length; ++i) {
					if (taskId == MenuController.taskIds[i] && !"fin".equals(task.getString2("state"))) {
						MainMIDlet.refreshScreen();
						MenuController.startGuide(taskId);
					}
				}
				return true;
			}
			case 2052: {
				// 2052 ends tracking when the tracked task is no longer in the player's list.
				if (TaskFlyHandler.trackedTaskId > 0 && PlayerScreen.current.findTask(TaskFlyHandler.trackedTaskId) == null) {
					TaskFlyHandler.trackedTaskId = -1;
					MapScreen.getBoard().clearHighlight();
				}
				return true;
			}
			case 3083: {
				final short total = packet.readShort();
				final short count = packet.readShort();
				// 3083 carries the total pet count and the count on this page. maxPages rounds up:
				// total 9 gives 3 and total 8 gives 2.
				this.maxPages = total % 4 == 0 ? total / 4 : total / 4 + 1;
				// If the current page is now past the last one, it moves back one: on page 3 with
				// total 8, pageIndex becomes 2.
				this.pageIndex = this.maxPages < this.pageIndex ? this.pageIndex - 1 : (this.pageIndex == 1 ? 1 : this.pageIndex);
				final RootScreen gameWindow = Game.getDesktop().getScreen().getCurrent();
				final DataProvider handler = gameWindow.getHandler();
				handler.removeCell("pets");
				handler.setInt("curp", this.pageIndex);
				handler.setInt("maxp", this.maxPages);
				// There are always four cells. Missing ones are empty PetUnits, so the grid keeps
				// its size.
				for (int index = 0; index < 4; ++index) {
					PetUnit pet;
					if (index < count) {
						pet = (PetUnit)DataModule.createModule(packet.data.input, "pet", null);
						pet.setBoolean("vbind", pet.isBound());
					}
					else {
						pet = new PetUnit();
						pet.setBoolean("vbind", false);
					}
					pet.setBoolean("open", true);
					pet.setBoolean("vopen", false);
					pet.setBoolean("vfigt", false);
					handler.bindCell("pets", pet);
				}
				return true;
			}
			case 3084: {
				Game.run(new Binding("!back"));
				// 3084 closes the current view and reloads the current page, while 3085 only
				// reloads. The offset is (pageIndex - 1) * 4.
				MenuController.requestPetPage((short)(this.pageIndex - 1 << 2));
				return true;
			}
			case 3085:
				MenuController.requestPetPage((short)(this.pageIndex - 1 << 2));
				return true;
			case 3086: {
				// 3086 is the face list: each entry's id, name, value and description replace the
				// '_faef' cells.
				final DataProvider handler = Game.getDesktop().getScreen().getCurrent().getHandler();
				handler.removeCell("_faef");
				final short count = packet.readShort();
				for (int index = 0; index < count; ++index) {
					final int id = packet.readInt();
					final String name = packet.readString();
					final int value = packet.readInt();
					final String desc = packet.readString();
					final DataProvider face = new DataProvider();
					face.setInt("id", id);
					face.setValue("name", name);
					face.setInt("value", value);
					face.setValue("desc", desc);
					handler.bindCell("_faef", face);
				}
				return true;
			}
			case 3087:
				MenuController.requestFaceList();
				return true;
			case 3091: {
				Game.getDesktop().getScreen().getCurrent().getHandler().setValue("mess", packet.readString());
				return true;
			}
			case 3092: {
				GameMenuHandler.instance.handle("!risk", new String[0]);
				return true;
			}
			case 3325: {
				final PetUnit pet = (PetUnit)DataModule.createModule(packet.data.input, "pet", null);
				pet.getValue("sgra");
				pet.setBoolean("open", true);
				pet.setBoolean("vopen", false);
				pet.setBoolean("vfigt", false);
				pet.setBoolean("vbind", pet.isBound());
				PlayerScreen.current.replaceClosedPet(pet);
				return true;
			}
			case 3326: {
				// 3326 is a single-field pet update, queued while GameMain is busy. It reads the
				// pet id and field name, then the field's value.
				if (GameMain.INSTANCE.queuePacketIfBusy(packet)) {
					return true;
				}
				final int petId = packet.readInt();
				final String field = packet.readString();
				final PetUnit pet;
				if ((pet = PlayerScreen.current.findPetById(petId)) != null) {
					pet.applyValue(field, packet);
					pet.fireProperty(field);
					// A pet that now fights clears the fight marker on all others.
					if ("fight".equals(pet.getString2("state")) && PlayerScreen.current.findActivePet() != null) {
						MenuController.hideActive(pet);
					}
					// 'vfigt' and 'vbind' follow the new state; any state other than 'rest' counts
					// as fighting.
					if ("rest".equals(pet.getString2("state"))) {
						pet.setBoolean("vfigt", false);
					}
					else {
						pet.setBoolean("vfigt", true);
					}
					if (pet.isBound()) {
						pet.setBoolean("vbind", true);
					}
					else {
						pet.setBoolean("vbind", false);
					}
					pet.fireProperty("star");
				}
				return true;
			}
			case 3327: {
				if (GameMain.INSTANCE.queuePacketIfBusy(packet)) {
					return true;
				}
				final String docName = Game.getDesktop().getScreen().getCurrent().getText();
				// 3327 carries a full pet record that replaces the stored pet with the same id.
				final PetUnit update = (PetUnit)DataModule.createModule(packet.data.input, "pet", null);
				final PetUnit pet = PlayerScreen.current.findPetById(update.getId());
				final int oldGrade = pet.getInt2("grade");
				final int newGrade = update.getInt2("grade");
				pet.copyFrom(update);
				if (!pet.isResting()) {
					MenuController.hideActive(pet);
					// A pet that is not resting and whose grade rose plays the 'grup' overlay on
					// the player sprite, but only while the roster holds fewer than two actors.
					if (oldGrade < newGrade && PlayerScreen.current.roster.actors.size() < 2) {
						PlayerScreen.current.sprite.overlay = new Animation((Animation)ModelCache.INSTANCE.getModel("grup.anmt"), false);
					}
				}
				// On the pet list the shown values are refreshed and the point session is reset.
				if ("plst".equals(docName)) {
					((PetUnit)Game.getDesktop().getScreen().getCurrent().getManager().getFocused().getHandler()).fireProperty("level");
					PlayerScreen.current.actor.fireProperty("maxhp");
					PlayerScreen.current.actor.fireProperty("maxmp");
					PlayerScreen.current.actor.setValue("pt2", update.getAttrText("team", "2").iterate((Evaluator)null));
					PlayerScreen.current.actor.fireProperty("pt2");
					MenuController.pointsAdded = new int[5];
				}
				return true;
			}
			case 3333:
				PlayerScreen.current.actor.setInt2("bind", 1);
				return true;
			case 3335: {
				final PetUnit pet = new PetUnit();
				pet.setBoolean("open", true);
				pet.setBoolean("vopen", false);
				pet.setBoolean("vfigt", false);
				pet.setBoolean("vbind", false);
				// 3335 replaces the pet at the id read here with an empty open pet.
				PlayerScreen.current.replacePet(packet.readInt(), pet);
				return true;
			}
			case 3336: {
				final PetUnit pet = (PetUnit)DataModule.createModule(packet.data.input, "pet", null);
				pet.setValue("pnum", (Object)"1");
				pet.setBoolean("enbd", false);
				pet.setValue("sknt", (Object)"\u6280\u80FD\u5217\u8868");
				// 3336 opens details for a received pet with 'enbd' false, and 'cpoint' starts at
				// its 'point'.
				pet.setValue("cpoint", pet.getValue("point"));
				PlayerScreen.current.actor = pet;
				final RootScreen scrollView;
				((DocumentView)(scrollView = MainMIDlet.loadDocument("pmsg", PlayerScreen.current.actor)).findByText("tbp")).setFocusedBox((Box)scrollView.findByText("tb1"));
				scrollView.showDisplay();
				return true;
			}
			case 3577: {
				// 3577 prompts replace any unanswered ones. Each has an answer id, a message, a
				// button count and labels, stored as {id, message, labels...}, so 2 labels give a
				// 4-element array.
				this.pendingChoices.removeAllElements();
				this.choiceMap.clear();
				final short count = packet.readShort();
				for (int i = 0; i < count; ++i) {
					final int answerId = packet.readInt();
					final String message = packet.readString();
					final short buttonCount = packet.readShort();
					final String[] strings = new String[buttonCount + 2];
					strings[0] = answerId + "";
					strings[1] = message;
					for (int i2 = 0; i2 < buttonCount; ++i2) {
						strings[i2 + 2] = packet.readString();
					}
					this.pendingChoices.addElement(strings);
				}
				if (this.pendingChoices.size() > 0) {
					MenuController.showChoiceDialog((String[])this.pendingChoices.elementAt(0));
				}
				return true;
			}
			case 3578: {
				final String script = packet.readString();
				// 3578 runs the script string it carries through ScriptRunner.
				new ScriptRunner(script, null).execute("", new Vector());
				return true;
			}
			case 3579: {
				final int actorId = packet.readInt();
				final short count = packet.readShort();
				// 3579 changes NPC state: count fields are each applied to the NPC's state. An
				// 'icon' change swaps the sprite icon, and an empty icon removes it.
				final Actor unit = MapScreen.instance.getNpc(actorId);
				for (int i = 0; i < count; ++i) {
					final String field = packet.readString();
					unit.getState().applyValue(field, packet);
					if ("icon".equals(field)) {
						final String icon = unit.getState().getString2("icon");
						if ("".equals(icon)) {
							unit.getSprite().setIcon((Animation)null);
						}
						else {
							final Animation anim = new Animation((Animation)ModelCache.INSTANCE.getModel(icon + ".anmt"), false);
							unit.getSprite().setIcon(anim);
						}
					}
				}
				return true;
			}
			case 3580: {
				final int actorId = packet.readInt();
				final int optionId = packet.readInt();
				final DataProvider actor;
				// 3580 removes the first option with the given id, if the NPC and its option list
				// exist.
				if ((actor = MapScreen.instance.getNpc(actorId)) != null && actor.getCell("opts") != null) {
					for (DataProvider option = (DataProvider)actor.getCell("opts").getFirst(); option != null; option = (DataProvider)option.getNext()) {
						if (optionId == ((Integer)option.getValue("id")).intValue()) {
							actor.unbindCell("opts", option);
							return true;
						}
					}
				}
				return true;
			}
			case 3582: {
				final int actorId = packet.readInt();
				final int optionId = packet.readInt();
				final String name = packet.readString();
				final String action = packet.readString();
				final Actor unit = MapScreen.instance.getNpc(actorId);
				// An NPC whose options were never asked for (a map entered anew) takes none here: its
				// whole menu, this option too, comes with 3585 when it is first touched.
				if (unit.getCell("opts") == null) {
					return true;
				}
				final DataProvider map = new DataProvider();
				map.setInt("id", optionId);
				map.setValue("name", name);
				map.setValue("action", MenuController.toChatCommand(action));
				// toChatCommand prefixes every action except 'auct', so task options can arrive as
				// 'task' or '!Ctask'. Both forms read the extra task data: tag, task module and
				// talk.
				if (!"task".equals(action) && !"!C".concat("task").equals(action)) {
					unit.bindCell("opts", map);
				}
				else {
					final String taskTag = packet.readString();
					final TaskInfo task = (TaskInfo)DataModule.createModule(packet.data.input, "task", null);
					final String state = task.getString2("state");
					final String taskTalk = packet.readString();
					map.setValue("tasktag", taskTag);
					map.setValue("task", (Object)task);
					map.setValue("tstate", MenuController.stateIcon(state));
					map.setValue("tasktalk", taskTalk);
					// Finished or taken tasks go to the front of the list; others are appended.
					if (!"fin".equals(state) && !"get".equals(state)) {
						unit.bindCell("opts", map);
					}
					else {
						final RecordList effectChain;
						if ((effectChain = unit.getCell("opts")).size() <= 0) {
							unit.bindCell("opts", map);
						}
						else {
							effectChain.insertChild(map, effectChain.get(0), false);
						}
					}
				}
				unit.fireProperty("opts");
				return true;
			}
			case 3585: {
				final int actorId = packet.readInt();
				final Actor unit;
				(unit = MapScreen.instance.getNpc(actorId)).removeCell("opts");
				// 3585 carries the NPC's whole option list. Each entry has id, name and action,
				// then talk text for 'dial' or tag, task and talk for 'task'. These extra fields
				// must be read in this order, or later entries misalign.
				final short count = packet.readShort();
				for (int i = 0; i < count; ++i) {
					final DataProvider map = new DataProvider();
					map.setInt("id", packet.readInt());
					final String name = packet.readString();
					final String action = packet.readString();
					map.setValue("name", name);
					final String command = MenuController.toChatCommand(action);
					map.setValue("action", command);
					if (!"task".equals(command) && !"!C".concat("task").equals(command)) {
						if ("dial".equals(command) || "!C".concat("dial").equals(command)) {
							map.setValue("talkmag", packet.readString());
						}
					}
					else {
						map.setValue("tasktag", packet.readString());
						final DataModule task = (TaskInfo)DataModule.createModule(packet.data.input, "task", null);
						map.setValue("task", (Object)task);
						map.setValue("tstate", MenuController.stateIcon(task.getString2("state")));
						map.setValue("tasktalk", packet.readString());
					}
					unit.bindCell("opts", map);
				}
				// A non-empty list triggers the NPC's action 0.
				if (count != 0) {
					unit.onAction(0, null);
				}
				return true;
			}
			case 3588: {
				// 3588 shows the selected bag item's name and price in the current window, or
				// clears those fields when nothing is selected.
				final ItemSlot selected = this.selectedItem;
				final RootScreen scrollView = Game.getDesktop().getScreen().getCurrent();
				if (selected != null && !selected.empty) {
					this.fillItemInfo(selected, scrollView);
					return true;
				}
				MenuController.clearPriceInfo(scrollView);
				return true;
			}
			case 3589: {
				// 3589, 3592 and 3599 open the same window for the NPC shop, the mall kept by
				// 'malb' and buy-back, each with its own list menus.
				final ItemPack itemPack = (ItemPack)DataModule.createModule(packet.data.input, "spck", null);
				this.openShop(GameMenuHandler.currentTarget.getLevel(), "\u5546\u5E97", "menu(rbuy)", "menu(rsell)", itemPack);
				return true;
			}
			case 3590:
				return true;
			case 3591: {
				final short count = packet.readShort();
				final DataProvider map = new DataProvider();
				for (int i = 0; i < count; ++i) {
					final DataProvider option = new DataProvider();
					final int id = packet.readInt();
					final String name = packet.readString();
					option.setInt("id", id);
					option.setValue("name", name);
					// Each option's action carries the id and name that the 'malb' branch of
					// handle reads as array[0] and array[1].
					option.setValue("action", "!Cmalb(" + id + "," + name + ")");
					map.bindCell("opts", option);
				}
				MainMIDlet.loadResult("optn", map, true);
				return true;
			}
			case 3592: {
				final ItemPack itemPack = (ItemPack)DataModule.createModule(packet.data.input, "spck", null);
				this.openShop(MenuController.malbId, MenuController.malbName, "menu(mbuy)", "menu(msell)", itemPack);
				return true;
			}
			case 3593: {
				final DataProvider map = new DataProvider();
				final short count = packet.readShort();
				// 3593 is a list of name, currency, number and time. currencyIcon turns the
				// currency into an icon file name, and 'mini' is set to 20.
				map.setInt("mini", 20);
				for (int i = 0; i < count; ++i) {
					final DataProvider entry = new DataProvider();
					final String name = packet.readString();
					final String currency = packet.readString();
					final int num = packet.readInt();
					final String time = packet.readString();
					entry.setValue("name", name);
					entry.setValue("imsc", MenuController.currencyIcon(currency) + ".cpng");
					entry.setInt("num", num);
					entry.setValue("time", time);
					map.bindCell("_coli", entry);
				}
				MainMIDlet.loadDocument("coli", map).showDisplay();
				return true;
			}
			case 3595: {
				// 3595 passes a name, a value and a count to consumeItem on the open window's
				// stock pack.
				final String name = packet.readString();
				final int value = packet.readInt();
				final short count = packet.readShort();
				((ItemPack)Game.getDesktop().getScreen().getCurrent().getHandler().getValue("npag")).consumeItem(name, value, count);
				return true;
			}
			case 3599: {
				final ItemPack itemPack = (ItemPack)DataModule.createModule(packet.data.input, "spck", null);
				this.openShop(GameMenuHandler.currentTarget.getLevel(), "\u56DE\u8D2D\u7269\u54C1", "menu(buyb)", "", itemPack);
				return true;
			}
			default:
				return false;
		}
	}

	/**
	 * n is the npc id sent with deals, s the title, and s2 and s3 the buy and sell menu actions.
	 * The first call builds 'nbuy' with the player's bag and money. Later calls refresh that
	 * window in place: stock and bag are copied into the existing packs, their properties fired,
	 * and the list scrolled to the top.
	 */
	private void openShop(final int n, final String s, final String s2, final String s3, final ItemPack obj) {
		final boolean b = false;
		if (this.buyWindow == null) {
			final DataProvider map = new DataProvider();
			map.setValue("rbag", PlayerScreen.current.getValue("rbag"));
			map.setInt("gold", PlayerScreen.current.getIntAttr("gold"));
			map.setInt("slver", PlayerScreen.current.getIntAttr("slver"));
			map.setInt("coper", PlayerScreen.current.getIntAttr("coper"));
			map.setValue("nrna", "");
			map.setValue("gpri", "");
			map.setValue("vis", "");
			map.setValue("picn", "");
			map.setValue("npag", (Object)obj);
			map.setValue("title", s);
			map.setInt("npcid", n);
			map.setValue("pbuy", s2);
			map.setValue("psel", s3);
			this.buyWindow = MainMIDlet.loadDocument("nbuy", map);
			// Attribute 69 true: showing the shop puts the screen under it in the history, so the
			// shop's and the mall's 返回 (!back) go back to that screen.
			this.buyWindow.setAttribute(69, String.valueOf(!b));
		}
		else {
			final DataProvider handler = this.buyWindow.getHandler();
			handler.setValue("nrna", "");
			handler.setValue("gpri", "");
			handler.setValue("vis", "");
			handler.setValue("picn", "");
			handler.setValue("title", s);
			handler.setInt("npcid", n);
			handler.setValue("pbuy", s2);
			handler.setValue("psel", s3);
			handler.setInt("gold", PlayerScreen.current.getIntAttr("gold"));
			handler.setInt("slver", PlayerScreen.current.getIntAttr("slver"));
			handler.setInt("coper", PlayerScreen.current.getIntAttr("coper"));
			final ItemPack itemPack = (ItemPack)handler.getValue("npag");
			itemPack.copyPack(obj);
			itemPack.fireProperty("nitems");
			// the stock list is bound to the window's "npag", not to the pack: rebind it to the new stock
			handler.fireProperty("npag");
			final ItemPack itemPack2 = (ItemPack)handler.getValue("rbag");
			itemPack2.copyPack((ItemPack)PlayerScreen.current.getValue("rbag"));
			itemPack2.fireProperty("items");
			handler.fireProperty("rbag");
			ScrollContainer.scrollYTo((ScrollContainer)this.buyWindow.findByText("ns"), 0);
		}
		this.buyWindow.showDisplay();
	}

	/**
	 * Sends (14, 2) with two ints: the level and id passed in by 'scrpt'.
	 */
	private static void sendItemPair(final int n, final int n2) {
		final Command2 create = MenuController.packetSender.createCommand((byte)14, (byte)2);
		create.writeInt(n);
		create.writeInt(n2);
		create.dispatch();
	}

	/**
	 * Walks the first bag's items and returns the first non-empty, non-equipment slot with the
	 * given item id and category, or null if none matches.
	 */
	public static ItemSlot findBagSlot(byte b, final int n, final String s) {
		for (Node next = PlayerScreen.current.getState().getSlot(0).getItems().getFirst(); next != null; next = next.getNext()) {
			final ItemSlot bagSlot;
			if ((bagSlot = (ItemSlot)next) != null) {
				if (!bagSlot.empty && !bagSlot.getItem().isTypeOf("equp") && n == bagSlot.getItemId() && s.equals(bagSlot.getString2("cate"))) {
					return bagSlot;
				}
			}
		}
		return null;
	}

	/**
	 * Sends (14, 4): target (-1 or a level), byte 0, slot index, category, item id and count.
	 */
	private static void sendMove(final int n, final byte b, final short n2, final ItemSlot bagSlot) {
		final Command2 create = MenuController.packetSender.createCommand((byte)14, (byte)4);
		create.writeInt(n);
		create.writeByte((byte)0);
		create.writeShort(bagSlot.getShort("index"));
		create.writeString(bagSlot.getString2("cate"));
		create.writeInt(bagSlot.getItemId());
		create.writeShort(n2);
		create.dispatch();
	}

	/**
	 * Sends (14, b) with npc id, type, item id and count. handle calls it with sub-commands 3, 10
	 * and 11.
	 */
	private static void sendDeal(final byte b, final int n, final String s, final int n2, final short n3) {
		final Command2 create = MenuController.packetSender.createCommand((byte)14, b);
		create.writeInt(n);
		create.writeString(s);
		create.writeInt(n2);
		create.writeShort(n3);
		create.dispatch();
	}

	// Returns {currency, price} for sellable items, or null if the item cannot be sold.
	private static String[] getSellPrice(final ItemSlot bagSlot) {
		final DataModule item;
		// Equipment, stones, skills and pets always price in 'coper'. Props and formulas use their
		// own 'picty' currency, so a prop with picty 'gold' and price 5 gives {'gold', '5'}.
		if ((item = bagSlot.getItem()).isTypeOf("equp") || item.isTypeOf("stone") || item.isTypeOf("skil") || item.isTypeOf("pet")) {
			return new String[] { "coper", item.getInt2("price") + "" };
		}
		if (!item.isTypeOf("prop") && !item.isTypeOf("fmla")) {
			return null;
		}
		return new String[] { item.getString2("picty"), item.getInt2("price") + "" };
	}

	/**
	 * Empties the name, price and icon fields and sets 'vis' to 'false'.
	 */
	public static void clearPriceInfo(final RootScreen auctionListView) {
		final String s = "";
		final String s2 = "";
		final String s3 = "";
		final DataProvider handler = auctionListView.getHandler();
		handler.setValue("nrna", s + "");
		handler.setValue("gpri", s2);
		handler.setValue("vis", s3.equals("") ? "false" : "true");
		handler.setValue("picn", s3);
	}

	/**
	 * Writes the name, price text, icon and 'vis' for one item into the window. 'sitm' entries
	 * show their 'pnum' price with a currency or item icon, plus any limits. Other items show
	 * their label, stack count and sell price.
	 */
	public final void fillItemInfo(final ItemSlot bagSlot, final RootScreen auctionListView) {
		String s = "";
		String s2 = "";
		if (bagSlot.isTypeOf("sitm")) {
			final String name = bagSlot.getName();
			final String s3 = "";
			String s4;
			String string2;
			// With cate 'gold' and pnum 50, the price text is '50   ' and the icon 'ui_jin.cpng'.
			// Any other category uses 'picon' and puts 'pnam' in front of the number. A pnum of 0
			// leaves price and icon empty.
			if (bagSlot.getInt2("pnum") != 0) {
				final String string;
				if (!(string = bagSlot.getString2("cate")).equals("gold") && !string.equals("slver") && !string.equals("coper")) {
					s4 = bagSlot.getString2("picon").equals("") ? ""
							: bagSlot.getString2("picon") + ".cpng";
					s = bagSlot.getString2("pnam");
				}
				else {
					s4 = MenuController.currencyIcon(string) + ".cpng";
				}
				string2 = s + bagSlot.getInt2("pnum") + "   ";
			}
			else {
				string2 = "";
				s4 = "";
			}
			final RecordList chain;
			if ((chain = bagSlot.getLimits()) != null) {
				for (Node next = chain.getFirst(); next != null; next = next.getNext()) {
					final DataModule set = (DataModule)next;
					final StringBuffer sb = new StringBuffer();
					// Each limit adds, separated by commas, the name looked up for 'glimit', the
					// 'glimits' value and, when 'glimn' is present, the name looked up for it.
					sb.append(ChannelType.globalType.getAttr(set.getString2("glimit"), "name")).append(',').append(set.getString2("glimits")).append(',');
					if (set.getString2("glimn") != null) {
						sb.append(ChannelType.globalType.getAttr(set.getString2("glimn"), "name")).append(",");
					}
					string2 = string2 + sb.toString();
				}
			}
			final DataProvider handler = auctionListView.getHandler();
			handler.setValue("nrna", name + s3);
			handler.setValue("gpri", string2);
			handler.setValue("vis", s4.equals("") ? "false" : "true");
			handler.setValue("picn", s4);
			return;
		}
		// An item labelled 'A' with num 3 shows 'A  X3'. Unsellable items show ITEM_SELL_NO as the
		// price and no icon.
		final String name2 = bagSlot.getLabel();
		final String s6 = "  X" + bagSlot.getShort("num");
		final String[] array;
		String s7;
		if ((array = MenuController.getSellPrice(bagSlot)) != null) {
			final String icon = MenuController.currencyIcon(array[0]);
			if (!"".equals(icon)) {
				s2 = icon + ".cpng";
			}
			s7 = array[1];
		}
		else {
			s2 = "";
			s7 = Game.getString("ITEM_SELL_NO");
		}
		final DataProvider handler2 = auctionListView.getHandler();
		handler2.setValue("nrna", name2 + s6);
		handler2.setValue("gpri", s7);
		handler2.setValue("vis", s2.equals("") ? "false" : "true");
		handler2.setValue("picn", s2);
	}

	/**
	 * Maps the three money names to icon names, e.g. 'gold' → 'ui_jin'. Any other value is
	 * returned as is.
	 */
	private static String currencyIcon(final String s) {
		if (s.equals("gold")) {
			return "ui_jin";
		}
		if (s.equals("slver")) {
			return "ui_ying";
		}
		if (s.equals("coper")) {
			return "ui_tong";
		}
		return s;
	}

	/**
	 * Moves one point from the pet's pool into attribute n and raises the row's shown 'value' by
	 * one. Callers check that points remain.
	 */
	private static void addPoint(final int n, final DataProvider map) {
		++MenuController.pointsAdded[n];
		--PlayerScreen.current.actor.points;
		int n3 = Integer.parseInt(map.getValue("value").toString());
		map.setInt("value", ++n3);
		PlayerScreen.current.actor.fireProperty("cpoint");
	}

	/**
	 * Reverses addPoint, but only when attribute n has added points; with pointsAdded[n] at 0
	 * nothing changes.
	 */
	private static void removePoint(final int n, final DataProvider map) {
		if (MenuController.pointsAdded[n] > 0) {
			--MenuController.pointsAdded[n];
			++PlayerScreen.current.actor.points;
			int n3 = Integer.parseInt(map.getValue("value").toString());
			map.setInt("value", --n3);
			PlayerScreen.current.actor.fireProperty("cpoint");
		}
	}

	/**
	 * Counts the attributes with at least one added point, e.g. {2,0,1,0,0} gives 2.
	 */
	private static int countAddedAttrs() {
		int n = 0;
		for (int i = 0; i < MenuController.pointsAdded.length; ++i) {
			if (MenuController.pointsAdded[i] > 0) {
				++n;
			}
		}
		return n;
	}

	/**
	 * Picks the option's state image: 'get' and 'fin' share one icon, 'nfin' has its own, and
	 * 'none' or any other state uses 'ui_kj'.
	 */
	private static Image stateIcon(final String anObject) {
		if ("get".equals(anObject) || "fin".equals(anObject)) {
			return ModelCache.INSTANCE.getModel("ui_ywc.cpng").getImage();
		}
		if ("none".equals(anObject)) {
			return ModelCache.INSTANCE.getModel("ui_kj.cpng").getImage();
		}
		if ("nfin".equals(anObject)) {
			return ModelCache.INSTANCE.getModel("ui_wwc.cpng").getImage();
		}
		return ModelCache.INSTANCE.getModel("ui_kj.cpng").getImage();
	}

	/**
	 * Validates a quantity. Empty text, zero, or more than a non-negative 'num' each show a
	 * message and return false; a negative 'num' means no cap. With num 5, '7' fails; with num -1,
	 * '7' passes. Text that is not a short throws NumberFormatException.
	 */
	private static boolean checkNumber(final String s, final ItemSlot obj) {
		if ("".equals(s)) {
			MainMIDlet.buildFirmDialog(Game.getString("NUM_MES"));
			return false;
		}
		final short short1;
		if ((short1 = Short.parseShort(s)) == 0) {
			MainMIDlet.buildFirmDialog(Game.getString("NUM_MES2"));
			return false;
		}
		final short short2;
		if ((short2 = obj.getShort("num")) >= 0 && short1 > short2) {
			MainMIDlet.buildFirmDialog(Game.getString("NUM_MES3"));
			return false;
		}
		return true;
	}

	/**
	 * Sends (12, 11) with the pet offset; packet 3083 answers with the page.
	 */
	private static void requestPetPage(final short n) {
		MenuController.packetSender.createCommand((byte)12, (byte)11).writeShort(n).dispatch();
	}

	/**
	 * Moves pageIndex back one and returns the new page's offset, e.g. page 3 becomes page 2 with
	 * offset 4.
	 */
	private short prevPageOffset() {
		--this.pageIndex;
		return (short)(this.pageIndex - 1 << 2);
	}

	/**
	 * Moves pageIndex forward one and returns the new offset, e.g. page 1 becomes page 2 with
	 * offset 4.
	 */
	private short nextPageOffset() {
		++this.pageIndex;
		return (short)(this.pageIndex - 1 << 2);
	}

	static {
		MenuController.packetSender = MainMIDlet.gameMenu;
	}

	/**
	 * Sends (12, 14); packet 3086 answers with the list.
	 */
	private static void requestFaceList() {
		MenuController.packetSender.createCommand((byte)12, (byte)14).dispatch();
	}

	/**
	 * Accept is offered only for a task in state 'none'. Other states get only the back button,
	 * which reopens the task view. INSTANCE.currentTask must be set.
	 */
	public static void showAcceptDialog(final String message) {
		if ("none".equals(MenuController.INSTANCE.currentTask.getString2("state"))) {
			MainMIDlet.buildDialog(message, new String[] { "\u63A5\u53D7", "\u8FD4\u56DE" }, new String[] { "acet", "tgbaks" });
			return;
		}
		MainMIDlet.buildDialog(message, new String[] { "\u8FD4\u56DE" }, new String[] { "tgbaks" });
	}

	/**
	 * array is {answer id, message, labels...}. Each label becomes a button whose action is
	 * chansw(id,label), e.g. {'4', m, 'Yes'} gives chansw(4,Yes).
	 */
	private static void showChoiceDialog(final String[] array) {
		final DataProvider map = new DataProvider();
		map.setValue("ansid", array[0]);
		map.setValue("mess", array[1]);
		for (int i = 2; i < array.length; ++i) {
			final DataProvider map2 = new DataProvider();
			map2.setValue("name", array[i]);
			map2.setValue("action", "chansw(" + array[0] + "," + array[i] + ")");
			map.bindCell("buttoms", map2);
		}
		MainMIDlet.loadResult("firm", map, true);
	}

	/**
	 * Drops the session state: task, slots, selection, the cached shop window and the choice
	 * prompts.
	 */
	public final void reset() {
		this.taskSlots = null;
		this.currentTask = null;
		this.selectedItem = null;
		this.buyWindow = null;
		this.pendingChoices.removeAllElements();
		this.choiceMap.clear();
	}

	/**
	 * For example, 'task' becomes '!Ctask', while 'auct' stays 'auct'.
	 */
	private static String toChatCommand(final String str) {
		if (str.equals("auct")) {
			return str;
		}
		return "!C".concat(str);
	}

	/**
	 * Only one pet fights at a time: once the given pet fights, every other pet in the player's
	 * list loses its fight marker ("vfigt").
	 */
	private static void hideActive(final PetUnit active) {
		for (Node node = PlayerScreen.current.getPets().getFirst(); node != null; node = node.getNext()) {
			final PetUnit pet = (PetUnit)node;
			if (pet != active && !pet.empty) {
				pet.setBoolean("vfigt", false);
			}
		}
	}
}
