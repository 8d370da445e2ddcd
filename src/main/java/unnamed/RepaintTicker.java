package unnamed;

/**
 * Redraws a page on every tick while it is shown (animated pages such as the wait screen); it
 * leaves the scheduler once the page is taken off the screen.
 */
final class RepaintTicker implements Task {
    private final PageView page;

    public RepaintTicker(PageView page) {
        this.page = page;
    }

    public final boolean execute(int taskHash) {
        // Returning true takes the ticker out of the scheduler once the page has no parent;
        // returning false keeps it repainting.
        if (page.parent == null) return true;
        page.invalidate();
        return false;
    }

    public final void onRemoved(int taskHash) {
    }
}
