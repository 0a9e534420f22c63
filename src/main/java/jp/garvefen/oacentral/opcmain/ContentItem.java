/*
 * Holds one content entry's metadata as plain mutable fields with no validation; ItemList collects
 * these and orders them by sortOrder. Several getters read a field under another name: getId
 * returns appId, getThumbnailUrl returns imageUrl and getSecondaryThumbnailUrl returns iconUrl.
 */
package jp.garvefen.oacentral.opcmain;

import java.util.Date;

/**
 * A plain holder. The icon file name and download URL are stored as strings exactly as set, and
 * releaseDate stays null until it is set.
 */
public class ContentItem {

	private String version;
	private String appId;
	private String description;
	private String author;
	private String path;
	private String fileName;
	private String iconFileName;
	private String downloadUrl;
	private String name;
	private String imageUrl;
	private String iconUrl;
	/**
	 * Defaults to 0, so items whose order is never set compare equal in ItemList's comparator and
	 * keep their insertion order, since Collections.sort is stable.
	 */
	private int sortOrder = 0;
	private Date releaseDate;

	/**
	 * A primitive, so it starts false; getEnabled boxes it back into a Boolean.
	 */
	private boolean enabled;	

	public ContentItem() {
	}

	public void validateEnabled(Boolean enabled) {
		enabled.booleanValue();
	}

	public String getDownloadUrl() {
		return this.downloadUrl;
	}

	public Boolean getEnabled() {
		return this.enabled;
	}

	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * Writes the same field as setVersion, so whichever of the two is called last decides what
	 * getVersion returns.
	 */
	public void setNote(String note) {
		this.version = note;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setIconFileName(String iconFileName) {
		this.iconFileName = iconFileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setRank(int rank) {
	}


	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getSortOrder() {
		return this.sortOrder;
	}

	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public String getPath() {
		return this.path;
	}

	public String getIconFileName() {
		return this.iconFileName;
	}

	public String getFileName() {
		return this.fileName;
	}

	public String getVersion() {
		return this.version;
	}

	public Date getReleaseDate() {
		return this.releaseDate;
	}

	/**
	 * Auto-unboxing makes a null argument throw NullPointerException here.
	 */
	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public String getAuthor() {
		return this.author;
	}

	public void setReleaseDate(Date releaseDate) {
		this.releaseDate = releaseDate;
	}

	public String getAppId() {
		return this.appId;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the same value as getAppId; there is no separate id field.
	 */
	public String getId() {
		return this.appId;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getThumbnailUrl() {
		return this.imageUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getSecondaryThumbnailUrl() {
		return this.iconUrl;
	}
}
