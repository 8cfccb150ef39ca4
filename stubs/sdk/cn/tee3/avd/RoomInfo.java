/*
 * Plain stand-in for the 3tee AVD engine's room description (no registry serves it); the app
 * only receives it in listener callbacks.
 */
package cn.tee3.avd;

public class RoomInfo {
}
