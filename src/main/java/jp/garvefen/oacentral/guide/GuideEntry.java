/*
 * Serializable holder for one guide entry: a title and text that are set together, plus an
 * optional note and caption that start as null; isValid is true only when both title and text are
 * non-null and non-empty.
 */
package jp.garvefen.oacentral.guide;

import java.io.Serializable;

public class GuideEntry implements Serializable
{
	public String title;
	public String text;
	public String note = null;
	public String caption = null;

	public void setCaption(String newCaption)
	{
		caption = newCaption;
	}
	public void setNote(String newNote)
	{
		note = newNote;
	}
	public String getText()
	{
		return text;
	}
	public String getNote()
	{
		return note;
	}
	public Boolean isValid()
	{
		Boolean result = false;
		if((title != null) && !title.isEmpty() && (text != null) && !text.isEmpty())
			result = true;

		return result;
	}
	public String getCaption()
	{
		return caption;
	}
	public String getTitle()
	{
		return title;
	}
	public void setTitleAndText(final String newTitle, final String newText)
	{
		this.title = newTitle;
		this.text = newText;
	}
}
