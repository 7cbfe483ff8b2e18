/*
 * User profile filled entirely by the constructor, with no setters. The user id, nickname, vip
 * flag and figureUrl300 have getters; gender, fake, level, expire, the other two figure URLs,
 * xlType and xlAccount are visible only in toString.
 */
package com.fenrerex.assistant.tools.xunlei.data.model;

public class UserInfo {

    private String userId;
    private String nickName;
    private String gender;
    private boolean fake;
    private boolean vip;
    private int level;
    private String expire;

    private String figureUrl50;
    private String figureUrl100;
    private String figureUrl300;
    private String xlType;
    private String xlAccount;

    /**
     * Takes twelve positional arguments, nine of them Strings, so a misordered call still
     * compiles. The parameters xltype and xlaccount land in xlType and xlAccount.
     */
    public UserInfo(String userId, String nickName, String gender, boolean fake, boolean vip, int level,
                    String expire, String figureUrl50, String figureUrl100, String figureUrl300, String xltype,
                    String xlaccount) {
        this.userId = userId;
        this.nickName = nickName;
        this.gender = gender;
        this.fake = fake;
        this.vip = vip;
        this.level = level;
        this.expire = expire;
        this.figureUrl50 = figureUrl50;
        this.figureUrl100 = figureUrl100;
        this.figureUrl300 = figureUrl300;
        this.xlType = xltype;
        this.xlAccount = xlaccount;
    }

    public String getUserId() {
        return userId;
    }

    public String getNickName() {
        return nickName;
    }

    public boolean isVip() {
        return vip;
    }

    public String getFigureUrl300() {
        return figureUrl300;
    }

    /**
     * Prints fake and vip under the labels isFake and isVip.
     */
    @Override
    public String toString() {
        return "XLUserInfo [userId=" + userId + ", nickName=" + nickName
                + ", gender=" + gender + ", isFake=" + fake + ", isVip=" + vip
                + ", level=" + level + ", expire=" + expire + ", figureUrl50="
                + figureUrl50 + ", figureUrl100=" + figureUrl100
                + ", figureUrl300=" + figureUrl300 + ", xltype=" + xlType
                + ", xlaccount=" + xlAccount + "]";
    }
}
