package org.ralberia;

import java.util.List;

/**
 * What the player reads of one video, filled by Gson from the start's JSON and from the server's
 * next-episode answer (errorcode "0" on success, with the sources in data).
 */
public class VideoData {
private String ServerUrl;
public String getServerUrl() {
	return ServerUrl;
}
private String VideoID;
public String getVideoID() {
	return VideoID;
}
private String VideoName;
public String getVideoName() {
	return VideoName;
}
private String VideoImage;
public String getVideoImage() {
	return VideoImage;
}
private String VideoTotalCount;
public String getVideoTotalCount() {
	return VideoTotalCount;
}
private String VideoType;
public String getVideoType() {
	return VideoType;
}
/** The current episode's number, a numeric String. */
private String VideoCurrentNo;
public String getVideoCurrentNo() {
	return VideoCurrentNo;
}
public void setVideoCurrentNo(String videoCurrentNo) {
	VideoCurrentNo = videoCurrentNo;
}
/** The saved play time in seconds. */
private int PlayTime;
public int getPlayTime() {
	return PlayTime;
}
public void setPlayTime(int playTime) {
	PlayTime = playTime;
}
/** 0 when the video is not a favourite. */
private int Favorit;
public int getFavorit() {
	return Favorit;
}
private String errorcode;
public String getErrorcode() {
	return errorcode;
}
public void setErrorcode(String errorcode) {
	this.errorcode = errorcode;
}
private List<VideoBean> data;
public List<VideoBean> getData() {
	return data;
}
public void setData(List<VideoBean> data) {
	this.data = data;
}

}
