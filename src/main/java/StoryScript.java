/*
 * Drives the in-game hint and tutorial messages one frame at a time. Messages go into a
 * first-in-first-out queue of up to 16 entries, and updateStory passes the head to AdService.show
 * once per update. During the tutorial (GameLogic.tutorialStep != -1), runStoryStage steps through
 * a staged script with frame timers. Otherwise one-time hints fire for new modes, colour counts
 * and board sides, guarded by the triggerFlags bits, plus slot hints in story mode. The update
 * skips entirely while an ad, popup or transition is active. advanceStep handles end-of-level
 * steps separately, counted by oldCombo.
 */
import javax.microedition.lcdui.Graphics;

// Story and tutorial scripting system - controls tutorial flow and item introduction messages
public final class StoryScript extends BaseScreen {
    /**
     * Index into the tutorial script; it runs from 0 to 13, and stage 13 falls through to the
     * default case.
     */
    private static int stage;
    public static boolean enabled = false;
    /**
     * Frames left before the current stage's action runs; while it is positive, the update only
     * counts it down.
     */
    public static int stageTimer;
    public static boolean tipActive = false;
    /**
     * Counts advanceStep calls. It moves through 0, 1 and 2 and stops at 3, where further calls do
     * nothing.
     */
    private static int oldCombo;
    /**
     * Frames counted in the current stage; at 220 the pending message is queued again.
     */
    private static int messageTimer;
    /**
     * Text id of the last stage message, reused by the reminder in runStoryStage.
     */
    private static int pendingEvent;
    /**
     * One bit per item hint. resetStory does not clear it, so each item hint appears at most once
     * across resets.
     */
    public static int triggerFlags = 0;
    // Room for every hint that can qualify in one update.
    private static String[] messageQueue = new String[16];
    /**
     * Holds the display code for the message at the same index in messageQueue; pushMessage stores
     * -1.
     */
    private static int[] messageCodeQueue = new int[16];
    private static int queueCount;
    private static String displayedMessage;
    private static int displayedCode;
    public static int tipAnimFrame;

    public StoryScript() {
    }

    // Resets story system to beginning and clears all state
    public static void resetStory() {
        oldCombo = 0;
        messageTimer = 0;
        stage = 0;
        // The first stage action waits 44 updates.
        stageTimer = 44;
        tipActive = false;
        queueCount = 0;
        AdService.clearState();
    }

    // Main update method - processes story events and items
    public static void updateStory() {
        if (AdService.isActive() || Popup.isActive() || TransitionEffect.isActive()) {
            return;
        }
        // Only one message leaves the queue per update, and once AdService is active the early
        // return above holds the rest back.
        if (getQueueSize() > 0) {
            popMessage();
            AdService.show(displayedMessage, displayedCode);
        }
        // Tutorial updates return here, so item and slot hints never fire during the tutorial.
        if (GameLogic.tutorialStep != -1) {
            runStoryStage();
            return;
        }
        triggerItemHints();
        if (GameLogic.storyMode) {
            triggerSpecialHint();
        }
    }

    // Queues a message by text id while hints are enabled
    private static void queueEvent(int id) {
        // The bit in triggerFlags is set before this check, so a hint skipped while disabled
        // counts as shown and never appears later.
        if (!enabled) {
            return;
        }
        pushMessage(TextRenderer.getText(id));
    }

    // Queues a message with display code while hints are enabled
    private static void queueEventAt(int id, int code) {
        if (!enabled) {
            return;
        }
        pushMessageWithCode(TextRenderer.getText(id), code);
    }

    // Queues a message whose text id is offset by the current stage
    private static void queueLocalizedMessage(int index) {
        // This path ignores the enabled flag. The id is offset by six per GameLogic.stage, e.g.
        // stage 2 turns 393217 into 393229.
        pushMessage(TextRenderer.getText(index + GameLogic.stage * 6));
    }

    private static void queueStageEvent(int id) {
        setPendingEvent(id, -1);
    }

    /**
     * Also ignores the enabled flag; pendingEvent keeps the id for the 220-frame reminder.
     */
    private static void setPendingEvent(int id, int code) {
        pendingEvent = id;
        pushMessageWithCode(TextRenderer.getText(id), code);
    }

    private static void triggerItemHints() {
        // Loader.pending is set by ImageBank.setPopupLayer.
        if (AdService.isActive() || Loader.pending) {
            return;
        }

        // Check each item hint - show message once when condition is met
        if ((triggerFlags & 0x1) == 0) {
            if (GameLogic.mode == 3) {
                triggerFlags |= 0x1;
                queueEvent(196608);
            }
        }
        if ((triggerFlags & 0x2) == 0) {
            if (GameLogic.mode == 2) {
                triggerFlags |= 0x2;
                queueEvent(196610);
            }
        }
        if ((triggerFlags & 0x4) == 0) {
            if (GameLogic.mode == 5) {
                triggerFlags |= 0x4;
                queueEvent(196611);
            }
        }
        if ((triggerFlags & 0x8) == 0) {
            if (GameLogic.mode == 4) {
                triggerFlags |= 0x8;
                queueEvent(196613);
            }
        }
        if ((triggerFlags & 0x10) == 0) {
            if (GameLogic.colors == 4) {
                triggerFlags |= 0x10;
                queueEvent(196614);
            }
        }
        if ((triggerFlags & 0x20) == 0) {
            if (GameLogic.colors == 5) {
                triggerFlags |= 0x20;
                queueEvent(196615);
            }
        }
        if ((triggerFlags & 0x40) == 0) {
            if (GameLogic.colors == 6) {
                triggerFlags |= 0x40;
                queueEvent(196616);
            }
        }
        // Side hints are considered only while Board.pendingA is 0. The code passed with each
        // message is the side index whose count became non-zero.
        if (Board.pendingA == 0) {
            if ((triggerFlags & 0x80) == 0) {
                if (Board.sideCountB[4] != 0) {
                    triggerFlags |= 0x80;
                    queueEventAt(196617, 4);
                }
            }
            if ((triggerFlags & 0x100) == 0) {
                if (Board.sideCountB[2] != 0) {
                    triggerFlags |= 0x100;
                    queueEventAt(196618, 2);
                }
            }
            if ((triggerFlags & 0x200) == 0) {
                if (Board.sideCountB[3] != 0) {
                    triggerFlags |= 0x200;
                    queueEventAt(196619, 3);
                }
            }
            if ((triggerFlags & 0x400) == 0) {
                if (Board.sideCountB[1] != 0) {
                    triggerFlags |= 0x400;
                    queueEventAt(196620, 1);
                }
            }
            if ((triggerFlags & 0x800) == 0) {
                if (Board.sideCountB[5] != 0) {
                    triggerFlags |= 0x800;
                    queueEventAt(196621, 5);
                }
            }
            if ((triggerFlags & 0x1000) == 0) {
                if (Board.sideCountB[7] != 0) {
                    // Besides a non-zero count, this hint waits until clearTimer has run out.
                    if (GameLogic.clearTimer <= 0) {
                        triggerFlags |= 0x1000;
                        queueEventAt(196622, 7);
                    }
                }
            }
        }
    }

    private static void runStoryStage() {
        int nextStage;
        if (AdService.isActive()) {
            return;
        }
        if (stageTimer > 0) {
            stageTimer--;
            return;
        }
        int oldStage = stage;
        // Set on every frame that reaches a stage action, including the waiting stages 4, 6, 8 and
        // 9.
        GameLogic.eventCooldown = 100;

        // Tutorial stage progression - executes appropriate action for each stage
        switch (stage) {
            case 0:
                stage++;
                CursorGame.ready = false;
                GameLogic.targetScore = 10000;
                // Both texts are queued, and pendingEvent ends as 327681, the one the reminder
                // repeats.
                queueStageEvent(327680);
                queueStageEvent(327681);
                stageTimer = 110;
                Board.resetPaths();
                break;
            case 1:
                stage++;
                break;
            case 2:
                stage++;
                queueStageEvent(327682);
                CursorGame.ready = true;
                stageTimer = 11;
                break;
            case 3:
                stage++;
                // nextStage is reused here to hold the floodSelect result, which is compared with
                // lockTurns.
                nextStage = Board.floodSelect(5, 13, true, false, false);
                if (nextStage >= GameLogic.lockTurns) {
                    Board.markPending();
                }
                break;
            case 4:
                // With no timer set, this stage is checked every frame until a block is reported.
                if (Board.blockedCount != 0) {
                    stage++;
                    stageTimer = 66;
                }
                break;
            case 5:
                stage++;
                queueStageEvent(327683);
                stageTimer = 22;
                break;
            case 6:
                // The stage waits for the key mask 32.
                if (Input.isPressed(32)) {
                    stage++;
                    stageTimer = 22;
                }
                break;
            case 7:
                stage++;
                queueStageEvent(327684);
                break;
            case 8:
                GameLogic.gaugeEnabled = true;
                // A running clear timer is cut short and the gauge filled, which makes the check
                // below true.
                if (GameLogic.clearTimer > 0) {
                    GameLogic.clearTimer = 0;
                    GameLogic.gauge = 100;
                }
                // The stage advances only with a full gauge and no popup. Otherwise each blocked
                // report adds 25 and waits 22 frames, so four reports fill a gauge starting from
                // 0.
                if (GameLogic.gauge == 100) {
                    if (!Popup.isActive()) {
                        stage++;
                        queueStageEvent(327685);
                        break;
                    }
                }
                if (Board.blockedCount != 0) {
                    GameLogic.gauge += 25;
                    stageTimer = 22;
                }
                break;
            case 9:
                // The gauge is held at 100 until key mask 65536 is pressed.
                if (Input.isPressed(65536)) {
                    stage++;
                    stageTimer = 110;
                } else {
                    GameLogic.gauge = 100;
                }
                break;
            case 10:
                stage++;
                // Unlike the other stages, this message carries display code -2.
                setPendingEvent(327686, -2);
                stageTimer = 44;
                break;
            case 11:
                stage++;
                queueStageEvent(327687);
                stageTimer = 44;
                break;
            case 12:
                stage++;
                // Finishing the level moves the stage to 13, where no case acts any more.
                GameLogic.finish(1);
                break;
            default:
                break;
        }

        // Update score based on tutorial progression
        GameLogic.score = stage * (GameLogic.targetScore / 12);
        if (oldStage != stage) {
            messageTimer = 0;
        }
        // Repeat the pending message when the player stays too long in one stage
        if (messageTimer >= 220) {
            queueStageEvent(pendingEvent);
            nextStage = 0;
        } else {
            nextStage = messageTimer + 1;
        }
        messageTimer = nextStage;
        // This method runs only in the tutorial, so the tutorialStep test is false here and
        // spawning depends on stage > 4 and Board.minDistA > 2.
        GameLogic.allowSpawn = stage > 4 && (GameLogic.tutorialStep == -1 || Board.minDistA > 2);
    }

    // Queues a one-time hint when the slot is 0, 4 or 7
    private static void triggerSpecialHint() {
        int hintIndex;

        // Slot 0 picks 393217, slot 4 picks 393218 and slot 7 picks 393219. After one of them
        // fires, tipActive blocks the others until resetStory.
        if (!tipActive && GameLogic.slot == 0) {
            hintIndex = 393217;
        } else if (!tipActive && GameLogic.slot == 4) {
            hintIndex = 393218;
        } else {
            if (tipActive || GameLogic.slot != 7) {
                return;
            }
            hintIndex = 393219;
        }
        queueLocalizedMessage(hintIndex);
        tipActive = true;
    }

    // Advances the tutorial/game script
    public static void advanceStep() {
        // Step 0 queues the boss message, chosen by result, and records the mode flag on a win.
        // Step 1 does nothing, and step 2 records the flag again. The counter advances only after
        // these three cases.
        switch (oldCombo) {
            case 0:
                if (GameLogic.bossLevel) {
                    int index;
                    if (GameLogic.result == 2) {
                        index = 393221;
                    } else {
                        index = 393220;
                    }
                    queueLocalizedMessage(index);
                }
                if (GameLogic.result == 1) {
                    if (!GameLogic.hasFlag(GameLogic.mode)) {
                        GameLogic.addFlag(GameLogic.mode);
                    }
                }
                break;
            case 1:
                break;
            case 2:
                if (GameLogic.result == 1) {
                    if (!GameLogic.hasFlag(GameLogic.mode)) {
                        GameLogic.addFlag(GameLogic.mode);
                    }
                }
                break;
            default:
                return;
        }
        oldCombo++;
    }

    // Draws the animated tip overlay during stage 8
    public static void paintOverlay(Graphics g) {
        // The overlay is drawn only on the tutorial's gauge stage while the ad message is visible.
        if (!AdService.isVisible() || stage != 8) {
            return;
        }
        ImageBank.tipLayer.paintCell(g, 2, 0, 106, 163, 0);
        ImageBank.tipLayer.paintCell(g, 3, tipAnimFrame, 106, 163, 0);
        tipAnimFrame++;
        // Wraps the frame index by group 3's frame count, so the animation loops.
        tipAnimFrame %= ImageBank.tipLayer.getGroupFrame(3);
    }

    // Queues a message for later display
    public static void pushMessage(String message) {
        // Appends at the tail. queueCount is incremented after the code is stored, so both arrays
        // use the same index.
        messageQueue[queueCount] = message;
        messageCodeQueue[queueCount++] = -1;
    }

    // Queues a message with display code for later display
    private static void pushMessageWithCode(String message, int code) {
        messageQueue[queueCount] = message;
        messageCodeQueue[queueCount++] = code;
    }

    private static String popMessage() {
        if (queueCount == 0) {
            return null;
        }
        // The head is also saved in displayedMessage and displayedCode, which updateStory passes
        // to AdService.show.
        String result = messageQueue[0];
        displayedMessage = messageQueue[0];
        displayedCode = messageCodeQueue[0];
        int i = 0;
        // Shifts the remaining entries down by one, e.g. with 3 queued, entries 1 and 2 move to 0
        // and 1. The old last slot keeps a duplicate until the next push overwrites it.
        while (i < queueCount - 1) {
            messageQueue[i] = messageQueue[i + 1];
            messageCodeQueue[i] = messageCodeQueue[i + 1];
            i++;
        }
        queueCount--;
        return result;
    }

    // Returns number of queued messages
    public static int getQueueSize() {
        return queueCount;
    }
}
