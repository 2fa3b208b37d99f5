/*
 * Holds six string properties of one video program entry, each read and written through a plain
 * getter and setter with no checks, so every field stays null until its setter is called.
 */
package org.ralberia;

public class ProgramBean {
private String VideoGrade;
public String getVideoGrade() {
	return VideoGrade;
}
public void setVideoGrade(String videoGrade) {
	// The parameter differs from the field only in case, so this bare assignment reaches the field
	// without needing this.
	VideoGrade = videoGrade;
}

private String VideoRemark;
public String getVideoRemark() {
	return VideoRemark;
}
public void setVideoRemark(String videoRemark) {
	VideoRemark = videoRemark;
}
private String VideoName;
public String getVideoName() {
	return VideoName;
}
public void setVideoName(String videoName) {
	VideoName = videoName;
}
private String VideoID;
public String getVideoID() {
	return VideoID;
}
public void setVideoID(String videoID) {
	VideoID = videoID;
}
private String VideoImg;
public String getVideoImg() {
	return VideoImg;
}
public void setVideoImg(String videoImg) {
	VideoImg = videoImg;
}
private String VideoContext;
public String getVideoContext() {
	return VideoContext;
}
public void setVideoContext(String videoContext) {
	VideoContext = videoContext;
}


}
