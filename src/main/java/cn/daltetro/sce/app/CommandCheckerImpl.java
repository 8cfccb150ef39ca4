/*
 * Tracks commands sent and still waiting for a reply, and decides whether an incoming command may
 * pass. addCommand records a main/sub command pair in a shared static list. A handler tick every
 * TIME_DELAY seconds takes TIME_DELAY off each entry and drops entries that reach zero, so an
 * entry lasts two ticks. shouldAllow first rejects commands whose serial does not match the
 * current one. It then lets some IDs through directly, and maps each other reply to the request ID
 * it answers, consuming one matching waiting entry.
 */
package cn.daltetro.sce.app;

import android.os.Handler;
import android.os.Message;

import cn.daltetro.common.socket.Command;
import cn.daltetro.common.socket.CommandChecker;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

class CommandCheckerImpl implements CommandChecker {
    /**
     * Used as the Message "what" code for the tick, not as a duration.
     */
    private static final int TIME_TICK = 110;
    /**
     * Remaining-time budget in seconds; with TIME_DELAY at 10 it becomes 10 after the first tick
     * and 0 after the second, so an entry survives 10 to 20 seconds depending on when it was added
     * relative to the tick.
     */
    private static final int TIME_TO_LIVE = 20;
    /**
     * Tick interval in seconds; multiplied by 1000 wherever it is passed as a Handler delay in
     * milliseconds.
     */
    private static final int TIME_DELAY = 10;
    private static List<WaittingCommand> sWaittingCmds;
    private static Handler sHandler;

    private class WaittingCommand {
        private int mMainCommand;
        private int mSubCommand;
        private int mWaittingTimeRemain = TIME_TO_LIVE;

        WaittingCommand(int mainCmd, int subCmd) {
            mMainCommand = mainCmd;
            mSubCommand = subCmd;
        }

        int getWaittingTimeRemain() {
            return mWaittingTimeRemain;
        }

        void setWaittingTimeRemain(int remain) {
            mWaittingTimeRemain = remain;
        }

        int getMainCommand() {
            return mMainCommand;
        }

        int getSubCommand() {
            return mSubCommand;
        }
    }

    private static class RemoveWaittingCommandHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (sWaittingCmds.size() != 0 && sWaittingCmds != null && sWaittingCmds.size() > 0) {
                // Removal goes through the iterator so entries can be dropped during the traversal
                // without a concurrent modification failure.
                Iterator<WaittingCommand> iterator = sWaittingCmds.iterator();
                while (iterator.hasNext()) {
                    WaittingCommand cmd = iterator.next();
                    int remainTime = cmd.getWaittingTimeRemain();
                    remainTime = remainTime - TIME_DELAY;
                    if (remainTime <= 0) {
                        iterator.remove();
                    } else {
                        cmd.setWaittingTimeRemain(remainTime);
                    }
                }
            }
            // Reschedules itself, so once the constructor posts the first tick the aging repeats
            // every 10 seconds indefinitely.
            sendEmptyMessageDelayed(TIME_TICK, TIME_DELAY * 1000);
        }
    }

    CommandCheckerImpl() {
        // Both statics are replaced on each construction, so any entries from an earlier instance
        // are discarded and a new tick chain is started.
        sWaittingCmds = new LinkedList<>();
        sHandler = new RemoveWaittingCommandHandler();
        sHandler.sendEmptyMessageDelayed(TIME_TICK, TIME_DELAY * 1000);
    }

    /**
     * Only command 49 carries a sub-command, read from the first byte of argument 1; every other
     * command stores 0, which is what shouldAllow's default mapping compares against.
     */
    void addCommand(Command cmd) {
        byte subCmd = 0;
        if (cmd.getCmd() == 49) {
            // The byte is sign-extended into the int field, e.g. 0xB0 is stored as -80;
            // shouldAllow reads its sub-command the same way so the values match.
            subCmd = cmd.getArgument(1)[0];
        }
        sWaittingCmds.add(new WaittingCommand(cmd.getCmd(), subCmd));
    }

    @Override
    public boolean shouldAllow(Command cmd) {
        short cmdId=cmd.getCmd();
        int mainCmdMapped=0;
        int subCmdMapped=0;
        // Argument 0 is taken as the serial; when the app has no current serial, this check is
        // skipped and any serial passes.
        String indexSn = new String(cmd.getArgument(0));
        if(ClientApp.getInstance().getCurrentSN() != null && !indexSn.equals(ClientApp.getInstance().getCurrentSN()))
        {
            return false;
        }
        // These IDs pass as soon as the serial check succeeds and consume no waiting entry.
        if(cmdId==16
            ||cmdId==70
            ||cmdId==55
            ||cmdId==56
        ){
            return true;
        }
        else {
            // Map a reply onto the request command it answers
            switch (cmdId) {
                // 48, 49 and 50 also pass directly without looking at the waiting list.
                case 48:
                case 49:
                case 50:
                    return true;
                // A 51 reply answers a 49 request with the same sub-command, except that
                // sub-command 0xB1 is matched against a stored 0xB0; both sides are compared as
                // sign-extended bytes.
                case 51:
                    mainCmdMapped=49;
                    subCmdMapped=cmd.getArgument(1)[0];
                    if(subCmdMapped == (byte)0xB1){
                        subCmdMapped=(byte) 0xB0;
                    }
                    break;
                case 15:
                    mainCmdMapped=35;
                    break;
                case 28:
                    mainCmdMapped=25;
                    break;
                case 29:
                    mainCmdMapped=26;
                    break;
                case 43:
                    mainCmdMapped=34;
                    break;
                case 45:
                    mainCmdMapped=37;
                    break;
                case 65:
                    mainCmdMapped=63;
                    break;
                case 72:
                    mainCmdMapped=70;
                    break;
                default:
                    // A reply with any other ID answers a request with the same ID, and
                    // subCmdMapped stays 0, matching what addCommand stores for non-49 commands.
                    mainCmdMapped=cmdId;
                    break;
            }

        }
                    // The first matching entry is removed, so one request admits one reply: after
                    // addCommand of 25 stores (25,0), a 28 maps to (25,0) and returns true, and a
                    // second 28 returns false unless another 25 was added.
                    Iterator<WaittingCommand> iterator = sWaittingCmds.iterator();
            while (iterator.hasNext()) {
                WaittingCommand waittingCmd = iterator.next();
                if (mainCmdMapped == waittingCmd.getMainCommand()) {
                    if (subCmdMapped == waittingCmd.getSubCommand()) {
                        iterator.remove();
                        return true;
                    }
                }
            }
        // Reached when no waiting entry matches, including when it has already expired or been
        // consumed.
        return false;

    }
}
