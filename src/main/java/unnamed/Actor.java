/*
 * Binds a map character's PetUnit state to the SceneView sprite that shows it, building the sprite
 * from the model named by the state's "amt" attribute. Attribute, name and data-binding lookups
 * all pass through to the state. When the player interacts, onAction turns the sprite toward the
 * player. It then either requests the character's options, opens a single dialogue or shows an
 * option menu. Each frame the map can tick and draw an overlay animation and a stack of bouncing
 * number bubbles set by applyBubbles, and drawOverhead draws the name and a health display above
 * the sprite.
 */
package unnamed;

import com.ea.product.MainMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Actor extends DataProvider implements ActionHandler, Evaluator {
    /**
     * Global switch shared by every actor: when false, drawBubbles skips the overlay animation but
     * still draws the bubbles.
     */
    public static boolean overlayEnabled = true;
    protected SceneView sprite;
    protected PetUnit state;
    protected boolean inited;
    public PageView menu;
    public int tileX = 0;
    public int tileY = 0;
    public int facing = 0;
    public int pathIndex = 0;
    public int moveCount = 0;
    public int idleTicks = 0;
    public boolean locked = false;
    public int frameCount = 0;
    public int ticks = 0;
    public int rank = 0;
    public boolean frozen = false;
    /**
     * Flat list of pairs: each even index holds an icon name or "", and the following odd index
     * holds the number text.
     */
    private String[] bubbles;
    /**
     * Style 2 uses wider glyph spacing, larger row gaps and a different pair of number sprites in
     * drawBubbles.
     */
    private int bubbleStyle;
    /**
     * Gates tickOverlay and drawBubbles; nothing is ticked or drawn while false.
     */
    private boolean visible = false;
    /**
     * Index into bobOffsets, advanced once per drawBubbles call and stopping at the last index.
     */
    private int bubbleStep;
    /**
     * Pixel slide of the icon bubbles; it grows in step with bubbleStep, so it ends at 11.
     */
    private int bubbleOffset;
    Animation overlay;
    /**
     * Holds the sprite's normal animation while a subclass swaps in another, so it can be put
     * back.
     */
    Animation savedAnim;
    public boolean busy;
    /** Set on a player made for a copy or preview, not placed on the map. */
    public boolean detached;
    /** Effect animation played over the actor on the map; the map screen drops it when finished. */
    public Animation effect;
    boolean paused = false;
    // Vertical bounce of the number bubbles, indexed by animation step
    private static final int[] bobOffsets = new int[]{-10, -10, 5, 5, -5, -5, 2, 2, -2, -2, 0, 0};
    private boolean bubbleDone;
    private boolean nameVisible;

    /**
     * Clears position, movement counters and the name flag; the sprite, state, bubbles and pause
     * flag are left untouched.
     */
    public final void resetStats() {
        this.tileX = 0;
        this.tileY = 0;
        this.facing = 0;
        this.frameCount = 0;
        this.pathIndex = 0;
        this.moveCount = 0;
        this.idleTicks = 0;
        this.ticks = 0;
        this.nameVisible = false;
    }

    /**
     * Leaves state and sprite null; copy uses it and sets only the state, so sprite-based methods
     * do not work on the result.
     */
    public Actor() {
    }

    public Actor(PetUnit state) {
        // The state must be set first, because getStringAttr and getName below read it.
        this.state = state;
        Animation model = (Animation)ModelCache.INSTANCE.getOrFetch(this.getStringAttr("amt"));
        this.sprite = new SceneView(this.getName(), new Animation(model, false));
        // When the named model yields an invalid template, the template of a fixed fallback model
        // is copied in instead.
        if (this.getSprite().animation.template.invalid) {
            Animation fallback = (Animation)ModelCache.INSTANCE.getModel("npc_npc.anmt");
            this.getSprite().animation.copyFrom(fallback.template);
        }

        this.sprite.animation.setImage(ModelCache.INSTANCE.getModel("s4.cpng").getImage(), 0, -3);
        this.sprite.layer = 2;
        this.sprite.setOwner(this);
        this.sprite.setAnchor(0, -1);
        // The label colour comes from the "npccl" game property read as a hexadecimal string; a
        // value that is not hex throws NumberFormatException.
        this.sprite.setLabel(this.getName(), Integer.parseInt(MainMIDlet.gameProps.getString("npccl"), 16), 0);
    }

    public final void setState(PetUnit state) {
        this.state = state;
    }

    public final PetUnit getState() {
        return this.state;
    }

    public SceneView getSprite() {
        return this.sprite;
    }

    /**
     * Returns the state's id, which onAction sends as the request target.
     */
    public int getLevel() {
        return this.state.getId();
    }

    public String getName() {
        return this.state.getName();
    }

    public int getIntAttr(String key) {
        return this.state.getInt(key);
    }

    public String getStringAttr(String key) {
        return this.state.getString2(key);
    }

    public void speak(String text) {
        this.fireProperty(text);
    }

    /**
     * Delegates to interact, so a subclass that overrides interact changes these lookups too.
     */
    protected Object lookupValue(String key) {
        return this.interact(key);
    }

    /**
     * Values computed for the data bindings; subclasses add their own keys and fall back to the
     * state's values.
     */
    public Object interact(String key) {
        return this.state.getValue(key);
    }

    public final int evaluate(Object value) {
        return 1;
    }

    public final boolean isInited() {
        return this.inited;
    }

    public final void markInited(boolean flag) {
        this.inited = true;
    }

    public Object onAction(int action, Object arg) {
        // The sprite turns before the active check, so it faces the player even when nothing else
        // happens; an equal x turns it to direction 2.
        int playerX = PlayerScreen.current.getSprite().mapX;
        // Turn to face the player
        if (playerX > this.getState().getInt2("mapx")) {
            this.getSprite().setDirection(6);
        } else {
            this.getSprite().setDirection(2);
        }

        DataProvider option;
        // An inactive player screen ends the interaction here, with no menu and no request.
        if (!PlayerScreen.current.isActive()) {
            return null;
        } else {
            if (MapScreen.phase != 0) {
                MapScreen.phase = 0;
            }

            // With no "opts" value yet, request 14/1 is sent with this actor's id and nothing is
            // shown on this call.
            if (this.getValue("opts") == null) {
                MainMIDlet.gameMenu.createCommand((byte)14, (byte)1).writeInt(this.getLevel()).dispatch();
                return null;
            } else if (this.getCellCount("opts") <= 0) {
                return null;
            } else {
                String command;
                // A lone option whose action is "dial" or "!Cdial" skips the menu and opens a
                // dialogue with that option's "talkmag" text.
                if (this.getCellCount("opts") == 1 && ("dial".equals(command = (option = this.getNested("opts")).getString("action")) || "!C".concat("dial").equals(command))) {
                    MainMIDlet.buildFirmDialog(option.getString("talkmag"));
                } else {
                    GameMenuHandler.currentTarget = this;
                    // The menu is loaded once and kept; later interactions re-add the same view to
                    // the root instead of rebuilding it.
                    if (this.menu == null) {
                        this.menu = MainMIDlet.loadResult("nmenu", this, true);
                        this.menu.setText("nmenu");
                    } else {
                        Game.getRoot().addItem(this.menu);
                    }
                }

                return null;
            }
        }
    }

    public final void applyBubbles(String[] bubbles, int style) {
        // Restarts the bounce: step and offset go back to 0 and done is cleared, so the next
        // drawBubbles call begins a new 11-frame animation.
        this.bubbleOffset = 0;
        this.bubbleStep = 0;
        this.bubbleDone = false;
        this.bubbles = bubbles;
        this.bubbleStyle = style;
    }

    /**
     * Same reset as applyBubbles, but it also removes the bubbles and the overlay.
     */
    public final void clearBubbles() {
        this.bubbleOffset = 0;
        this.bubbleStep = 0;
        this.bubbleDone = false;
        this.bubbles = null;
        this.overlay = null;
    }

    /**
     * Swaps the bubble array without touching the animation counters, so bubbles set mid-animation
     * continue at the current step.
     */
    public final String[] setBubbles(String[] bubbles, boolean flag) {
        this.bubbles = bubbles;
        return bubbles;
    }

    public final void setOverlay(String name) {
        // A null or empty name leaves any existing overlay in place.
        if (name != null && !"".equals(name)) {
            Animation model = (Animation)ModelCache.INSTANCE.getModel(name);
            this.overlay = new Animation(model, false);
        }
    }

    public final void setVisible(boolean visible) {
        // Hiding also ends the bubble animation and replaces the bubbles with an empty array, so
        // showing again draws none until new ones are applied.
        if (!visible) {
            this.bubbleDone = true;
            this.bubbles = new String[0];
        }

        this.visible = visible;
    }

    public void onCommand(int command) {
    }

    public final void resume(boolean flag) {
        this.paused = false;
    }

    public boolean isActionBlocked(int command) {
        return false;
    }

    public final void tickOverlay() {
        if (this.visible) {
            if (this.overlay != null) {
                this.overlay.update();
            }

        }
    }

    public final boolean isBubbleDone() {
        return this.bubbleDone;
    }

    public final void setBubbleDone(boolean done) {
        this.bubbleDone = done;
    }

    // Bubbles come in pairs: an icon name (or "") followed by a number
    public final void drawBubbles(Graphics g) {
        // The overlay is drawn first so the bubbles appear on top; it stops once finished or while
        // overlayEnabled is false.
        if (this.visible) {
            if (this.overlay != null && !this.overlay.isFinished() && overlayEnabled) {
                this.overlay.drawAt(g, this.getSprite().screenX, this.getSprite().screenY);
            }

            if (this.bubbles != null) {
                // bubbleStep is advanced before it is read, so the first frame uses bobOffsets[1].
                // After 11 calls it rests on the last entry, 0, and bubbleDone is set while
                // drawing continues.
                if (this.bubbleStep < bobOffsets.length - 1) {
                    ++this.bubbleOffset;
                    ++this.bubbleStep;
                } else {
                    this.bubbleDone = true;
                }

                // An odd-length array leaves its last element unpaired and undrawn.
                int count = this.bubbles.length / 2;
                for (int row = 0; row < count; ++row) {
                    if (!"".equals(this.bubbles[row << 1])) {
                        Image icon = ModelCache.INSTANCE.getModel(this.bubbles[row << 1] + ".cpng").getImage();
                        // A "tp" icon is centred above the sprite and rises with bubbleOffset;
                        // other icons sit to the right and slide right.
                        if ("tp".equals(this.bubbles[row << 1])) {
                            Painter.drawImage(g, icon, 0, this.getSprite().screenX, this.getSprite().screenY - 50 - row * 15 - this.bubbleOffset, 17);
                        } else {
                            Painter.drawImage(g, icon, 0, this.getSprite().screenX + this.bubbleOffset + 15, this.getSprite().screenY - 25 - row * 15, 24);
                        }

                        // The number beside an icon is skipped when empty or zero; any other text
                        // must parse as an integer.
                        if (!"".equals(this.bubbles[(row << 1) + 1]) && Integer.parseInt(this.bubbles[(row << 1) + 1]) != 0) {
                            BattleScreen.stateNumberSprite.drawText(g, this.bubbles[(row << 1) + 1], this.getSprite().screenX - 20 + this.bubbleOffset, this.getSprite().screenY - row * 15 - 10);
                        }
                    } else {
                        int x;
                        int y;
                        // Without an icon the number is centred using an estimated glyph width.
                        // For example, style 1 with "-120" gives x = screenX - 4*15/2 = screenX -
                        // 30, with the minus sign counted in the width.
                        if (this.bubbleStyle == 2) {
                            x = this.getSprite().screenX - this.bubbles[(row << 1) + 1].length() * 18 / 2;
                            y = this.getSprite().screenY - row * 25 + bobOffsets[this.bubbleStep];
                        } else {
                            x = this.getSprite().screenX - this.bubbles[(row << 1) + 1].length() * 15 / 2;
                            y = this.getSprite().screenY - row * 19 + bobOffsets[this.bubbleStep];
                        }

                        // Positive and negative values use different number sprites, negatives are
                        // drawn as their absolute value, and 0 draws nothing. Here the text must
                        // parse as an integer, empty included, or parseInt throws.
                        if (this.bubbleStyle == 2) {
                            if (Integer.parseInt(this.bubbles[(row << 1) + 1]) > 0) {
                                BattleScreen.btnBgNormal4.drawText(g, this.bubbles[(row << 1) + 1], x, y);
                            } else if (Integer.parseInt(this.bubbles[(row << 1) + 1]) < 0) {
                                BattleScreen.btnBgNormal3.drawText(g, Math.abs(Integer.parseInt(this.bubbles[(row << 1) + 1])) + "", x, y);
                            }
                        } else if (Integer.parseInt(this.bubbles[(row << 1) + 1]) > 0) {
                            BattleScreen.btnBgNormal2.drawText(g, this.bubbles[(row << 1) + 1], x, y);
                        } else if (Integer.parseInt(this.bubbles[(row << 1) + 1]) < 0) {
                            BattleScreen.btnBgNormal1.drawText(g, Math.abs(Integer.parseInt(this.bubbles[(row << 1) + 1])) + "", x, y);
                        }
                    }
                }

            }
        }
    }

    public final boolean isNameVisible() {
        return this.nameVisible;
    }

    public final void setNameVisible(boolean nameVisible) {
        this.nameVisible = nameVisible;
    }

    public final void drawOverhead(Graphics g, int x, int y) {
        // Draws nothing at all for a "mnst" state whose name contains the fixed substring checked
        // here.
        if (this.getName().indexOf("\u5b9d\u5b9d") != -1 && this.state.getBoolean("mnst")) {
            return;
        }

        // The text row sits 25 pixels above the given point and is moved up further by the
        // absolute template originX.
        int top = y - Math.abs(this.getSprite().animation.template.originX) - 25;
        if (this.nameVisible) {
            String grade = "";
            if (this.state.getBoolean("mnst")) {
                grade = "(" + this.getStringAttr("grade") + ")";
            }

            Painter.drawOutlinedText(g, this.getName() + grade, x, top, 17, 30320, 13757398, new byte[]{1, 1, 1, 1});
        }

        // The health display appears only while hp is positive and command 6 is not blocked; for
        // MonsterActor that block means it is paused.
        if (this.getIntAttr("hp") > 0 && !this.isActionBlocked(6)) {
            // When blinkPhase is 0, the figures "hp/maxhp" are shown in place of the bar.
            if (BattleScreen.blinkPhase == 0) {
                String text = this.getIntAttr("hp") + "/" + this.getIntAttr("maxhp");
                BattleScreen.numberSprite.drawText(g, text, x - 15, top + 20);
                return;
            }

            int hp = this.getIntAttr("hp");
            int maxHp = this.getIntAttr("maxhp");
            int barY = top + 20;
            int oldColor = g.getColor();
            g.setColor(12566193);
            int barX = x - 15;
            g.fillRect(barX, barY, 30, 7);
            g.setColor(15073297);
            g.fillRect(barX + 1, barY + 1, 28, 5);
            // The fill is scaled to 28 pixels: hp 50 of 100 gives 14, and hp 5 of 100 gives 1,
            // which is raised to the 2-pixel minimum below. hp at or above maxHp fills all 28,
            // which also keeps a zero maxHp out of the division.
            int fill = hp >= maxHp ? 28 : hp * 28 / maxHp;
            if (hp <= 0) {
                fill = 0;
            } else if (fill <= 2) {
                fill = 2;
            }

            g.setColor(16765737);
            g.fillRect(barX + 1, barY + 1, fill, 5);
            g.setColor(4063534);
            g.drawRect(barX + 1, barY + 1, 27, 4);
            g.setColor(oldColor);
        }
    }

    public Actor copy() {
        // The copy gets a fresh PetUnit filled by copyFrom; it has no sprite, and every other
        // field stays at its default.
        Actor copy = new Actor();
        PetUnit stateCopy;
        (stateCopy = new PetUnit()).copyFrom(this.state);
        copy.state = stateCopy;
        return copy;
    }
}
