package unnamed;

import java.util.Vector;

public final class ActorList {
    public Vector actors = new Vector();
    /** Whether the team is in effect (the server's team pushes end with this flag). */
    public boolean active;

    public final void setActive(boolean active) {
        this.active = active;
    }

    public final void addActor(Actor actor) {
        // Recreates the vector if it was cleared.
        if (this.actors == null) {
            this.actors = new Vector();
        }

        this.actors.addElement(actor);
        ((PlayerScreen)actor).roster = this;
    }

    // Replaces the actor at the index and relinks the sprite chain around it
    public final void insertActor(Actor actor, int index) {
        // The index must already exist; the old element is removed.
        this.actors.removeElementAt(index);
        this.actors.insertElementAt(actor, index);
        if (index > 0) {
            // An inited predecessor is left unlinked and the rest is skipped.
            if (this.getActor(index - 1).isInited()) {
                return;
            }

            this.getActor(index - 1).getSprite().setNext(actor.getSprite());
        }

        if (index < this.actors.size() - 1) {
            actor.getSprite().setNext(this.getActor(index + 1).getSprite());
        }

        // The last actor ends the chain, also when it is the only one.
        if (index == this.actors.size() - 1) {
            actor.getSprite().setNext((SceneView)null);
        }

    }

    public final Actor getActor(int index) {
        return (Actor)this.actors.elementAt(index);
    }

    public final void refreshAll(boolean flag) {
        for(int i = 0; i < this.actors.size(); ++i) {
            this.actors.elementAt(i);
        }

    }

    /**
     * Throws when the list is empty.
     */
    public final int getFirstLevel() {
        return ((Actor)this.actors.elementAt(0)).getLevel();
    }
}
