package com.zensalio.ideamost.wordhelp.model;

/**
 * The signed-in user, read from the replies' "user" (fastjson bean; JSON names = property names).
 * name and headPortrait stay null until the profile is filled in.
 */
public class UserInfo {
    private String id;
    private String name;//昵称
    private String tel;//手机号
    private int sex;//1男 2女
    private String birthday;//yyyy-MM-dd
    private String nowBookID;//当前教材
    private String nowBookName;
    private String headPortrait;//头像路径，相对appIpUpload
    private String qqOpenid;
    private String unionid;
    private int userPracticeWordNum;//已学单词数
    private int reviewWordNum;//已复习单词数
    private int bookLevelNum;//坚持的天数

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getNowBookID() {
        return nowBookID;
    }

    public void setNowBookID(String nowBookID) {
        this.nowBookID = nowBookID;
    }

    public String getNowBookName() {
        return nowBookName;
    }

    public void setNowBookName(String nowBookName) {
        this.nowBookName = nowBookName;
    }

    public String getHeadPortrait() {
        return headPortrait;
    }

    public void setHeadPortrait(String headPortrait) {
        this.headPortrait = headPortrait;
    }

    public String getQqOpenid() {
        return qqOpenid;
    }

    public void setQqOpenid(String qqOpenid) {
        this.qqOpenid = qqOpenid;
    }

    public String getUnionid() {
        return unionid;
    }

    public void setUnionid(String unionid) {
        this.unionid = unionid;
    }

    public int getUserPracticeWordNum() {
        return userPracticeWordNum;
    }

    public void setUserPracticeWordNum(int userPracticeWordNum) {
        this.userPracticeWordNum = userPracticeWordNum;
    }

    public int getReviewWordNum() {
        return reviewWordNum;
    }

    public void setReviewWordNum(int reviewWordNum) {
        this.reviewWordNum = reviewWordNum;
    }

    public int getBookLevelNum() {
        return bookLevelNum;
    }

    public void setBookLevelNum(int bookLevelNum) {
        this.bookLevelNum = bookLevelNum;
    }
}
