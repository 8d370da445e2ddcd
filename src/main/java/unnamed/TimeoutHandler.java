/*
 * Task that finishes once a TextInput's start time is zero, or once more than 2000 ms have passed
 * since it, resetting the start first; otherwise it keeps running.
 */
package unnamed;

final class TimeoutHandler implements Task {
   private final TextInput startTime;

   TimeoutHandler(TextInput offset) {
      this.startTime = offset;
   }

   public final void onRemoved(int hash) {
   }

   public final boolean execute(int hash) {
      if (TextInput.getStart(this.startTime) == 0L) {
         return true;
      }
      if (System.currentTimeMillis() - TextInput.getStart(this.startTime) > 2000L) {
         TextInput.resetStart(this.startTime);
         return true;
      }
      return false;
   }
}
