/*
 * Plain stand-in for the 3tee AVD engine's user (no registry serves it): only the members this
 * app calls.
 */
package cn.tee3.avd;

public class User {
    private final String mUserId;
    private final String mUserName;
    private final String mUserData;

    public User(String userId, String userName, String userData) {
        mUserId = userId;
        mUserName = userName;
        mUserData = userData;
    }
}
