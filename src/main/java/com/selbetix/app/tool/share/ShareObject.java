/*
 * Holds the title, link, image link and description of one item to share.
 */
package com.selbetix.app.tool.share;

import com.selbetix.app.data.DataConest;
import com.selbetix.app.mobel.Content;

public class ShareObject {
    public String title;
    public String url;
    public String urlImage;
    public String dec;

    public ShareObject(String title, String url, String urlimage, String dec) {
        this.title = title;
        this.url = url;
        this.urlImage = urlimage;
        this.dec = dec;
    }

    /**
     * Only the title is read from content; the link is DataConest.SHAREURL, the id and a slash, so
     * id 42 ends in "42/".
     */
    public static ShareObject createFrom(Content content, int id, String imageurl, String dec) {
        return new ShareObject(content.getTitle(), DataConest.SHAREURL + id + "/", imageurl, dec);
    }
}
