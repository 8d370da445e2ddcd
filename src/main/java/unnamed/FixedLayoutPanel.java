/*
 * ScrollContainer whose layout data defaults to the north border slot; all other property lookups
 * go to the superclass.
 */
package unnamed;

final class FixedLayoutPanel extends ScrollContainer {
    FixedLayoutPanel() {
      super(22, false);
   }

   protected final Object getDefaultProperty(String key) {
      return "layout-data".equals(key)?BorderConstraint.NORTH:super.getDefaultProperty(key);
   }
}
