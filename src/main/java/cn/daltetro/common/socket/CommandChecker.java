/*
 * Declares a single yes-or-no filter that implementations apply to each received Command.
 */
package cn.daltetro.common.socket;

/**
 * 决定主机发来的命令是否交给应用。
 */
public interface CommandChecker {
    boolean shouldAllow(Command cmd);
}
