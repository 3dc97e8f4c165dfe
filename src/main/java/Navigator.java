/**
 * Stack of GameStateMachine state ids. goTo replaces the top, push covers it, goBack uncovers the
 * state below without entering it again.
 */
public final class Navigator {

   /**
    * The stack is at most 16 states deep.
    */
   public static int[] stack = new int[16];
   public static int top;

   public static int currentScreen() {
      return stack[top];
   }

   // Leaves the current state and enters id in its place; the stack below is dropped.
   public static void goTo(int id) {
      int old = stack[top];
      top = 0;
      stack[top] = id;
      // The old state leaves (phase 2) before the new one enters (phase 0). States that were
      // covered below it are not left.
      GameStateMachine.handleState(old, 2);
      GameStateMachine.handleState(id, 0);
   }

   public static void push(int id) {
      stack[++top] = id;
      GameStateMachine.handleState(id, 0);
   }

   public static void goBack() {
      int old = stack[top--];
      GameStateMachine.handleState(old, 2);
   }
}
