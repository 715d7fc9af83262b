/*
 * Holds one row of an album grid as three slots (left, center and right), each with an image file
 * path and an id. Every field stays null until its setter runs, so a row filled with fewer than
 * three images keeps null slots. The getter of an unset slot returns null as well.
 */
package com.galritro.doznut;

// 앨범 사진 한 줄 (왼쪽, 가운데, 오른쪽)
class DnAlbumListSubData {
    /**
     * Each slot pairs a path with an id, and setters store the given String as is.
     */
    private String leftImageFilePath, leftImageFileId;
    private String centerImageFilePath, centerImageFileId;
    private String rightImageFilePath, rightImageFileId;

    public String getLeftImageFilePath() { return leftImageFilePath; }
    public void setLeftImageFilePath(String s) { leftImageFilePath = s; }
    public String getLeftImageFileId() { return leftImageFileId; }
    public void setLeftImageFileId(String s) { leftImageFileId = s; }
    public String getCenterImageFilePath() { return centerImageFilePath; }
    public void setCenterImageFilePath(String s) { centerImageFilePath = s; }
    public String getCenterImageFileId() { return centerImageFileId; }
    public void setCenterImageFileId(String s) { centerImageFileId = s; }
    public String getRightImageFilePath() { return rightImageFilePath; }
    public void setRightImageFilePath(String s) { rightImageFilePath = s; }
    public String getRightImageFileId() { return rightImageFileId; }
    public void setRightImageFileId(String s) { rightImageFileId = s; }
}
