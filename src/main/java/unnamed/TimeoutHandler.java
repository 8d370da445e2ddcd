package unnamed;

final class TimeoutHandler implements Task {
   private final TaskHandle startTime;

   TimeoutHandler(TaskHandle offset) {
      this.startTime = offset;
   }

   public final void onRemoved(int hash) {
   }

   /**
    * Finishes immediately when no start is recorded. Otherwise it resets the start once more than
    * 2000 ms have passed and finishes; before that it runs again next tick.
    */
   public final boolean execute(int hash) {
      if (TaskHandle.getStart(this.startTime) == 0L) {
         return true;
      }
      if (System.currentTimeMillis() - TaskHandle.getStart(this.startTime) > 2000L) {
         TaskHandle.resetStart(this.startTime);
         return true;
      }
      return false;
   }
}
