/*
 * Runs the client from splash screen to login and into the game world, through timed tasks, a
 * resource-loading thread, named UI commands and server packets decoded by version code. onAdded
 * shows the logo and schedules task 0x101, whose removal builds the root screen; startLoading then
 * schedules the 0x201 progress ticker and starts run() on a new thread, and both of them raise
 * progress. When the ticker sees 100 it finishes, and onRemoved opens the main page through
 * handle("goroot"). handle turns page and command names into login, register, bind,
 * password-change and role-creation requests on the login or game command sources. accepts and
 * handles decode the replies: they persist credentials, fill the area and line lists, open server
 * dialogs whose "sendpt" buttons carry payloads kept in pendingButtons, and switch to the game
 * session.
 */
package unnamed;

import com.ea.product.MainMIDlet;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;

/**
 * 游戏主控类
 * <p/>
 * 负责处理游戏登录、账号管理、服务器连接和核心游戏功能的调度。
 */
public final class GameMain implements PacketHandler, FrameListener, Task, Runnable {

    /**
     * 单例实例访问点
     */
    public static GameMain INSTANCE = new GameMain();

    /**
     * Written by the "lnlt" command and by login replies 263 and 264; the 536 reply sends it cast
     * to a byte, so only the low 8 bits go out (300 is sent as 44).
     */
    public int areaId = 1; //默认一区
    /**
     * Taken from the only entry of a one-line list (reply 262) or from login replies 263 and 264;
     * like areaId it is sent as a single byte in the 536 reply.
     */
    public int lineId = 1; //默认一线
    /**
     * 游戏服务网络通信会话对象
     */
    private static CommandSource session = MainMIDlet.gameMenu;
    /**
     * 加载进度条数值
     */
    private int progress = 10;
    /**
     * 首次启动标志
     */
    private boolean firstLaunch = true;
    /**
     * 网络设置
     */
    private String netSetting;

    /**
     * Holds "high" or "low" while the settings page is open; "chag" toggles it in memory only, and
     * "sset" writes it back to user properties under "fluxset".
     */
    private String fluxSetting;
    /**
     * 用户ID
     */
    public int userId = 10001;
    /**
     * 用户账户信息
     */
    private String userName;
    /**
     * Kept next to userName and persisted with it under "uname" and "upass" once a login reply
     * arrives; reply 259 in handles resets both to "".
     */
    private String password;
    /**
     * 账号状态，大于 0 时注册请求使用绑定命令
     */
    public byte accountState = 0;
    /**
     * The "frca" role-creation command sends its request only while this is above 0; reply 530
     * sets it back to 0.
     */
    public byte stage = 0;
    /**
     * Filled from login replies 260 and 263, and cleared to 0 before a register request and by
     * error replies 259 and 270.
     */
    public byte status = 0;
    /**
     * 服务器地址
     */
    public String host;
    /**
     * 线路名称
     */
    public String serverName;
    /**
     * 服务器数据
     */
    private DataProvider areaData = null;
    /**
     * Rebuilt by each reply 262, with one "_lineL" cell per line parsed under the "line"
     * definition.
     */
    public DataProvider lineData = null;
    /**
     * 服务器提示信息
     */
    private String notice;
    /**
     * 等待按钮缓存
     */
    Hashtable pendingButtons = new Hashtable();
    /**
     * 战斗界面打开时暂存的消息
     */
    public Vector pendingMessages = new Vector();

    /**
     * 添加到场景时的初始化方法
     * <p/>
     * 加载Logo界面并启动游戏初始化任务
     */
    public final void onAdded() {
        // The splash document gets no data; it stays up until onRemoved(0x101) replaces it with
        // the root screen.
        MainMIDlet.loadDocument("splg", (DataProvider) null).showDisplay();
        // execute reports task 0x101 as finished on its first run, so this call with a 2000L
        // argument mainly sets how long the splash stays up.
        TaskScheduler.main.schedule(this, 0x101, 2000L);
    }

    /**
     * 处理系统命令
     *
     * @param command 命令标识
     * @param params  命令参数
     * @return 处理结果
     */
    public final boolean handle(Object command, Object[] params) {
        // Removes only the current page of the root, and does nothing when no page is open.
        if ("close".equals(command)) {
            if (Game.getRoot().getCurrentPage() != null) {
                Game.getRoot().getCurrentPage().removeFromParent();
            }
            return false;
        }
        // Asks the platform to open the update page, passing channel and user agent as query
        // values; if the platform has no handler the exception is dropped and nothing is shown.
        if ("upclient".equals(command)) {
            try {
                ((MIDlet) MidletHolder.getMidlet()).platformRequest("http://update.example:3010/wap/modify.jsp?svid=130&cnl=" + MainMIDlet.channel + "&series=" + MainMIDlet.userAgent);
                Game.getRoot().refresh();
            } catch (ConnectionNotFoundException ex) {
            }
            return false;
        }
        if ("sendpt".equals(command)) {
            // params holds kind, then the two bytes of the command; Byte.parseByte accepts only
            // -128..127, and its NumberFormatException is not caught here.
            Command2 pkg = session.createCommand(Byte.parseByte(params[1].toString()), Byte.parseByte(params[2].toString()));
            pkg.kind = Byte.parseByte(params[0].toString());
            try {
                // Rebuilds the action text exactly as the server sent it, with no spaces: params
                // {"5","2","3"} give "sendpt(5,2,3)". The payload is found only when the server's
                // action string has this same form.
                String key = "sendpt(".concat(params[0].toString()).concat(",").concat(params[1].toString()).concat(",").concat(params[2].toString()).concat(")");
                byte[] value = (byte[]) pendingButtons.get(key);
                // The payload stored by the dialog is appended after the command header, then its
                // key is removed, so pressing the same button again sends the bare command.
                if (value != null && value.length > 0) {
                    pkg.data.output.write(value);
                    pendingButtons.remove(key);
                }
            } catch (IOException ex) {
                DebugConsole.logError("sendpt.", ex);
            }
            // The command is dispatched even when no payload was found or the write failed.
            pkg.dispatch();
            return false;
        }
        if ("goroot".equals(command)) {
            String page = (String) params[0];
            DataProvider data = new DataProvider();
            if ("main".equals(page)) {
                // Builds the root screen only when it is not already showing, which avoids
                // reattaching BackgroundScreen twice. "conr" is emptied so that leftovers of the
                // loading screen go away.
                if (!Game.getRoot().getText().equals("rsld")) {
                    RootScreen doc = MainMIDlet.loadDocument("rsld", data);
                    doc.showDisplay();
                    World mainScene = (World) doc.findByText("wmenu");
                    mainScene.setScene(BackgroundScreen.getInstance());
                    BackgroundScreen.getInstance().init();
                    Game.getRoot().findByText("conr").removeAllChildren();
                }
                // Timer 2 is registered each time the main page is opened, including when the root
                // already exists.
                BackgroundScreen.getInstance().registerTimer(2);
                MainMIDlet.closeMenu();
                MainMIDlet.refreshScreen();
                // Credentials come back from user properties on every visit, so values saved by a
                // login reply show up here.
                userName = MainMIDlet.userProps.getString("uname");
                password = MainMIDlet.userProps.getString("upass");
                // firstLaunch only ever turns false in this code, so once both credentials are
                // stored the "_freeV" flag stays off for the rest of the run.
                if (userName != null && password != null) {
                    firstLaunch = false; //已保存账号则不再显示提示
                }
                data.setBoolean("_freeV", firstLaunch);
                data.setValue("_versP", MainMIDlet.clientVersion);
                MainMIDlet.loadResult("main", data, true);
                return false;
            } else if ("exit".equals(page)) {
                try {
                    // Exit URLs with this fixed prefix get an in-app exit page that shows showUrl.
                    // Any other URL is opened by the platform before the "!exit" binding runs.
                    // Every exception here is dropped.
                    if (MainMIDlet.exitUrl.startsWith("cl.example")) {
                        data.setValue("_urlP", MainMIDlet.showUrl).setValue("_umsgP", "更多精彩尽在官网");
                        MainMIDlet.loadDocument("exit", data).showDisplay();
                    } else {
                        ((MIDlet) MidletHolder.getMidlet()).platformRequest("http://" + MainMIDlet.exitUrl);
                        Game.run(new Binding("!exit"));
                    }
                } catch (Exception ex) {
                }
                return false;
            } else if ("setg".equals(page)) {
                MainMIDlet.refreshScreen();
                // Copies the stored settings into fields that the "chag" and "sset" commands then
                // edit; the page shows them through the display names from ChannelType.mobileType.
                netSetting = MainMIDlet.userProps.getString("netset");
                fluxSetting = MainMIDlet.userProps.getString("fluxset");
                data.setValue("_cnetP", ChannelType.mobileType.getAttr(netSetting, "name"));
                data.setValue("_fluxP", ChannelType.mobileType.getAttr(fluxSetting, "name"));
                data.setValue("_des", Game.getString("NET_DES"));
                MainMIDlet.loadResult("setg", data, true);
                return false;
            } else if ("abut".equals(page)) {
                MainMIDlet.refreshScreen();
                DataProvider map = new DataProvider();
                map.setValue("version", MainMIDlet.clientVersion);
                MainMIDlet.loadResult("abut", map, true);
                return false;
            } else if ("offc".equals(page)) {
                try {
                    ((MIDlet) MidletHolder.getMidlet()).platformRequest("http://" + MainMIDlet.officialUrl);
                    Game.run(new Binding("!exit"));
                } catch (ConnectionNotFoundException ex) {
                }
                return false;
            }
        }
        if ("gooute".equals(command)) {
            String page = (String) params[0];
            DataProvider data = new DataProvider();
            if ("regt".equals(page)) {
                MainMIDlet.refreshScreen();
                // A call with extra params supplies "show" and "bonac" from params[1] and
                // params[2]; without them the page is shown and its back action returns to the
                // main page.
                if (params.length > 1) {
                    data.setValue("show", (String) params[1]);
                    data.setValue("bonac", (String) params[2]);
                } else {
                    data.setValue("show", "true");
                    data.setValue("bonac", "goroot(main)");
                }
                Component view = MainMIDlet.loadResult("regt", data, true);
                // Unless the phone number equals this fixed value, the user field and both
                // password fields are prefilled with it.
                if (!"11111111111".equals(MainMIDlet.getPhoneNumber())) {
                    TextInput user = (TextInput) view.findByText("user");
                    user.setName(MainMIDlet.getPhoneNumber());
                    TextInput pass = (TextInput) view.findByText("pasw");
                    pass.setName(MainMIDlet.getPhoneNumber());
                    TextInput pwd = (TextInput) view.findByText("tpas");
                    pwd.setName(MainMIDlet.getPhoneNumber());
                }
                return false;
            } else if ("lgon".equals(page)) {
                MainMIDlet.refreshScreen();
                // Null credentials become "" so the page fields bind to empty text.
                data.setValue("_userP", userName == null ? "" : userName);
                data.setValue("_passP", password == null ? "" : password);
                MainMIDlet.loadResult("lgon", data, true);
                // The list is refreshed only when at least one credential is known.
                if (userName != null || password != null) {
                    Component group = (ListContainer) Game.getInstance().getDialog().findByText("list");
                    group.getManager().refresh();
                }
                return false;
            } else if ("etpd".equals(page)) {
                MainMIDlet.refreshScreen();
                MainMIDlet.loadResult("etpd", data, true);
                return false;
            } else if ("arlt".equals(page) && areaData != null) {
                MainMIDlet.loadResult("arlt", areaData, true);
            } else if ("lnlt".equals(page)) {
                // params[1] is the area id and params[2] the host; request (1,6) asks for that
                // area's lines, and reply 262 answers it.
                areaId = Integer.parseInt(params[1].toString());
                host = params[2].toString();
                MainMIDlet.loginMenu.createCommand((byte) 1, (byte) 6).writeInt(areaId).dispatch();
                return false;
            }
            return false;
        }
        if ("jwap".equals(command)) {
            try {
                ((MIDlet) MidletHolder.getMidlet()).platformRequest("http://" + MainMIDlet.exitUrl);
                Game.run(new Binding("!exit"));
            } catch (ConnectionNotFoundException ex) {
            }
            return true;
        }
        if ("fgpd".equals(command)) {
            Game.showMessage(Game.getString("FIND_PASSWORLD"));
            return true;
        }
        // Commands above this point work on any page; the ones below depend on the text of the
        // open dialog, which is "" when no dialog is open.
        String page = "";
        if (Game.getInstance().getDialog() != null) {
            page = Game.getInstance().getDialog().getText();
        }
        if ("reset".equals(command)) {
            String password = (String) params[0];
            // Writes params[0] into the "user" field of the "regt" page if that page is on the top
            // layer; otherwise nothing changes.
            Component doc = (PageView) Game.getTopLayer().findByText("regt");
            if (doc != null) {
                TextInput rpass = (TextInput) doc.findByText("user");
                rpass.setName(password);
            }
            return true;
        }
        if ("free".equals(command)) {
            // Either credential missing or empty leads to request (1,8), which sends client info
            // only; otherwise request (1,7) sends the stored pair. Replies 264 and 263 are decoded
            // in accepts.
            MainMIDlet.handleMenu(MainMIDlet.loginMenu);
            if (userName == null || "".equals(userName) || password == null || "".equals(password)) {
                MainMIDlet.loginMenu.createCommand((byte) 1, (byte) 8).writeString(buildClientInfo()).dispatch();
            } else {
                MainMIDlet.loginMenu.createCommand((byte) 1, (byte) 7).writeString(userName).writeString(password).writeString(buildClientInfo()).dispatch();
            }
            return false;
        }
        if ("main".equals(page)) {
            if ("frab".equals(command)) {
                MainMIDlet.loadResult("fcab", new DataProvider(), true);
                return false;
            } else if ("quik".equals(command)) {
                MainMIDlet.handleMenu(MainMIDlet.loginMenu);
                // Sends the stored credentials as they are, with no empty check, unlike the "free"
                // command.
                MainMIDlet.loginMenu.createCommand((byte) 1, (byte) 7).writeString(userName).writeString(password).writeString(buildClientInfo()).dispatch();
                return false;
            } else {
                return true;
            }
        }
        if ("setg".equals(page)) {
            if ("sset".equals(command)) {
                // Persists both settings and then reopens the main page through a recursive call.
                MainMIDlet.userProps.put("netset", netSetting);
                MainMIDlet.userProps.put("fluxset", fluxSetting);
                MainMIDlet.saveProperties();
                handle("goroot", new Object[]{"main"});
                return false;
            } else if ("cdes".equals(command)) {
                // The description follows the current field value: "httpd" shows NET_DES and
                // anything else WAP_DES; "high" shows FLUX_DES and anything else FLUX_DES1.
                if (params[0].equals("netset")) {
                    String netDes = null;
                    if ("httpd".equals(netSetting)) {
                        netDes = Game.getString("NET_DES");
                    } else {
                        netDes = Game.getString("WAP_DES");
                    }
                    Game.getInstance().getDialog().findByText("des").getHandler().setValue("_des", netDes);
                } else if (params[0].equals("fluxset")) {
                    String fluxDes = null;
                    if ("high".equals(fluxSetting)) {
                        fluxDes = Game.getString("FLUX_DES");
                    } else {
                        fluxDes = Game.getString("FLUX_DES1");
                    }
                    Game.getInstance().getDialog().findByText("des").getHandler().setValue("_des", fluxDes);
                }
                return true;
            } else if ("chag".equals(command)) {
                if (params[0].equals("netset")) {
                    // Toggles only between the two known values; any other stored value is left as
                    // it is while the label is refreshed.
                    if (netSetting.equals("httpd")) {
                        netSetting = "httpa";
                    } else if (netSetting.equals("httpa")) {
                        netSetting = "httpd";
                    }
                    DataProvider pro = Game.getPanel().getFocused().getHandler();
                    pro.setValue("_cnetP", ChannelType.mobileType.getAttr(netSetting, "name"));
                } else if (params[0].equals("fluxset")) {
                    if (fluxSetting.equals("high")) {
                        fluxSetting = "low";
                    } else if (fluxSetting.equals("low")) {
                        fluxSetting = "high";
                    }
                    DataProvider pro = Game.getPanel().getFocused().getHandler();
                    pro.setValue("_fluxP", ChannelType.mobileType.getAttr(fluxSetting, "name"));
                }
                // The recursive call reaches the "cdes" branch because the open dialog is still
                // "setg", which updates the description for the new value.
                this.handle("cdes", params);
                return false;
            } else {
                return true;
            }
        }
        "abut".equals(page);
        if ("frcp".equals(page)) {
            if ("frca".equals(command)) {
                if (params[0] == null || "".equals(params[0]) || params == null) {
                    Game.showMessage(Game.formatText("INPUT_DES", new String[]{"角色名"}));
                    return false;
                }
                // The request fields go in the order sex, name, hair, skin; reply 530 carries the
                // same four strings in the same order.
                if (stage > 0) {
                    session.createCommand((byte) 2, (byte) 18).writeString(MenuHandler.INSTANCE.sex).writeString(params[0].toString()).writeString(MenuHandler.INSTANCE.hair).writeString(MenuHandler.INSTANCE.skin).dispatch();
                } else {
                    MainMIDlet.refreshScreen();
                }
                return false;
            } else if ("cjjs".equals(command)) {
                Component screen = Game.getInstance().getDialog();
                // Avatar choices are ignored unless the role-creation page is the open dialog,
                // since its handler must be the PlayerScreen cast below.
                if (!"frcp".equals(screen.getText())) {
                    return false;
                }
                DataProvider pro = screen.getHandler();
                if (params[0].equals("sex")) {
                    // Choosing "fmale" gives the male slot the sex_2 frame and the female slot
                    // sex_1; any other value swaps them. openAvatarEditor starts with the "fmale"
                    // layout.
                    if (params[1].equals("fmale")) {
                        pro.setValue("male", MenuHandler.INSTANCE.getFrameName("sex_2", 0));
                        pro.setValue("fmale", MenuHandler.INSTANCE.getFrameName("sex_1", 1));
                    } else {
                        pro.setValue("male", MenuHandler.INSTANCE.getFrameName("sex_1", 0));
                        pro.setValue("fmale", MenuHandler.INSTANCE.getFrameName("sex_2", 1));
                    }
                    MenuHandler.INSTANCE.sex = params[1].toString();
                    applyAvatarChange((PlayerScreen) pro, "sex", MenuHandler.INSTANCE.sex);
                    return false;
                } else if (params[0].equals("skin")) {
                    // The previous choice is turned into a 0-based index before it is overwritten,
                    // so "02" gives 1. The new choice gets its skin_2 frame, and the previous slot
                    // is then set back to skin_1.
                    int new1 = Integer.parseInt(MenuHandler.INSTANCE.skin) - 1;
                    MenuHandler.INSTANCE.skin = params[1].toString();
                    if (params[1].equals("01")) {
                        pro.setValue(MenuHandler.skinTypes[0], MenuHandler.INSTANCE.getFrameName("skin_2", 0));
                    } else if (params[1].equals("02")) {
                        pro.setValue(MenuHandler.skinTypes[1], MenuHandler.INSTANCE.getFrameName("skin_2", 1));
                    } else if (params[1].equals("03")) {
                        pro.setValue(MenuHandler.skinTypes[2], MenuHandler.INSTANCE.getFrameName("skin_2", 2));
                    }
                    pro.setValue(MenuHandler.skinTypes[new1], MenuHandler.INSTANCE.getFrameName("skin_1", new1));
                    applyAvatarChange((PlayerScreen) pro, "cplx", MenuHandler.INSTANCE.skin);
                    return false;
                } else if (params[0].equals("hair")) {
                    // Works like skin with six options, "01" to "06" mapping to hairTypes 0 to 5:
                    // the new choice gets hair_2, and the previous index, saved here, goes back to
                    // hair_1.
                    int new1 = Integer.parseInt(MenuHandler.INSTANCE.hair) - 1;
                    MenuHandler.INSTANCE.hair = params[1].toString();
                    if (params[1].equals("01")) {
                        pro.setValue(MenuHandler.hairTypes[0], MenuHandler.INSTANCE.getFrameName("hair_2", 0));
                    } else if (params[1].equals("02")) {
                        pro.setValue(MenuHandler.hairTypes[1], MenuHandler.INSTANCE.getFrameName("hair_2", 1));
                    } else if (params[1].equals("03")) {
                        pro.setValue(MenuHandler.hairTypes[2], MenuHandler.INSTANCE.getFrameName("hair_2", 2));
                    } else if (params[1].equals("04")) {
                        pro.setValue(MenuHandler.hairTypes[3], MenuHandler.INSTANCE.getFrameName("hair_2", 3));
                    } else if (params[1].equals("05")) {
                        pro.setValue(MenuHandler.hairTypes[4], MenuHandler.INSTANCE.getFrameName("hair_2", 4));
                    } else if (params[1].equals("06")) {
                        pro.setValue(MenuHandler.hairTypes[5], MenuHandler.INSTANCE.getFrameName("hair_2", 5));
                    }
                    pro.setValue(MenuHandler.hairTypes[new1], MenuHandler.INSTANCE.getFrameName("hair_1", new1));
                    applyAvatarChange((PlayerScreen) pro, "hair", MenuHandler.INSTANCE.hair);
                    return false;
                }
                return false;
            } else {
                return true;
            }
        }
        // Checks the user name, then the password, and stops at the first empty one with a prompt.
        // The pair is stored before request (1,4) is sent, so replies 259 and 260 can persist it.
        if ("lgon".equals(command)) {
            if (params == null) {
                return false;
            }
            if (params[0] == null || "".equals(params[0].toString())) {
                Game.showMessage(Game.formatText("INPUT_DES", new String[]{"用户名"}));
                return false;
            }
            if (params[1] == null || "".equals(params[1].toString())) {
                Game.showMessage(Game.formatText("INPUT_DES", new String[]{"密码"}));
                return false;
            }
            MainMIDlet.handleMenu(MainMIDlet.loginMenu);
            userName = params[0].toString();
            password = params[1].toString();
            MainMIDlet.loginMenu.createCommand((byte) 1, (byte) 4).writeString(params[0].toString()).writeString(params[1].toString()).writeString(buildClientInfo()).dispatch();
            return false;
        }
        if ("regt".equals(page)) {
            if ("regt".equals(command)) {
                if (params == null) {
                    return false;
                }
                if (params[0] == null || "".equals(params[0].toString())) {
                    Game.showMessage(Game.formatText("INPUT_DES", new String[]{"用户名"}));
                    return false;
                }
                if (params[1] == null || "".equals(params[1].toString())) {
                    Game.showMessage(Game.formatText("INPUT_DES", new String[]{"密码"}));
                    return false;
                }
                String phoneNumber = "";
                INSTANCE.status = 0;
                // A positive accountState turns the request into bind (1,14), which sends the
                // current pair and then the new pair. Otherwise register request (1,3) stores the
                // new pair first. Both send phoneNumber, which is "" here.
                if (accountState > 0) {
                    MainMIDlet.handleMenu(MainMIDlet.loginMenu);
                    MainMIDlet.loginMenu.createCommand((byte) 1, (byte) 14).writeString(userName).writeString(password).writeString(params[0].toString()).writeString(params[1].toString()).writeString(phoneNumber).dispatch();
                } else {
                    MainMIDlet.handleMenu(MainMIDlet.loginMenu);
                    userName = params[0].toString();
                    password = params[1].toString();
                    MainMIDlet.loginMenu.createCommand((byte) 1, (byte) 3).writeString(params[0].toString()).writeString(params[1].toString()).writeString(phoneNumber).writeString(buildClientInfo()).dispatch();
                }
                return false;
            } else {
                return true;
            }
        }
        // Any command on this page is treated as a password change: user name, old password and
        // new password go out in request (1,11), and reply 267 confirms it.
        if ("etpd".equals(page)) {
            if (params == null) {
                return false;
            }
            if (params[0] == null || "".equals(params[0].toString())) {
                Game.showMessage(Game.formatText("INPUT_DES", new String[]{"用户名"}));
                return false;
            }
            if (params[1] == null || "".equals(params[1].toString())) {
                Game.showMessage(Game.formatText("INPUT_DES", new String[]{"原密码"}));
                return false;
            }
            if (params[2] == null || "".equals(params[2].toString())) {
                Game.showMessage(Game.formatText("INPUT_DES", new String[]{"新密码"}));
                return false;
            }
            MainMIDlet.handleMenu(MainMIDlet.loginMenu);
            MainMIDlet.loginMenu.createCommand((byte) 1, (byte) 11).writeString(params[0].toString()).writeString(params[1].toString()).writeString(params[2].toString()).dispatch();
            return false;
        }
        // Commands and pages not matched above return true.
        return true;
    }

    /**
     * 初始化加载界面
     * <p/>
     * 显示加载进度和提示信息
     */
    public final void startLoading() {
        // Progress is shown as a fraction string: 10 gives ".10". It starts at 10 and only grows,
        // so it keeps two digits until 100, where execute shows "1".
        DataProvider data = Game.getRoot().getHandler();
        data.setValue("_prgrP", "." + progress);
        // With no showUrl set, a fixed loading text is shown instead.
        if ("".equals(MainMIDlet.showUrl)) {
            data.setValue("fei", "读取中....");
        } else {
            data.setValue("fei", MainMIDlet.showUrl);
        }
        // The 0x201 ticker and the loader thread started next both write progress; the ticker
        // finishes only after run() has set it to 100.
        TaskScheduler.main.schedule(this, 0x201);
        new Thread(this).start();
    }

    /**
     * 移除任务时的回调方法
     * <p/>
     * 处理不同任务类型的完成后续工作
     *
     * @param taskType 移除的任务类型
     */
    public final void onRemoved(int taskType) {
        switch (taskType) {
            // Builds the root screen, attaches BackgroundScreen to the "wmenu" world and schedules
            // its timer 2 with arguments 0, 1000 and 1.
            case 0x101:
                RootScreen doc = MainMIDlet.loadDocument("rsld", new DataProvider());
                doc.showDisplay();
                World mainScene = (World) doc.findByText("wmenu");
                mainScene.setScene(BackgroundScreen.getInstance());
                BackgroundScreen.getInstance().init();
                TaskScheduler.main.schedule(BackgroundScreen.getInstance(), 2, 0L, 1000L, 1);
                return;
            case 0x201:
                // The loading ticker is done, so the main login page opens.
                INSTANCE.handle("goroot", new String[]{"main"});
                break;
            default:
                break;
        }
    }

    /**
     * 执行定时任务
     * <p/>
     * 处理加载进度和地址命令
     *
     * @param taskType 任务类型
     * @return 任务是否完成
     */
    public final boolean execute(int taskType) {
        switch (taskType) {
            case 0x101:
                return true;
            case 0x201:
                // The ticker alone stops at 98 (97 becomes 98 and stays there); only run() sets
                // 100. The next tick then shows "1", clears "conr" and returns true.
                if (progress < 98) {
                    progress++;
                }
                Component con = Game.getRoot().findByText("conr");
                Game.getRoot().findByText("load").getHandler().setValue("_prgrP", progress >= 100 ? "1" : ("." + progress));
                if (progress >= 100) {
                    con.removeAllChildren();
                    return true;
                }
                return false;
            case 0x301:
                // A new address command is built on each run and shows the last notice from reply
                // 249; returning false keeps the task scheduled.
                AddressCommand sysl = new AddressCommand("地址命令", 2);
                sysl.setNetType(MainMIDlet.getNetType());
                sysl.setMidlet((MainMIDlet) MidletHolder.getMidlet());
                sysl.show(1, null, false, true);
                sysl.setNotice(notice);
                return false;
            default:
                return false;
        }
    }

    /**
     * 处理游戏数据包
     * <p/>
     * 根据操作码处理不同类型的游戏数据
     *
     * @param packet 数据包
     * @return 是否.已处理该数据包
     */
    public final boolean handles(Command2 packet) {
        boolean result = true;
        switch (packet.kind) {
            case -101:
            case -100:
                switch (packet.versionCode()) {
                    case 536:
                        // Reply 536 writes five raw bytes straight to the session's parent:
                        // protocol version, area id, line id and two 0xff bytes.
                        session.getParent().writeBytes(new byte[]{MainMIDlet.protocolVersion, (byte) INSTANCE.areaId, (byte) INSTANCE.lineId, (byte) 0xff, (byte) 0xff});
                        break;
                    default:
                }
                // While the tutorial is active only version 520 opens a dialog; any other version
                // breaks out here unread and result stays true.
                if (TutorialGuide.INSTANCE.isActive() && packet.versionCode() != 520) {
                    break;
                }
                PlayerScreen.updateCurrent();
                String mapId = Game.getRoot().getText();
                // On the "risk" map the board's active selection is cleared before the dialog
                // covers it.
                if (MapScreen.instance != null && MapScreen.getBoard() != null) {
                    if ("risk".equals(mapId)) {
                        MapScreen.getBoard().setActive(null);
                    }
                }
                DataProvider data = new DataProvider();
                // Payload order: title, message, a short button count, then a label and an action
                // string for each button, with any remaining bytes as a shared payload.
                String prompt = packet.readString(); //标题
                data.setValue("title", prompt);
                String message = packet.readString(); //内容
                data.setValue("mess", message);
                short number = packet.readShort();//按钮数
                if (number <= 0) {
                    MainMIDlet.loadResult("info", data, true);
                } else {
                    Vector keyList = new Vector();
                    for (int i = 0; i < number; i++) {
                        DataProvider buttom = new DataProvider();
                        String label = packet.readString();
                        // Button ids are numbered in arrival order: "but0", "but1" and so on.
                        buttom.setValue("id", "but" + i);
                        buttom.setValue("name", label);
                        String action = packet.readString();
                        buttom.setValue("action", action);
                        if (action.startsWith("sendpt")) {
                            keyList.addElement(action);
                        }
                        data.bindCell("buttoms", buttom);
                    }
                    try {
                        // The remaining bytes are read once and the same array is stored under
                        // every "sendpt" action. With two such buttons, pressing one removes only
                        // its own key.
                        if (packet.data.input.available() > 0) {
                            byte[] bt = new byte[packet.data.input.available()];
                            packet.data.input.read(bt);
                            for (int i = 0, size = keyList.size(); i < size; i++) {
                                pendingButtons.put(keyList.elementAt(i).toString(), bt);
                            }
                            data.setValue("data", bt);
                        }
                    } catch (IOException ex) {
                    }
                    MainMIDlet.loadResult("firm", data, true);
                }
                // The tutorial sees the packet after the dialog fields have been read from it.
                TutorialGuide.INSTANCE.handles(packet);
                break;
            case -5:
                switch (packet.versionCode()) {
                    case 259:
                        // Error 259 drops the credentials and shows the "reer" page with the
                        // message and account name.
                        userName = "";
                        password = "";
                        status = 0;
                        String mess = packet.readString();
                        String acco = packet.readString();
                        DataProvider reer = new DataProvider();
                        reer.setValue("mess", mess);
                        reer.setValue("acco", acco);
                        MainMIDlet.loadResult("reer", reer, true);
                        break;
                    // Error 270 keeps the credentials but switches packet handling back to
                    // gameMenu after showing the same error page.
                    case 270:
                        mess = packet.readString();
                        acco = packet.readString();
                        status = 0;
                        DataProvider data1 = new DataProvider();
                        data1.setValue("mess", mess);
                        data1.setValue("acco", acco);
                        MainMIDlet.loadResult("reer", data1, true);
                        MainMIDlet.handleMenu(MainMIDlet.gameMenu);
                        break;
                    default:
                        result = false;
                        break;
                }
                break;
            default:
                // For any other kind only 259 is consumed, and it clears the credentials without
                // reading the packet.
                switch (packet.versionCode()) {
                    case 259:
                        userName = "";
                        password = "";
                        result = true;
                        break;
                    default:
                        result = false;
                        break;
                }
                break;
        }
        return result;
    }

    /**
     * 接受游戏数据包
     * <p/>
     * 处理各类游戏消息和用户交互
     *
     * @param packet 数据包
     * @return 是否.已接受该数据包
     */
    public final boolean accepts(Command2 packet) {
        switch (packet.versionCode()) {
            case 249:
                int width = packet.readInt();
                int speed = packet.readInt();
                notice = packet.readString();   //公告内容
                Game.getInstance();
                // A notice containing this marker is dropped while an overlay is shown; otherwise
                // task 0x301 is scheduled with speed as both timing arguments and width as the
                // last one.
                if (Game.getOverlay() != null && notice.indexOf("i139") != -1) {
                    return true;
                }
                TaskScheduler.main.schedule(this, 0x301, speed, speed, width);
                break;

            case 250:
                String urlinf = packet.readString();
                // The payload is "key=value" pairs joined by '|': "pxyurl" sets initUrl, "resurl"
                // sets resUrl, and "pxyup" with the value "y" asks the midlet to update its proxy.
                // "logurl" is skipped.
                String[] flags = StringUtil.split(urlinf, '|');
                for (int i = 0; i < flags.length; i++) {
                    String[] keyvalue = StringUtil.split(flags[i], "=");
                    if ("pxyurl".equals(keyvalue[0])) {
                        MainMIDlet.initUrl = keyvalue[1];
                    } else if ("resurl".equals(keyvalue[0])) {
                        MainMIDlet.resUrl = keyvalue[1];
                    } else if (!"logurl".equals(keyvalue[0]) && "pxyup".equals(keyvalue[0]) && "y".equals(keyvalue[1])) {
                        ((MainMIDlet) MidletHolder.getMidlet()).updateProxy();
                    }
                }
                return true;

            case 251:
                // During the tutorial a push dialog is consumed unread.
                if (TutorialGuide.INSTANCE.isActive()) {
                    break;
                }
                // While a battle world is on the root, the packet is queued unread in
                // pendingMessages and no dialog is shown.
                if (queuePacketIfBusy(packet)) {
                    return true;
                }
                PlayerScreen.updateCurrent();
                String mapName = Game.getRoot().getText();
                if (MapScreen.instance != null && MapScreen.getBoard() != null) {
                    if ("risk".equals(mapName)) {
                        MapScreen.getBoard().setActive(null);
                    }
                }
                // Same layout as the -100 dialogs in handles, except that buttons get no "id".
                MainMIDlet.refreshScreen();
                DataProvider data = new DataProvider();
                String label = packet.readString(); //标题
                data.setValue("title", label);
                String detail = packet.readString(); //内容
                data.setValue("mess", detail);
                short buttomCount = packet.readShort();//按钮数
                if (buttomCount <= 0) {
                    MainMIDlet.loadResult("info", data, true);
                } else {
                    Vector keyList = new Vector();
                    for (int i = 0; i < buttomCount; i++) {
                        DataProvider buttom = new DataProvider();
                        String name = packet.readString();
                        buttom.setValue("name", name);
                        String action = packet.readString();
                        buttom.setValue("action", action);
                        if (action.startsWith("sendpt")) {
                            keyList.addElement(action);
                        }
                        data.bindCell("buttoms", buttom);
                    }
                    try {
                        if (packet.data.input.available() > 0) {
                            byte[] bt = new byte[packet.data.input.available()];
                            packet.data.input.read(bt);
                            for (int i = 0, size = keyList.size(); i < size; i++) {
                                pendingButtons.put(keyList.elementAt(i).toString(), bt);
                            }
                            data.setValue("data", bt);
                        }
                    } catch (IOException ex) {
                        DebugConsole.logError("系统push", ex);
                    }
                    MainMIDlet.loadResult("firm", data, true);
                }
                break;
            case 252:
                MidletHolder.getMidlet().refresh();
                break;
            case 259:
            case 260:
                // Login success: both versions carry the user id, and only 260 adds the status
                // byte. The name and password persisted here are the ones stored when the request
                // was sent.
                userId = packet.readInt();
                if (packet.versionCode() == 260) {
                    status = packet.readByte();
                }
                MainMIDlet.loginMenu.setParam1(userId);
                MainMIDlet.userProps.put("uid", String.valueOf(userId));
                MainMIDlet.userProps.put("uname", userName);
                MainMIDlet.userProps.put("upass", password);
                MainMIDlet.saveProperties();
                // The trailing byte is the resource state; with type 4 handleLoginResult never
                // enters the game world.
                handleLoginResult(4, packet.readByte(), null);
                break;
            case 261:
                MainMIDlet.refreshScreen();
                areaData = new DataProvider();
                try {
                    // A short count is followed by one "area" record per area; if parsing fails,
                    // the areas read so far are still shown.
                    short areaCount = packet.readShort(); //列表个数
                    for (int i = 0; i < areaCount; i++) {
                        areaData.bindCell("_areaL", new DataModule(packet.data.input, DataModule.loadDefinition("area")));
                    }
                } catch (Exception ex) {
                    DebugConsole.logError("区列表出错:", ex);
                }
                MainMIDlet.loadResult("arlt", areaData, true);
                break;
            case 262:
                MainMIDlet.refreshScreen();
                lineData = new DataProvider();
                short lineCount = packet.readShort(); //列表个数
                DataModule lineSt = null;
                try {
                    for (int i = 0; i < lineCount; i++) {
                        lineSt = new DataModule(packet.data.input, DataModule.loadDefinition("line"));
                        lineData.bindCell("_lineL", lineSt);
                    }
                } catch (Exception ex) {
                    DebugConsole.logError("线列表出错:", ex);
                }
                String key = Game.getRoot().getText();

                // On the "risk" map the list opens as "opln". A single line is joined at once with
                // request (2,1) on the game session. Any other count shows the list.
                if (key.equals("risk")) {
                    MainMIDlet.loadResult("opln", lineData, true);
                } else if (lineCount == 1) {
                    MenuHandler.INSTANCE.lastLoginTime = System.currentTimeMillis();
                    INSTANCE.lineId = lineSt.getId();
                    INSTANCE.serverName = lineSt.getName();
                    MainMIDlet.handleMenu(session);
                    session.setParam1(INSTANCE.userId);
                    session.createCommand((byte) 2, (byte) 1).writeInt(MainMIDlet.loginMenu.getParam2()).dispatch();
                } else {
                    MainMIDlet.loadResult("lnlt", lineData, true);
                }
                break;
            case 264:
                // Reply 264 assigns an account: user id, name and password are persisted first,
                // then come the state, area, host, line, server name, the entry key and a resource
                // flag.
                userId = packet.readInt();
                userName = packet.readString();
                password = packet.readString();

                MainMIDlet.loginMenu.setParam1(userId);
                MainMIDlet.userProps.put("uname", userName);
                MainMIDlet.userProps.put("upass", password);
                MainMIDlet.userProps.put("uid", String.valueOf(userId));
                MainMIDlet.saveProperties();
                byte state = packet.readByte();
                areaId = packet.readInt(); //区ID
                host = packet.readString();
                lineId = packet.readInt();  //线ID
                serverName = packet.readString();
                int key2 = packet.readInt();
                byte idxString = packet.readByte();
                byte param = idxString;
                // With resource flag 1, entering the world waits for handleLoginResult, which
                // receives state and key2 in that order.
                if (idxString == 1) {
                    Vector param0 = new Vector();
                    param0.addElement(new Integer(state));
                    param0.addElement(new Integer(key2));
                    handleLoginResult(8, param, param0);
                    return true;
                }
                handleLoginResult(8, param, null);
                // A positive state enters the world with request (2,4), sending the entry key, the
                // fixed net type "scket" and loginMenu's second parameter.
                if (state > 0) {
                    MainMIDlet.handleMenu(session);
                    session.setParam1(INSTANCE.userId);
                    session.createCommand((byte) 2, (byte) 4).writeInt(key2).writeString("scket").writeInt(MainMIDlet.loginMenu.getParam2()).dispatch();
                    Game.showMessage("首次登陆时间较长,请您耐心等待");
                }
                break;
            case 263:
                state = packet.readByte();
                userId = packet.readInt();
                MainMIDlet.loginMenu.setParam1(userId);
                MainMIDlet.userProps.put("uid", String.valueOf(userId));
                MainMIDlet.saveProperties();
                int index = 0;
                // Area, host, line, server name and entry index are present only when state is 1;
                // otherwise index stays 0.
                if (state == 1) {
                    MenuHandler.INSTANCE.lastLoginTime = System.currentTimeMillis();
                    areaId = packet.readInt(); //区ID
                    host = packet.readString();
                    lineId = packet.readInt();  //线ID
                    serverName = packet.readString();
                    index = packet.readInt();
                }
                status = packet.readByte();
                byte param1 = packet.readByte();
                // Resource flag 1 hands the entry to handleLoginResult with state and index;
                // otherwise a state of 1 enters directly here.
                if (param1 == 1) {
                    Vector param0 = new Vector();
                    param0.addElement(new Integer(state));
                    param0.addElement(new Integer(index));
                    handleLoginResult(7, param1, param0);
                    return true;
                }
                handleLoginResult(7, param1, null);
                if (state == 1) {
                    MainMIDlet.handleMenu(session);
                    session.setParam1(INSTANCE.userId);
                    session.createCommand((byte) 2, (byte) 4).writeInt(index).writeString("scket").writeInt(MainMIDlet.loginMenu.getParam2()).dispatch();
                    Game.showMessage("首次登陆时间较长,请您耐心等待");
                }
                break;
            case 267:
                Game.showMessage(Game.getString("PASSWORLD_CHANGE"));
                break;
            case 268:
                // The server returns a password string, which is shown formatted into the
                // PASSWORLD_GET text.
                String pasw = packet.readString();
                Game.showMessage(Game.formatText("PASSWORLD_GET", new String[]{pasw}));
                break;
            case 270:
                // Bind success clears accountState, so later registrations use request (1,3)
                // again. The new pair is persisted and the role-creation page opens.
                accountState = 0;
                userName = packet.readString();
                password = packet.readString();
                MainMIDlet.userProps.put("uname", userName);
                MainMIDlet.userProps.put("upass", password);
                MainMIDlet.saveProperties();

                MainMIDlet.refreshScreen();
                MainMIDlet.handleMenu(MainMIDlet.gameMenu);
                openAvatarEditor();
                break;
            case 530:
                // Role created: the current player's state, sprite name and body are updated from
                // the reply, and frameCache is dropped because the editor is closed.
                stage = (byte) 0;
                String sex = packet.readString();
                String name = packet.readString();
                String hair = packet.readString();
                String skin = packet.readString();
                PlayerScreen.current.getState().setString("name", name);
                PlayerScreen.current.getSprite().name = name;
                PlayerScreen.current.getState().setString("sex", sex);
                PlayerScreen.current.getState().setString("hair", hair);
                PlayerScreen.current.getState().setString("cplx", skin);
                PlayerScreen.current.rebuildBody();
                GameMenuHandler.instance.updateFeeFlag();
                MenuHandler.INSTANCE.frameCache = null;
                MainMIDlet.refreshScreen();
                break;
            case 25857:
                String vers = packet.readString();
                String newVersion = packet.readString();
                try {
                    int count = packet.readInt();
                    // Each block needs at least its 4-byte length, so the count is capped at
                    // available()/4; 40 readable bytes allow at most 10 blocks.
                    if (count < 0 || count > packet.data.input.available() / 4) {
                        throw new IOException("count " + count);
                    }
                    for (int i = 0; i < count; i++) {
                        int iLen = packet.readInt();
                        // A block length larger than the unread bytes aborts the whole update
                        // through the catch below.
                        if (iLen < 0 || iLen > packet.data.input.available()) {
                            throw new IOException("length " + iLen);
                        }
                        byte[] data1 = new byte[iLen];
                        try {
                            packet.data.input.read(data1);
                        } catch (IOException ex) {
                            DebugConsole.logError("readBytes", ex);
                        }

                        // Each block is parsed into a model and saved in the record store under
                        // that model's name.
                        AbstractModel res = ModelCache.INSTANCE.fromBytes(data1);
                        ModelCache.saveToRms(res.name, data1);
                    }

                    // The new resource version is persisted only after every block is saved, then
                    // the data loader and channel types are rebuilt from the new package.
                    MainMIDlet.resourceVersion = newVersion; //更新资源版本
                    MainMIDlet.userProps.put("rver", newVersion);
                    MainMIDlet.saveProperties();

                    DataModule.loader = ModelCache.INSTANCE.getPackage("mdata.pack");
                    ChannelType.initTypes();
                } catch (Exception e) {
                    // Any failure shows an update prompt with the version string from the packet,
                    // and the stored resource version stays unchanged.
                    Game.showMessage("客户端资源更新失败，请您更新最新版客户端：V" + vers + "。如若无法手动更新，请您致电我们的客服！");
                }
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * 打开角色创建界面
     */
    public static void openAvatarEditor() {
        // The defaults here match the "fmale" layout that cjjs sets: skin and hair index 0 use the
        // "_2" frames and the rest use "_1".
        MenuHandler.INSTANCE.sex = "fmale";
        MenuHandler.INSTANCE.hair = "01";
        MenuHandler.INSTANCE.skin = "01";
        MenuHandler.INSTANCE.frameCache = new Hashtable();
        // Every resource listed under "pstl" in gameProps is cached into the fresh frameCache
        // before the frames below are looked up.
        String[] flags = MainMIDlet.gameProps.getStrings("pstl");
        for (int i = 0; i < flags.length; i++) {
            MenuHandler.INSTANCE.cacheResource(flags[i]);//初始化界面资源
        }
        PetUnit avatar = new PetUnit();
        avatar.setString("sex", MenuHandler.INSTANCE.sex);
        avatar.setString("hair", MenuHandler.INSTANCE.hair);
        avatar.setString("face", "01");
        avatar.setString("cplx", MenuHandler.INSTANCE.skin);

        // The PlayerScreen acts as the page's data provider, which is why cjjs can cast the dialog
        // handler back to PlayerScreen.
        DataProvider pro = new PlayerScreen(avatar);
        pro.setValue("image", ModelCache.INSTANCE.getModel("yinying.cpng").getImage());
        pro.setValue("male", MenuHandler.INSTANCE.getFrameName("sex_2", 0));
        pro.setValue("fmale", MenuHandler.INSTANCE.getFrameName("sex_1", 1));
        pro.setValue(MenuHandler.skinTypes[0], MenuHandler.INSTANCE.getFrameName("skin_2", 0));
        pro.setValue(MenuHandler.skinTypes[1], MenuHandler.INSTANCE.getFrameName("skin_1", 1));
        pro.setValue(MenuHandler.skinTypes[2], MenuHandler.INSTANCE.getFrameName("skin_1", 2));
        pro.setValue(MenuHandler.hairTypes[0], MenuHandler.INSTANCE.getFrameName("hair_2", 0));
        pro.setValue(MenuHandler.hairTypes[1], MenuHandler.INSTANCE.getFrameName("hair_1", 1));
        pro.setValue(MenuHandler.hairTypes[2], MenuHandler.INSTANCE.getFrameName("hair_1", 2));
        pro.setValue(MenuHandler.hairTypes[3], MenuHandler.INSTANCE.getFrameName("hair_1", 3));
        pro.setValue(MenuHandler.hairTypes[4], MenuHandler.INSTANCE.getFrameName("hair_1", 4));
        pro.setValue(MenuHandler.hairTypes[5], MenuHandler.INSTANCE.getFrameName("hair_1", 5));
        MainMIDlet.loadResult("frcp", pro, true);
    }

    /**
     * 应用头像变化
     *
     * @param pro  界面控制的Player对象
     * @param type 修改的部位
     * @param key  新的取值
     */
    private static void applyAvatarChange(PlayerScreen pro, String type, String key) {
        // Hair and complexion redraw a single part, while sex rebuilds the whole body and plays
        // the "amt" action; any other type is ignored.
        if (type.equals("hair")) {
            pro.getState().setString("hair", key);
            pro.refreshPart("hair");
        } else if (type.equals("sex")) {
            pro.getState().setString("sex", key);
            pro.rebuildBody();
            pro.speak("amt");
        } else if (type.equals("cplx")) {
            pro.getState().setString("cplx", key);
            pro.refreshPart("cplx");
        }
    }

    /**
     * 清理跟游戏账户相关的资源缓存
     */
    public final void resetGame() {
        // Stored dialog payloads are dropped first, so an old "sendpt" button cannot send them
        // under the next account.
        pendingButtons.clear();
        if (TutorialGuide.INSTANCE.isActive()) {
            TutorialGuide.INSTANCE.clear();
        }
        GameMenuHandler.instance.riskOptions = null;
        PlayerScreen.clearCaches();
        MenuHandler.refreshRoleView();
        MenuController.INSTANCE.reset();
        BattleHandler.instance.reset();
        ItemController.instance.clearDepot();
        GameMenuHandler.clearMaps();
        MenuHandler.clearSuitCache();
        // Controller and map state are reset before the model caches are cleared and
        // PlayerScreen.current is set to null.
        Game.reset();
        ModelCache.INSTANCE.clearCache();
        ModelCache.INSTANCE.clearGroups();
        MainMIDlet.clearCache();
        PlayerScreen.current = null;
        System.gc();
        Thread.yield();
        // After collection is requested, the main login page is opened again.
        INSTANCE.handle("goroot", new String[]{"main"});
    }

    /**
     * 创建客户端信息
     * @return           客户端信息字符串
     */
    private static String buildClientInfo() {
        // Fields are "key=value" joined by '|', for example "ua=…|dua=…|…|test=…"; cnet is always
        // "scket", and flux is read fresh from user properties.
        return "ua=" + MainMIDlet.deviceId + "|"
                + "dua=" + MainMIDlet.userAgent + "|"
                + "cnl=" + MainMIDlet.channel + "|"
                + "ver=" + MainMIDlet.clientVersion + "|"
                + "phone=" + MainMIDlet.getPhoneNumber() + "|"
                + "cnet=" + "scket" + "|"
                + "frame=" + TaskScheduler.getInterval() + "|"
                + "flux=" + MainMIDlet.userProps.getString("fluxset") + "|"
                + "rver=" + MainMIDlet.resourceVersion + "|"
                + ("test=" + MainMIDlet.textSuffix);
    }

    /**
     * 资源加载线程主方法
     * 负责加载游戏各种资源并更新进度条
     */
    public final void run() {
        // The flag stays true for the whole load and goes back to false only at the end.
        ModelCache.cleanupChecked = true;
        MainMIDlet.loadGameProperties();
        DataModule.loader = ModelCache.INSTANCE.getPackage("mdata.pack");
        ChannelType.initTypes();
        if (MainMIDlet.isTestMode()) {
            ModelCache.INSTANCE.getModel("touch.pack");
        }

        // Each step raises progress only when it is below the mark, so a ticker value is never
        // lowered: 55 becomes 60 after face.pack, while 65 stays 65.
        if (progress < 30) {
            progress = 30;
        }
        ModelCache.INSTANCE.getPackage("img.pack");//图片
        if (progress < 50) {
            progress = 50;
        }
        ModelCache.INSTANCE.getPackage("face.pack");//头像
        if (progress < 60) {
            progress = 60;
        }
        ModelCache.INSTANCE.getPackage("battle.pack");//战斗
        if (progress < 70) {
            progress = 70;
        }
        DataProvider map = new DataProvider();
        map.setValue("opts", new DataProvider());
        // The "nmenu" result is loaded with an empty "opts" provider and the flag false.
        MainMIDlet.loadResult("nmenu", map, false);

        PropertyModel config = (PropertyModel) ModelCache.INSTANCE.getModel("mobile.bprp");
        config.getInt("cache");
        // Each role name must have an integer group size in "mobile.bprp"; a missing or
        // non-numeric value makes Integer.parseInt throw.
        for (int i = 0; i < PlayerScreen.roleNames.length; i++) {
            String key = config.getString(PlayerScreen.roleNames[i]);
            ModelCache.INSTANCE.setGroupSize(PlayerScreen.roleNames[i], Integer.parseInt(key));
        }
        // The config reports -1 for a missing "mt_" entry, and the group size then falls back to
        // 40.
        int mt = config.getInt("mt_");
        if (mt != -1) {
            ModelCache.INSTANCE.setGroupSize("mt_", mt);
        } else {
            ModelCache.INSTANCE.setGroupSize("mt_", 40);
        }
        config = (PropertyModel) ModelCache.INSTANCE.getModel("pems.bprp");
        // The chat lines are sized from the map and filled by the keys "pems0" to "pems(n-1)".
        MapScreen.chatLines = new Object[config.getMap().size()];
        for (int i = 0; i < MapScreen.chatLines.length; i++) {
            MapScreen.chatLines[i] = config.getMap().get("pems" + i);
        }
        MainMIDlet.loadUserProperties();

        ((MainMIDlet) MidletHolder.getMidlet()).registerMenus();

        // 100 is set only after user properties and menus are ready, which lets the ticker finish
        // and the main page open.
        progress = 100;
        ModelCache.cleanupChecked = false;
    }

    /**
     *  处理登录结果
     *
     * @param type     登录结果的类型
     * @param state    资源状态，1 表示需要更新资源，2 表示不发送资源请求
     * @param param    后续进入游戏所需的参数
     */
    private void handleLoginResult(int type, byte state, Vector param) {
        // State 2 sends nothing. Any other state sends resource request (101,1) with client info
        // and a flag that is true only for state 1.
        if (state == 2) {
            return;
        }
        if (state == 1) {
            Game.showMessage("正在更新资源请稍等");
        }
        MainMIDlet.resourceMenu.createCommand((byte) 101, (byte) 1).writeString(buildClientInfo()).writeBoolean(state == 1).dispatch();
        // State 0 stops after the resource request; only state 1 goes on to the entry logic.
        if (state == 0) {
            return;
        }
        switch (type) {
            case 3:
            case 4:
                return;
            case 7:
                // For reply 263 param holds [state, index]: with state 1 and index 7 the request
                // goes out, then (2,4) enters with 7.
                if (((Integer) param.elementAt(0)).intValue() == 1) {
                    MainMIDlet.handleMenu(session);
                    session.setParam1(INSTANCE.userId);
                    session.createCommand((byte) 2, (byte) 4).writeInt(((Integer) param.elementAt(1)).intValue()).writeString("scket").writeInt(MainMIDlet.loginMenu.getParam2()).dispatch();
                    Game.showMessage("首次登陆时间较长,请您耐心等待");
                    return;
                }
                break;
            case 8:
                // For reply 264 param holds [state, key2], and any positive state enters the world
                // with key2.
                int key = ((Integer) param.elementAt(0)).intValue();
                if (key > 0) {
                    MainMIDlet.handleMenu(session);
                    session.setParam1(INSTANCE.userId);
                    session.createCommand((byte) 2, (byte) 4).writeInt(((Integer) param.elementAt(1)).intValue()).writeString("scket").writeInt(MainMIDlet.loginMenu.getParam2()).dispatch();
                    Game.showMessage("首次登陆时间较长,请您耐心等待");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns true and queues the packet unread while a "wbatl" world is on the root; otherwise
     * returns false and the caller shows the dialog.
     */
    public final boolean queuePacketIfBusy(Command2 packet) {
        RootScreen panel = Game.getRoot();
        World sc = (World) panel.findByText("wbatl");
        if (sc != null) {
            pendingMessages.addElement(packet);
            return true;
        }
        return false;

    }
}
