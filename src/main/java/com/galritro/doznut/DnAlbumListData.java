/*
 * Plain holder for one album folder entry: a title, a path, a file path and a file count, read and
 * written through setters with no checks.
 */
package com.galritro.doznut;

// 앨범 폴더 정보
class DnAlbumListData {
    private String title;
    private String path;
    private String filePath;
    /**
     * This is a boxed Long, so it stays null until it is set.
     */
    private Long listFileCnt;

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }
    public String getFilePath() { return filePath; }
    public void setFilePath(String filePath) { this.filePath = filePath; }
    public Long getListFileCnt() { return listFileCnt; }
    public void setListFileCnt(Long listFileCnt) { this.listFileCnt = listFileCnt; }
}
