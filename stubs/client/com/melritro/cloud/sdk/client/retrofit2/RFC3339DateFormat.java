// Stand-in for the generated OpenAPI client's date format, which cannot be had here.
package com.melritro.cloud.sdk.client.retrofit2;

import com.fasterxml.jackson.databind.util.StdDateFormat;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Writes and reads RFC 3339 timestamps in UTC by handing the work to Jackson's StdDateFormat.
 */
public class RFC3339DateFormat extends DateFormat {

    private final StdDateFormat fmt = new StdDateFormat().withColonInTimeZone(true);

    public RFC3339DateFormat() {
        // DateFormat's own methods need a calendar and a number format to be set.
        this.calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        this.numberFormat = new DecimalFormat();
    }

    @Override
    public StringBuffer format(final Date date, final StringBuffer toAppendTo, final FieldPosition fieldPosition) {
        return toAppendTo.append(fmt.format(date));
    }

    @Override
    public Date parse(final String source, final ParsePosition pos) {
        return fmt.parse(source, pos);
    }

    /**
     * Jackson clones the format for each use; a new instance keeps StdDateFormat unshared.
     */
    @Override
    public Object clone() {
        return new RFC3339DateFormat();
    }

}
