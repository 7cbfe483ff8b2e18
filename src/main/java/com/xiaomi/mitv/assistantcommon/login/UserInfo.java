package com.xiaomi.mitv.assistantcommon.login;

/**
 * The signed-in user as the comment screens show them: id, name and portrait url.
 */
public class UserInfo {
    private final String id;
    private final String name;
    private final String portrait;

    public UserInfo(String id, String name, String portrait) {
        this.id = id;
        this.name = name;
        this.portrait = portrait;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPortrait() {
        return portrait;
    }
}
