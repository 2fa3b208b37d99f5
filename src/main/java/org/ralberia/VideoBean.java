package org.ralberia;

/**
 * One source of a video: its play URL and the source name shown in the setting menu. Filled by
 * Gson from the fields of the same name.
 */
public class VideoBean {
private String Url;
public String getUrl() {
	return Url;
}
private String SouceName;
public String getSouceName() {
	return SouceName;
}

}
