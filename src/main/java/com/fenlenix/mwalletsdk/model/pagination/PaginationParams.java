package com.fenlenix.mwalletsdk.model.pagination;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Describes parameters to be used with paginable operations.
 *
 */
public class PaginationParams {

    /**
     * The default format to apply for {@link Date} to {@link String} conversions.
     * <br/>Expected value: "yyyy/MM/dd"
     */
    public static final String DEFAULT_MOTIF_DATE_FORMAT = "yyyy/MM/dd";

    /**
     * -1 marks both paging fields as not applied. No range check is made, so 0 or any other
     * negative value is stored exactly as given.
     */
    private int pageSize = -1;
    private int pageNumber = -1;

    /**
     * null means no date bound. The String setters store the text as given and never check it
     * against DEFAULT_MOTIF_DATE_FORMAT.
     */
    private String dateFrom = null;
    private String dateTo = null;

    /**
     * Retrieves the page size (that is, the maximum number of returned items).
     *
     * @return Page size; -1 if not applied
     */
    public int getPageSize() {
        return pageSize;
    }

    /**
     * Sets the desired page size
     *
     * @param pageSize Requested page size; -1 to avoid using this feature
     * @return Current {@link PaginationParams} instance
     */
    public PaginationParams setPageSize(int pageSize) {
        this.pageSize = pageSize;
        return this;
    }

    /**
     * Retrieves the target page number
     *
     * @return Desired page number; -1 if not applied
     */
    public int getPageNumber() {
        return pageNumber;
    }

    /**
     * Sets the desired page number - to be coupled with {@link #setPageSize(int)}
     *
     * @param pageNumber Requested page number; -1 to avoid using this feature
     * @return Current {@link PaginationParams} instance
     */
    public PaginationParams setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
        return this;
    }

    /**
     * Gets the start date (in a formatted String) to consider during fetching entities between two dates
     * <br/>The string is a formatted {@link Date} according to {@link #DEFAULT_MOTIF_DATE_FORMAT}
     *
     * @return String (or null (if not applied)) representation of {@link Date} to perform fetching between two dates
     */
    public String getDateFrom() {
        return dateFrom;
    }

    /**
     * Sets the String-formatted {@link Date} to apply when querying entities with specific dates.
     * <p>This is the start date to be applied during queries - leave it {@code null} if you do not wish to apply time restrictions</p>
     *
     * @param dateFrom String format; optional
     * @return Current {@link PaginationParams} instance
     */
    public PaginationParams setDateFrom(String dateFrom) {
        this.dateFrom = dateFrom;
        return this;
    }

    /**
     * Sets the String-formatted {@link Date} to apply when querying entities with specific dates.
     * <p>The given {@link Date} object will be automatically formatted according to {@link #DEFAULT_MOTIF_DATE_FORMAT}</p>
     * <p>This is the start date to be applied during queries</p>
     *
     * @param dateFrom Date object; must not be {@code null}
     * @return Current {@link PaginationParams} instance
     */
    public PaginationParams setDateFrom(Date dateFrom) {
        // The time of day is dropped by the format, so a Date bound only ever has day precision.
        return setDateFrom(applyFormat(dateFrom));
    }

    /**
     * A new SimpleDateFormat is built on each call because that class is not thread-safe and must
     * not be shared. It uses the JVM default time zone. Month and day are padded to two digits, so
     * day 5 becomes "05". A null date makes format throw.
     */
    private static String applyFormat(Date date) {
        return new SimpleDateFormat(DEFAULT_MOTIF_DATE_FORMAT).format(date);
    }

    /**
     * Gets the end date (in a formatted String) to consider during fetching entities between two dates
     * <br/>The string is a formatted {@link Date} according to {@link #DEFAULT_MOTIF_DATE_FORMAT}
     *
     * @return String (or null (if not applied)) representation of {@link Date} to perform fetching between two dates
     */
    public String getDateTo() {
        return dateTo;
    }

    /**
     * Sets the String-formatted {@link Date} to apply when querying entities with specific dates.
     * <p>This is the end date to be applied during queries - leave it {@code null} if you do not wish to apply time restrictions</p>
     *
     * @param dateTo String format; optional
     * @return Current {@link PaginationParams} instance
     */
    public PaginationParams setDateTo(String dateTo) {
        this.dateTo = dateTo;
        return this;
    }

    /**
     * Sets the String-formatted {@link Date} to apply when querying entities with specific dates.
     * <p>The given {@link Date} object will be automatically formatted according to {@link #DEFAULT_MOTIF_DATE_FORMAT}</p>
     * <p>This is the end date to be applied during queries</p>
     *
     * @param dateTo Date object; must not be {@code null}
     * @return Current {@link PaginationParams} instance
     */
    public PaginationParams setDateTo(Date dateTo) {
        return setDateTo(applyFormat(dateTo));
    }

    /**
     * All defaults: page size and page number are -1 and both dates are null, so no paging and no
     * date bounds apply.
     */
    public static PaginationParams empty() {
        return new PaginationParams();
    }
}
