/* Stand-in for the share SDK: what to share. */
package com.ut.share.business;

public class ShareContent {
    public String businessId;
    public String title;
    public String description;
    public String imageUrl;
    public String url;
}
