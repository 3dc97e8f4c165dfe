/*
 * A static, stack-based menu system: each screen is a list of item ids, with optional parallel
 * hint ids, a title icon, a footer icon and soft keys. openScreen, switchScreen and pushScreen all
 * build screens through initScreen, and pushScreen also records the current screen, cursor and
 * item in the history arrays so popScreen can restore them. Each tick, update reads one key and
 * either moves the cursor or hands the chosen item and a direction to executeAction. executeAction
 * pushes or pops screens, or clears active and passes control to Navigator. paint draws the list
 * through a scrolling window, and initHistory must run before the first push.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuScreen2 extends BaseScreen {
   /**
    * Set for each row in paint, to 1 for the cursor row and 0 otherwise, then passed to
    * setPalette.
    */
   public static int highlight;
   /**
    * Item id that opened confirm screen 9; the two confirm entries in executeAction switch on it,
    * and initScreen gives a right soft key when it is 72.
    */
   public static int target;
   /**
    * Id of the screen initScreen last built; back handling in update and most item actions branch
    * on it.
    */
   public static int screenId;
   /**
    * Index into menuItems; update wraps it at both ends, and paint scrolls the window so it stays
    * visible.
    */
   public static int cursor;
   /**
    * Left null for screen ids with no case in initScreen; update then ignores every key.
    */
   public static int[] menuItems;
   /**
    * Parallel to menuItems and indexed by cursor in paint, so it must be the same length; only
    * screen 5 sets it.
    */
   public static int[] hintIds;
   public static int titleIcon;
   public static int footerIcon;
   /**
    * Count of filled history slots; pushScreen only stores while it is below length - 1, so at
    * most 7 of the 8 slots are used.
    */
   public static int historyDepth;
   // Stack of previously shown screens, their cursor positions and selected items
   public static int[] historyScreens;
   public static int[] historyCursors;
   public static int[] historyItems;
   /**
    * Ticks since the last cursor move or action; paint turns it into the pulsing offset of the
    * cursor arrows.
    */
   private static int repeatCount;
   /**
    * First visible row; paint shifts it so the cursor stays in view, and initScreen resets it to
    * 0.
    */
   public static int scrollOffset;
   /**
    * Ticks without a cursor move; it drives the hint ticker, which restarts from the right after
    * each move.
    */
   public static int idleTicks;
   /**
    * Soft key ids, where -1 means no key; paint passes them to drawItemIcons.
    */
   public static int leftSoftKey;
   public static int rightSoftKey;
   /**
    * True while the menu takes input and draws; actions that hand control elsewhere clear it.
    */
   private static boolean active;
   // Set when a screen was prepared and the menu should become active on the next update
   private static boolean redraw;
   /**
    * Enables the blinking marker beside item 82 on screen 2.
    */
   public static boolean blinkEnabled = true;
   /**
    * One-shot flags read by the next initScreen, which starts the cursor at 6 or 2 and then clears
    * them; screens 1, 9 and 13 override the cursor with 1 anyway.
    */
   public static boolean sixthCursorStyle = false;
   public static boolean secondCursorStyle = false;
   /**
    * Lets screen 4 show its footer; item 53 sets it when opened from screen 3 or navigator screen
    * 17, and back clears it.
    */
   public static boolean hintShown = false;

   /**
    * Allocates the three parallel history arrays; pushScreen reads their length, so this must run
    * first.
    */
   public static void initHistory() {
      historyScreens = new int[8];
      historyCursors = new int[8];
      historyItems = new int[8];
   }

   /**
    * True while the menu is showing, or while it waits for update to make it show on the next
    * tick.
    */
   public static boolean isBusy() {
      return active || redraw;
   }

   /**
    * Reads menuItems[cursor], so a screen with items must already be built before pushing another.
    */
   public static void pushScreen(int screen) {
      Input.clearKeys();
      // When the stack is full, the current screen is not recorded, and back from the new screen
      // returns to the last recorded one.
      if (historyDepth < historyCursors.length - 1) {
         historyScreens[historyDepth] = screenId;
         historyCursors[historyDepth] = cursor;
         historyItems[historyDepth] = menuItems[cursor];
         historyDepth++;
      }

      initScreen(screen);
   }

   /**
    * With an empty history there is nothing to return to, so the menu just deactivates; popping to
    * screen 2 also clears the whole history, because initScreen resets historyDepth for it.
    */
   private static void popScreen() {
      Input.clearKeys();
      if (historyDepth > 0) {
         screenId = historyScreens[--historyDepth];
         initScreen(historyScreens[historyDepth]);
         // Must follow initScreen, which resets cursor; for example a screen left with the cursor
         // on row 3 comes back on row 3 instead of row 0.
         cursor = historyCursors[historyDepth];
      } else {
         active = false;
      }

      Chance.needsRedraw = true;
   }

   /**
    * Replaces the whole history with confirm screen 9. footerIcon is set afterwards because
    * initScreen resets it to -1.
    */
   public static void showMenu(int action, int footer) {
      switchScreen(9);
      footerIcon = footer;
      target = action;
   }

   /**
    * Like showMenu, but back returns to the calling screen. titleIcon is not reset by initScreen
    * for screen 9, so a caller can set it first, as item 7 does.
    */
   private static void pushMenu(int action, int footer) {
      pushScreen(9);
      footerIcon = footer;
      target = action;
   }

   /**
    * Without force, a screen already in the history is not rebuilt; redraw makes update reactivate
    * the current menu on the next tick. Otherwise the screen is built and history dropped;
    * initScreen runs before the depth is cleared, so it still sees the old depth when choosing the
    * right soft key.
    */
   public static void openScreen(int screen, boolean force) {
      Input.clearKeys();
      if (!force && containsHistory(screen)) {
         redraw = true;
         Chance.needsRedraw = true;
      } else {
         initScreen(screen);
         historyDepth = 0;
      }
   }

   /**
    * Linear scan over the filled slots that stops at the first match.
    */
   private static boolean containsHistory(int screen) {
      boolean found = false;

      for (int index = 0; index < historyDepth && !found; index++) {
         found = historyScreens[index] == screen;
      }

      return found;
   }

   public static void switchScreen(int screen) {
      openScreen(screen, true);
   }

   /**
    * Resets icons, soft keys, cursor, scroll and idle ticks, then the case for the screen sets its
    * items and overrides what differs. Ids with no case leave menuItems null.
    */
   private static void initScreen(int screen) {
      int[] items = null;
      int[] hints = null;
      // Screen 9 keeps the title set by its caller, such as item 7 in executeAction.
      if (screen != 9) {
         titleIcon = -1;
      }

      footerIcon = -1;
      leftSoftKey = -1;
      rightSoftKey = -1;
      if (sixthCursorStyle) {
         cursor = 6;
         sixthCursorStyle = false;
      } else if (secondCursorStyle) {
         cursor = 2;
         secondCursorStyle = false;
      } else {
         cursor = 0;
      }

      scrollOffset = 0;
      idleTicks = 0;
      leftSoftKey = 2;
      // The right soft key appears when there is a screen to go back to, or when the target is 72;
      // screen 2 below removes it again.
      if (historyDepth > 0 || target == 72) {
         rightSoftKey = 1;
      }

      switch (screen) {
         case 1:
            footerIcon = 46;
            items = new int[]{2, 3};
            cursor = 1;
            break;
         case 2:
            titleIcon = 11;
            // Item 82 is only listed when LinkOpener.loaded, so this list has 8 or 7 entries.
            items = LinkOpener.loaded ? new int[]{31, 8, 54, 82, 53, 33, 56, 7} : new int[]{31, 8, 54, 53, 33, 56, 7};
            // Screen 2 acts as the root, so opening it clears the history.
            historyDepth = 0;
            rightSoftKey = -1;
            break;
         case 3:
            // Item 101 is offered only when tutorialStep is -1 in story mode.
            if (GameLogic.tutorialStep == -1 && GameLogic.storyMode) {
               items = new int[]{5, 53, 33, 19, 101, 11, 7};
            } else {
               items = new int[]{5, 53, 33, 19, 11, 7};
            }
            rightSoftKey = 1;
            break;
         case 4:
            titleIcon = 53;
            footerIcon = 53;
            items = new int[]{16, 104, 43};
            break;
         case 5:
            titleIcon = 8;
            items = new int[]{22, 23, 24, 26, 25, 27, 28, 29, 30};
            // The hints line up with items by position and not by value. Item 25, in the fifth
            // slot, pairs with 524290, which getHintText checks against flag 3, the same flag
            // isItemEnabled uses for item 25.
            hints = new int[]{524288, 524289, 524291, 524294, 524290, 524292, 524293, 524295, 524296};
            break;
         case 6:
            footerIcon = 137;
            titleIcon = GameLogic.storyMode ? 31 : 8;
            items = new int[]{39, 40, 41};
            break;
         case 7:
            titleIcon = 31;
            items = new int[]{50, 49};
            break;
         case 8:
            footerIcon = 47;
            items = new int[]{2, 3};
            break;
         case 9:
            items = new int[]{2, 3};
            cursor = 1;
            break;
         case 10:
            titleIcon = 31;
            footerIcon = 48;
            items = new int[]{2, 3};
            break;
         case 11:
            items = new int[]{458752, 458755, 458754, 458756, 458753, 458757, 458758};
            if (historyDepth != 0) {
               rightSoftKey = 1;
            }
            break;
         case 12:
            footerIcon = 51;
            items = new int[]{2, 3};
            break;
         case 13:
            footerIcon = 71;
            items = new int[]{2, 3};
            cursor = 1;
            break;
         case 14:
         case 17:
         case 18:
         case 19:
         case 20:
         case 21:
         case 22:
         case 23:
         case 24:
         default:
            break;
         case 15:
            // Screen 15 adds item 10 and uses a title only when the navigator is on screen 5;
            // otherwise the icon goes to the footer.
            if (Navigator.currentScreen() == 5) {
               titleIcon = 33;
               items = new int[]{134, 135, 10};
            } else {
               footerIcon = 33;
               items = new int[]{134, 135};
            }
            break;
         case 16:
            items = new int[]{5, 53, 33, 11, 7};
            rightSoftKey = 1;
      }

      screenId = screen;
      menuItems = items;
      hintIds = hints;
      // The new screen starts active, with the pulse phase reset and a redraw requested.
      active = true;
      repeatCount = 0;
      Chance.needsRedraw = true;
   }

   /**
    * While inactive, update only turns a pending redraw into active, so a screen opened by
    * openScreen appears one tick later. While active it handles at most one key per tick, in the
    * order down, up, select, back, right, left.
    */
   public static void update() {
      if (!active) {
         if (redraw) {
            active = true;
         }

      } else {
         redraw = false;
         repeatCount++;
         idleTicks++;
         Chance.needsRedraw = false;
         // Screens without items accept no keys, even back.
         if (menuItems == null) {
            return;
         }

         // Key masks: down, up, select, back, right, left
         if (Input.isPressed(8196)) {
            repeatCount = 0;
            cursor++;
            idleTicks = 0;
            // Wraps, for example with 3 items: cursor 2 plus down gives 3, which becomes 0.
            if (cursor >= menuItems.length) {
               cursor = 0;
            }
         } else if (Input.isPressed(130)) {
            repeatCount = 0;
            cursor--;
            idleTicks = 0;
            if (cursor < 0) {
               cursor = menuItems.length - 1;
            }
         } else {
            int item;
            int delta;
            // Select passes delta 0, which sends executeAction to its main action switch.
            if (Input.isPressed(394240)) {
               item = menuItems[cursor];
               delta = 0;
            } else {
               // Back depends on the screen: 10 pops, closes and goes to navigator 15; 3 and 16
               // cancel; 6 in story mode returns to root 2. Any other screen pops, unless it is
               // root 2, screen 12 or 13, or the navigator is on screen 3 or 18, where back does
               // nothing.
               if (Input.isPressed(524288)) {
                  hintShown = false;
                  Chance.requestRedraw();
                  if (screenId == 10) {
                     popScreen();
                     resetFlags();
                     Navigator.goTo(15);
                  } else if (screenId == 3 || screenId == 16) {
                     handleCancel();
                  } else if (screenId == 6 && GameLogic.storyMode) {
                     switchScreen(2);
                  } else if (screenId != 2
                     && Navigator.currentScreen() != 3
                     && Navigator.currentScreen() != 18
                     && screenId != 13
                     && screenId != 12) {
                     popScreen();
                  }

                  // Back never reaches executeAction.
                  return;
               }

               // Right and left pass delta +1 or -1; only item 25 reacts to a nonzero delta.
               if (Input.isPressed(2064)) {
                  item = menuItems[cursor];
                  delta = 1;
               } else {
                  if (!Input.isPressed(520)) {
                     return;
                  }

                  item = menuItems[cursor];
                  delta = -1;
               }
            }

            executeAction(item, delta);
         }
      }
   }

   /**
    * Clears both flags, so the screen popScreen just rebuilt is neither shown nor reactivated on
    * the next tick.
    */
   private static void resetFlags() {
      active = false;
      redraw = false;
   }

   public static void paint(Graphics graphics) {
      if (active) {
         TextRenderer.setFont(3);
         int lineHeight = TextRenderer.getLineHeight();
         int lineGap = TextRenderer.getLineSpacing();
         int rowHeight = lineHeight + lineGap;
         // Rows that fit in 200 pixels; for example a 20-pixel row gives 10 visible rows.
         int visibleRows = 200 / rowHeight;
         // end is exclusive and capped at the list length.
         int end = Math.min(scrollOffset + visibleRows, menuItems.length);

         // Keep the cursor inside the visible window
         while (cursor < scrollOffset) {
            scrollOffset--;
            end--;
         }

         while (cursor >= end) {
            scrollOffset++;
            end++;
         }

         // Height of the visible rows, plus a two-row header when a footer is shown; the list is
         // centred on it vertically.
         int listHeight = rowHeight * Math.min(visibleRows, menuItems.length);
         int headerHeight = rowHeight * 2;
         if (footerIcon != -1) {
            listHeight += headerHeight;
         }

         int centerY = getMenuX();
         int top = centerY - listHeight / 2;
         // On navigator screens 3, 5 and 15, or on menu screen 11, only a title is drawn, and only
         // if one is set; elsewhere a banner one row taller is drawn behind the list.
         if (Navigator.currentScreen() == 3
            || Navigator.currentScreen() == 5
            || Navigator.currentScreen() == 15
            || 11 == screenId) {
            if (titleIcon != -1) {
               ScreenRenderer.drawTitle(graphics, titleIcon);
            }
         } else {
            TitleRenderer.drawBanner(graphics, top - rowHeight, listHeight + rowHeight);
         }

         // Screen 4 shows its footer only when hintShown.
         if (footerIcon != -1 && (screenId != 4 || hintShown)) {
            TextRenderer.setFont(3);
            TextRenderer.drawText(graphics, footerIcon, 120, top, 3);
         }

         TextRenderer.setFont(3);
         // Rows start below the two-row header when a footer is shown.
         int rowY = footerIcon != -1 ? top + headerHeight : top;

         for (int index = scrollOffset; index < end; index++) {
            highlight = 0;
            int item = menuItems[index];
            String label = getItemLabel(item);
            boolean enabled = isItemEnabled(item);
            // Level arrows appear only on item 25's row, while the cursor is on it and more than
            // one level exists.
            boolean levelArrows = item == 25 && GameLogic.maxLevel > 1 && menuItems[cursor] == 25;
            // Cycles 0, 1, 2, 1 as repeatCount goes 0, 1, 2, 3, because 3 folds to 4 - 3 = 1.
            int pulse = repeatCount % 4;
            if (pulse > 2) {
               pulse = 4 - pulse;
            }

            // Moves the cursor arrows 15 pixels further out, so they sit outside the level arrows,
            // which are drawn 15 pixels past half the label width.
            if (levelArrows) {
               pulse += 15;
            }

            boolean selected = index == cursor;
            if (selected) {
               highlight = 1;
               // Half the label width plus 5 plus the pulse, mirrored around the centre x of 120.
               int arrowOffset = (TextRenderer.measureText(label) >> 1) + 5 + pulse;
               ImageBank.backdropLayer.paintGroup(graphics, 8, 120 - arrowOffset, rowY, 0);
               ImageBank.backdropLayer.paintGroup(graphics, 9, 120 + arrowOffset, rowY, 0);
            }

            TextRenderer.setPalette(highlight);
            // Blinks the marker on for 4 of every 8 update counts.
            boolean blinkNew = screenId == 2 && item == 82 && blinkEnabled;
            if (blinkNew && BaseScreen.updateCount % 8 < 4) {
               ImageBank.backdropLayer.paintGroup(
                  graphics, 0, 125 + (selected ? pulse : 0) + (TextRenderer.measureText(label) >> 1), rowY, 0
               );
            }

            // Item 82 is drawn as an image frame when bgLayer exists: frame 0 for 3 of every 7
            // counts, frame 1 otherwise, shifted by 2 per TextRenderer.mode. Without bgLayer it
            // falls back to its text label.
            if (item == 82 && ImageBank.bgLayer != null) {
               int frameIndex = (BaseScreen.updateCount % 7 < 3 ? 0 : 1) + TextRenderer.mode * 2;
               ImageBank.bgLayer.paintGroup(graphics, frameIndex, 120, rowY, 0);
            } else {
               TextRenderer.drawText(graphics, label, 120, rowY, 3);
               if (levelArrows) {
                  int arrowGap = (TextRenderer.measureText(label) >> 1) + 15;
                  ImageBank.backdropLayer.paintGroup(graphics, 4, 120 - arrowGap, rowY, 0);
                  ImageBank.backdropLayer.paintGroup(graphics, 5, 120 + arrowGap, rowY, 0);
               }
            }

            // Disabled items get a strike-through overlay whose frame grows with the trimmed label
            // width.
            if (!enabled) {
               // Pick a strike-through frame sized to the label width
               int width = TextRenderer.measureText(label.trim());
               int strikeFrame = 0;
               if (width > 52) {
                  // For example, width 52 or less gives frame 0, 53 to 62 gives 1, and 75 gives 1
                  // + 23 / 10 = 3; 102 and above reach the cap of 6.
                  strikeFrame = 1 + (width - 52) / 10;
               }

               if (strikeFrame > 6) {
                  strikeFrame = 6;
               }

               ImageBank.summaryLayer.paintGroup(graphics, strikeFrame, 120, rowY, 0);
            }

            rowY += rowHeight;
         }

         // A marker above the list when rows are hidden above, and one below when rows are hidden
         // below.
         if (scrollOffset > 0) {
            ImageBank.backdropLayer.paintGroup(graphics, 10, 120, top - 15, 0);
         }

         if (end < menuItems.length) {
            ImageBank.backdropLayer.paintGroup(graphics, 11, 120, top + listHeight - rowHeight + 15, 0);
         }

         String unusedHint = null;
         if (hintIds != null) {
            TextRenderer.setFont(0);
            String hintText = getHintText(hintIds[cursor]);
            // Advances 30/22 pixels per idle tick in integer steps, starting at -10; for example
            // 22 idle ticks give 20.
            int scroll = idleTicks * 30 / 22 - 10;
            if (hintText != null) {
               // Scrolling ticker at the bottom of the screen
               TitleRenderer.fillColoredRect(graphics, -268435456, 0, 289, 240, 12);
               int position = scroll;
               // One full cycle is the screen width, plus the text width, plus a 30-pixel gap; the
               // modulo makes the text re-enter from the right.
               int span = 240 + TextRenderer.measureText(hintText) + 30;
               int offset = position % span;
               TextRenderer.setPalette(0);
               TextRenderer.drawText(graphics, hintText, 240 - offset, 294, 6);
            }
         }

         int leftKey;
         int rightKey;
         // A disabled cursor item hides the left soft key; on screens 12 and 13 an enabled item
         // hides the right one.
         if (isItemEnabled(menuItems[cursor])) {
            leftKey = leftSoftKey;
            rightKey = screenId != 12 && screenId != 13 ? rightSoftKey : -1;
         } else {
            leftKey = -1;
            rightKey = rightSoftKey;
         }
         TitleRenderer.drawItemIcons(graphics, leftKey, rightKey, -1, -1);
      }
   }

   private static int getMenuX() {
      return Navigator.currentScreen() == 5 ? 192 : 192;
   }

   /**
    * Items 22 to 30 map to flags 0 to 8 in item order, and item 41 depends on bonusUnlocked; every
    * other item is enabled.
    */
   private static boolean isItemEnabled(int item) {
      switch (item) {
         case 22:
            return GameLogic.hasFlag(0);
         case 23:
            return GameLogic.hasFlag(1);
         case 24:
            return GameLogic.hasFlag(2);
         case 25:
            return GameLogic.hasFlag(3);
         case 26:
            return GameLogic.hasFlag(4);
         case 27:
            return GameLogic.hasFlag(5);
         case 28:
            return GameLogic.hasFlag(6);
         case 29:
            return GameLogic.hasFlag(7);
         case 30:
            return GameLogic.hasFlag(8);
         case 41:
            return GameLogic.bonusUnlocked;
         default:
            return true;
      }
   }

   /**
    * Toggle items show the text for their current state. Item 25 appends a 1-based level capped at
    * maxLevel; for example getLevel 4 with maxLevel 3 gives min(4, 2) + 1 = 3.
    */
   private static String getItemLabel(int item) {
      String label = TextRenderer.getText(item);
      switch (item) {
         case 16:
            return TextRenderer.getText(MusicPlayer.isEnabled() ? 17 : 18);
         case 25:
            return label + " " + (Math.min(GameLogic.getLevel(), GameLogic.maxLevel - 1) + 1);
         case 43:
            return TextRenderer.getText(StoryScript.enabled ? 44 : 45);
         case 104:
         case 105:
            return TextRenderer.getText(MusicPlayer.isVibrateEnabled() ? 104 : 105);
         default:
            return label;
      }
   }

   /**
    * -1 means no hint. A locked level gets the shared text 524297, except the last two, which have
    * their own texts 129 and 130. Hint 41 gives null once the bonus is unlocked, so no ticker is
    * drawn for it.
    */
   private static String getHintText(int hintId) {
      if (hintId == -1) {
         return null;
      } else {
         String text = TextRenderer.getText(hintId);
         String lockedText = TextRenderer.getText(524297);
         switch (hintId) {
            case 41:
               return GameLogic.bonusUnlocked ? null : lockedText;
            case 524288:
               return GameLogic.hasFlag(0) ? text : lockedText;
            case 524289:
               return GameLogic.hasFlag(1) ? text : lockedText;
            case 524290:
               return GameLogic.hasFlag(3) ? text : lockedText;
            case 524291:
               return GameLogic.hasFlag(2) ? text : lockedText;
            case 524292:
               return GameLogic.hasFlag(5) ? text : lockedText;
            case 524293:
               return GameLogic.hasFlag(6) ? text : lockedText;
            case 524294:
               return GameLogic.hasFlag(4) ? text : lockedText;
            case 524295:
               return GameLogic.hasFlag(7) ? text : TextRenderer.getText(129);
            case 524296:
               return GameLogic.hasFlag(8) ? text : TextRenderer.getText(130);
            default:
               return text;
         }
      }
   }

   /**
    * A nonzero delta only cycles item 25's level, with wraparound; for example maxLevel 5 and
    * level 0 with left gives 4. Delta 0 runs the item's action.
    */
   private static void executeAction(int item, int delta) {
      repeatCount = 0;
      if (delta != 0) {
         switch (item) {
            case 25:
               int level = GameLogic.getLevel() + delta;
               if (level < 0) {
                  level = GameLogic.maxLevel - 1;
               } else if (level >= GameLogic.maxLevel) {
                  level = 0;
               }

               GameLogic.setLevel(level, false);
         }
      } else {
         switch (item) {
            // Items 2 and 3 are the two entries of screens 1, 8, 9, 10, 12 and 13, so their effect
            // depends on screenId and, for 9, on target.
            case 2:
               if (screenId == 1) {
                  GameStateMachine.hintFrame = 0;
                  active = false;
                  MusicPlayer.setEnabled(true);
                  MusicPlayer.setVibrateEnabled(true);
                  cursor = 0;
               } else if (screenId == 8) {
                  active = false;
                  StoryScript.enabled = true;
                  enterScreen(false, -1);
               } else if (screenId == 10) {
                  active = false;
                  enterScreen(false, 0);
               } else if (screenId == 12) {
                  // Screen 12 goes on to screen 13 only in story mode, outside mode 3 and bonus
                  // rounds, with more than 3 colors; otherwise it restarts at once.
                  if (GameLogic.mode != 3 && GameLogic.colors > 3 && !GameLogic.bonusRound && GameLogic.storyMode) {
                     switchScreen(13);
                  } else {
                     active = false;
                     GameLogic.restart();
                  }
               } else if (screenId == 13) {
                  active = false;
                  GameLogic.inCombo = true;
                  GameLogic.restart();
               } else if (screenId == 9) {
                  // target is the item that opened this confirm screen through pushMenu or
                  // showMenu.
                  switch (target) {
                     case 7:
                        active = false;
                        GameLogic.updateBestScore();
                        Navigator.goTo(14);
                        break;
                     case 11:
                        active = false;
                        GameLogic.updateBestScore();
                        Navigator.goTo(23);
                        break;
                     case 19:
                        GameLogic.restart();
                        active = false;
                        break;
                     case 49:
                        // Clears stage, slot, trigger flags, level and total score, and saves
                        // achievements 3, 4 and 6. It then pops the confirm screen and pushes 6,
                        // so back from 6 returns to the screen that asked.
                        GameLogic.maxStage = 0;
                        GameLogic.maxSlot = 0;
                        StoryScript.triggerFlags = 0;
                        GameLogic.level = 0;
                        GameLogic.clearTotalScore();
                        GameLogic.setStageSlot(0, 0);
                        LevelSelect.startLevel(0);
                        MusicPlayer.stopMusic();
                        GameLogic.storyMode = true;
                        Trophies.resetStates();
                        GameLogic.resetState();
                        Achievements.save(3);
                        Achievements.save(4);
                        Achievements.save(6);
                        popScreen();
                        pushScreen(6);
                        break;
                     case 72:
                        active = false;
                        Navigator.goTo(13);
                        break;
                     case 101:
                        active = false;
                        Navigator.goTo(25);
                  }
               }
               break;
            case 3:
               if (screenId == 1) {
                  active = false;
                  MusicPlayer.setEnabled(false);
                  MusicPlayer.setVibrateEnabled(false);
               } else if (screenId == 8) {
                  active = false;
                  StoryScript.enabled = false;
                  enterScreen(false, -1);
               } else if (screenId == 10) {
                  active = false;
                  enterScreen(false, -1);
               } else if (screenId == 12) {
                  active = false;
                  Navigator.goTo(23);
               } else if (screenId == 13) {
                  active = false;
                  GameLogic.inCombo = false;
                  GameLogic.restart();
               } else if (screenId == 9) {
                  // The second confirm entry only closes the menu for target 72; every other
                  // target goes back one screen.
                  switch (target) {
                     case 72:
                        active = false;
                        Chance.requestRedraw();
                        break;
                     default:
                        popScreen();
                  }
               }
               break;
            case 4:
               popScreen();
               break;
            case 5:
               handleCancel();
               break;
            case 7:
               // Set before pushMenu, because initScreen keeps the title for screen 9.
               titleIcon = 7;
               pushMenu(item, 55);
               break;
            case 8:
               pushScreen(5);
               break;
            case 10:
               active = false;
               startGame();
               break;
            case 11:
               pushMenu(item, 52);
               break;
            case 12:
            case 14:
               break;
            case 16:
               MusicPlayer.setEnabled(!MusicPlayer.isEnabled());
               MusicPlayer.playTrack(Navigator.currentScreen() != 5 ? 0 : 1, false);
               break;
            case 19:
               pushMenu(item, 51);
               break;
            case 22:
               selectLevel(0);
               break;
            case 23:
               selectLevel(1);
               break;
            case 24:
               selectLevel(2);
               break;
            case 25:
               selectLevel(3);
               break;
            case 26:
               selectLevel(4);
               break;
            case 27:
               selectLevel(5);
               break;
            case 28:
               selectLevel(6);
               break;
            case 29:
               selectLevel(7);
               break;
            case 30:
               selectLevel(8);
               break;
            case 31:
               handleStart();
               break;
            case 32:
               active = false;
               break;
            case 33:
               pushScreen(15);
               break;
            case 35:
               active = false;
               Navigator.push(16);
               break;
            case 39:
               active = false;
               openOptions(0);
               break;
            case 40:
               active = false;
               openOptions(1);
               break;
            case 41:
               if (GameLogic.bonusUnlocked) {
                  active = false;
                  openOptions(2);
               }
               break;
            case 42:
               active = false;
               GameLogic.storyMode = false;

               // Pick a random unlocked level
               int randomLevel;
               // Draws again until hasFlag accepts the value, then plays that level in free mode.
               while (!GameLogic.hasFlag(randomLevel = GfxUtil.randomRange(0, 9))) {
               }

               selectLevel(randomLevel);
               break;
            case 43:
               StoryScript.enabled = !StoryScript.enabled;
               GameStateMachine.saveSettings();
               break;
            case 49:
               pushMenu(49, 128);
               break;
            case 50:
               active = false;
               if (NameEntry.text == "") {
                  NameEntry.cancelEntry();
               }

               enterScreen(true, -1);
               break;
            case 53:
               if (screenId == 3 || Navigator.currentScreen() == 17) {
                  // Set before pushScreen(4) so that screen shows its footer.
                  hintShown = true;
               }

               pushScreen(4);
               break;
            case 54:
               active = false;
               Navigator.push(22);
               break;
            case 56:
               active = false;
               Navigator.push(7);
               break;
            case 57:
               pushScreen(11);
               break;
            case 58:
               StoryScript.enabled = !StoryScript.enabled;
               break;
            case 82:
               Navigator.goTo(21);
               active = false;
               break;
            case 101:
               pushMenu(item, 106);
               break;
            case 104:
            case 105:
               MusicPlayer.setVibrateEnabled(!MusicPlayer.isVibrateEnabled());
               MusicPlayer.vibrate();
               break;
            case 134:
               active = false;
               ListScreen.setMode(0);
               Navigator.push(20);
               break;
            case 135:
               active = false;
               ListScreen.setMode(1);
               Navigator.push(20);
               break;
            case 458752:
               // These display items map to config indices that do not follow id order.
               handleItemSelect(0);
               break;
            case 458753:
               handleItemSelect(4);
               break;
            case 458754:
               handleItemSelect(2);
               break;
            case 458755:
               handleItemSelect(1);
               break;
            case 458756:
               handleItemSelect(3);
               break;
            case 458757:
               handleItemSelect(6);
               break;
            case 458758:
               handleItemSelect(5);
               break;
            default:
               DebugLog.log("Unknown string index to excecute: " + item);
         }
      }
   }

   /**
    * Applies the display config; from a pushed screen it returns to root 2, and with no history it
    * just closes the menu.
    */
   private static void handleItemSelect(int config) {
      LoadingController.applyDisplayConfig(config);
      if (historyDepth != 0) {
         switchScreen(2);
      } else {
         active = false;
      }
   }

   /**
    * Closes the menu and restores music. On navigator screen 10, during a running game outside the
    * tutorial, it resumes playback or starts the stage music; on 17 it resumes or plays track 2.
    */
   private static void handleCancel() {
      active = false;
      Chance.requestRedraw();
      if (Navigator.currentScreen() == 10 && GameLogic.tutorialStep == -1 && !GameLogic.isFinished()) {
         if (!MusicPlayer.resumePlayback()) {
            GameLogic.playStageMusic();
         }
      } else if (Navigator.currentScreen() == 17 && !MusicPlayer.resumePlayback()) {
         MusicPlayer.playTrack(2, true);
      }
   }

   /**
    * A saved story leads to screen 7, with items 50 and 49; otherwise a new story starts at screen
    * 6.
    */
   private static void handleStart() {
      int screen;
      if (GameStateMachine.hasSavedStory()) {
         screen = 7;
      } else {
         GameLogic.storyMode = true;
         screen = 6;
      }

      pushScreen(screen);
   }

   /**
    * Starts story mode at stage 0, slot 0, with tutorialStep 1, then moves to navigator screen 8.
    */
   private static void startGame() {
      GameLogic.storyMode = true;
      GameLogic.tutorialStep = 1;
      GameLogic.setStageSlot(0, 0);
      Navigator.goTo(8);
   }

   /**
    * When resume is requested and hasSavedStory is true, play continues at the furthest saved
    * stage; otherwise a new session starts with the given pending state.
    */
   private static void enterScreen(boolean resume, int state) {
      boolean canResume = false;
      if (resume) {
         canResume = GameStateMachine.hasSavedStory();
      }

      // Both paths set story mode and reset LevelSelect before choosing a navigator screen.
      GameLogic.storyMode = true;
      LevelSelect.resetState(true);
      int screen;
      if (canResume) {
         GameLogic.tutorialStep = -1;
         GameLogic.setStageSlot(GameLogic.maxStage, GameLogic.maxSlot);
         LevelSelect.startLevel(GameLogic.maxStage);
         screen = 25;
      } else {
         // Callers pass -1 or 0 here.
         GameLogic.tutorialStep = state;
         screen = 26;
      }

      Navigator.goTo(screen);
   }

   /**
    * Ignores a level whose flag is not set. Otherwise it sets up free play with a cleared score
    * and pushes screen 6, whose items 39 to 41 call openOptions with 0, 1 or 2.
    */
   private static void selectLevel(int level) {
      if (GameLogic.hasFlag(level)) {
         GameLogic.tutorialStep = -1;
         active = false;
         GameLogic.storyMode = false;
         GameLogic.clearTotalScore();
         GameLogic.setStageSlot(0, 0);
         GameLogic.setMode(level);
         pushScreen(6);
      }
   }

   /**
    * Sets the difficulty, then goes to navigator screen 15 in story mode, or to 8 otherwise.
    */
   private static void openOptions(int difficulty) {
      GameLogic.setDifficulty(difficulty);
      Navigator.goTo(GameLogic.storyMode ? 15 : 8);
   }
}
