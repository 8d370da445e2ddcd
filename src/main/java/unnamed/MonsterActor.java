/*
 * Monster and pet characters on the map, with sprites built from the "mt_" model group. onCommand
 * maps numbered commands onto sprite actions after asking isActionBlocked. Command 6 swaps in a
 * death animation and pauses the actor; command 7 restores the saved animation and resumes.
 * Interacting records the actor as current and sends a request carrying its id. copy duplicates
 * the state but assigns its effect and bag fields straight from the original.
 */
package unnamed;

import com.ea.product.MainMIDlet;

public final class MonsterActor extends Actor {
    public static MonsterActor current = null;
    public Animation idleAnim;
    public Animation walkAnim;

    /**
     * Used by copy; it marks the actor inited and builds no sprite.
     */
    public MonsterActor() {
        this.inited = true;
    }

    public MonsterActor(PetUnit state, boolean grouped) {
        this.state = state;
        Animation model = (Animation)ModelCache.INSTANCE.getGroupModel("mt_", this.getStringAttr("amt"), grouped);
        this.sprite = new SceneView(this.getName(), new Animation(model, false));
        // When the template is invalid, the template of the fixed monster fallback is copied in.
        if (this.sprite.animation.template.invalid) {
            Animation fallback = (Animation)ModelCache.INSTANCE.getModel("mt_mon.anmt");
            this.sprite.animation.copyFrom(fallback.template);
        }

        this.sprite.animation.setImage(ModelCache.INSTANCE.getModel("s4.cpng").getImage(), 0, -3);
        this.sprite.layer = 2;
        this.sprite.setOwner(this);
        this.sprite.setAnchor(0, -1);
        this.sprite.setLabel(this.getName(), Integer.parseInt(MainMIDlet.gameProps.getString("npccl"), 16), 0);
        // These override the layer 2 and anchor (0, -1) set just above.
        this.sprite.layer = 6;
        this.sprite.setAnchor(0, 1);
        this.sprite.setMode((byte)3);
        // "mmnt" entities use the monster colour; others get the pet colour, padding and a
        // separate idle animation on action 6, and are kept out of the board's contact list
        // (hidden), so walking into a pet does not ask for a fight.
        if (state.getBoolean("mmnt")) {
            this.sprite.setLabel(this.getName(), Integer.parseInt(MainMIDlet.gameProps.getString("moncl"), 16), 0);
        } else {
            this.sprite.setPadding(6, 6);
            this.sprite.hidden = true;
            this.sprite.setLabel(this.getName(), Integer.parseInt(MainMIDlet.gameProps.getString("petcl"), 16), 0);
            // Pets load the same group model a second time for idleAnim, posed on action 6.
            model = (Animation)ModelCache.INSTANCE.getGroupModel("mt_", this.getStringAttr("amt"), grouped);
            this.idleAnim = new Animation(model, false);
            this.idleAnim.setAction(6);
        }
    }

    public final void onCommand(int command) {
        // A command whose action is already playing does nothing, and so does any command but 7
        // while paused.
        if (!this.isActionBlocked(command)) {
            switch(command) {
                // Commands 0, 4 and 5 all return the sprite to action 0.
                case 0:
                case 4:
                case 5:
                    this.sprite.setAction(0);
                    return;
                case 1:
                    this.sprite.setAction(4);
                    return;
                case 2:
                    this.sprite.setAction(5);
                    return;
                case 3:
                    this.sprite.setAction(2);
                    return;
                case 6:
                    String deathModel = this.getState().getString("damt");
                    // An empty "damt" pauses without changing the animation; otherwise the live
                    // animation is kept in savedAnim for command 7. A second 6 is blocked while
                    // paused, so savedAnim is never overwritten by the death animation.
                    if (!"".equals(deathModel)) {
                        this.savedAnim = this.sprite.animation;
                        this.sprite.animation = new Animation((Animation)ModelCache.INSTANCE.fetchModel(deathModel, false), false);
                    }

                    this.paused = true;
                    return;
                case 7:
                    // Reached only after isActionBlocked(7) has already put savedAnim back on the
                    // sprite.
                    this.paused = false;
                    this.sprite.setAction(0);
                default:
            }
        }
    }

    /**
     * Paused blocks everything but command 7. Otherwise a command is blocked when the sprite
     * already plays its action.
     */
    public final boolean isActionBlocked(int command) {
        if (this.paused && command != 7) {
            return true;
        } else {
            switch(command) {
                case 0:
                case 4:
                case 5:
                    if (this.sprite.animation.action == 0) {
                        return true;
                    }

                    return false;
                case 1:
                    if (this.sprite.animation.action == 4) {
                        return true;
                    }

                    return false;
                case 2:
                    if (this.sprite.animation.action == 5) {
                        return true;
                    }

                    return false;
                case 3:
                    if (this.sprite.animation.action == 2) {
                        return true;
                    }

                    return false;
                case 6:
                    return this.paused;
                case 7:
                    // This check has a side effect: savedAnim goes back on the sprite and stays in
                    // the field. After a 6, paused is true, so 7 is not blocked and onCommand
                    // unpauses and sets action 0; an unpaused sprite already on action 0 blocks
                    // it.
                    if (this.savedAnim != null) {
                        this.sprite.animation = null;
                        this.sprite.animation = this.savedAnim;
                    }

                    if (!this.paused && this.sprite.animation.action == 0) {
                        return true;
                    }

                    return false;
                default:
                    return false;
            }
        }
    }

    public final SceneView getSprite() {
        return this.sprite;
    }

    public final Object onAction(int action, Object arg) {
        if (this == null) {
            return null;
        } else if (!PlayerScreen.current.isActive()) {
            return null;
        } else {
            // Records this monster as current, then dispatches request 9/1 with its id; the result
            // is always null.
            MainMIDlet.refreshScreen();
            current = this;
            MainMIDlet.gameMenu.createCommand((byte)9, (byte)1).writeInt(this.getLevel()).dispatch();
            return null;
        }
    }

    public final Actor copy() {
        PetUnit stateCopy;
        (stateCopy = new PetUnit()).copyFrom(this.state);
        // These fields are assigned, not copied, so any objects they refer to are shared with the
        // original.
        stateCopy.activeEffects = this.getState().activeEffects;
        stateCopy.selfEffects = this.getState().selfEffects;
        stateCopy.newEffects = this.getState().newEffects;
        stateCopy.appliedEffects = this.getState().appliedEffects;
        stateCopy.bagItems = this.getState().bagItems;
        Actor copy;
        (copy = new MonsterActor()).setState(stateCopy);
        // The copy keeps position and counters but has no sprite and is not paused.
        copy.tileX = this.tileX;
        copy.tileY = this.tileY;
        copy.facing = this.facing;
        copy.pathIndex = this.pathIndex;
        copy.moveCount = this.moveCount;
        copy.idleTicks = this.idleTicks;
        copy.frameCount = this.frameCount;
        copy.ticks = this.ticks;
        return copy;
    }
}
