/*
 * Plain data holder for one advert record: its ids, show type, start, end and show times, picture
 * path and two links.
 */
package com.bridarex.baselib.database.entity;

public class AdvertEntity {

    public long _id;
    public long showType;
    public long startTime;
    public long endTime;
    public long showTime;
    public String picPath;
    public String picLink;
    public String pageLink;
    public String advertId;

}
