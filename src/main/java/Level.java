/**
 * One trophy: its text id, tier (0 piece, 1 boss, 2 gold, 3-6 modes), stage group and state
 * (0 locked, 1 won).
 */
public final class Level {

   public int id;
   public int tier;
   public int group;
   public int state;

   public Level(int id, int tier, int group) {
      this.id = id;
      this.tier = tier;
      this.group = group;
   }

   public boolean isDone() {
      return state != 0;
   }

   public void trigger() {
      // The change is one-way: nothing in this class puts state back to 0.
      state = 1;
   }
}
