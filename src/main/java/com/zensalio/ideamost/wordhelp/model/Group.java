package com.zensalio.ideamost.wordhelp.model;

/**
 * A group buy of the group-buy lists (fastjson bean; JSON names = property names).
 */
public class Group {
    private String id;
    private String title;
    private String textName;
    private String gradeName;
    private int minNum;//成团人数
    private int maxNum;
    private double groupPrice;//团购价
    private int buySum;//已购人数
    private String img;//封面路径，相对appIpUpload
    private String endingTimeSt;//yyyy-MM-dd HH:mm:ss

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTextName() {
        return textName;
    }

    public void setTextName(String textName) {
        this.textName = textName;
    }

    public String getGradeName() {
        return gradeName;
    }

    public void setGradeName(String gradeName) {
        this.gradeName = gradeName;
    }

    public int getMinNum() {
        return minNum;
    }

    public void setMinNum(int minNum) {
        this.minNum = minNum;
    }

    public int getMaxNum() {
        return maxNum;
    }

    public void setMaxNum(int maxNum) {
        this.maxNum = maxNum;
    }

    public double getGroupPrice() {
        return groupPrice;
    }

    public void setGroupPrice(double groupPrice) {
        this.groupPrice = groupPrice;
    }

    public int getBuySum() {
        return buySum;
    }

    public void setBuySum(int buySum) {
        this.buySum = buySum;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getEndingTimeSt() {
        return endingTimeSt;
    }

    public void setEndingTimeSt(String endingTimeSt) {
        this.endingTimeSt = endingTimeSt;
    }
}
