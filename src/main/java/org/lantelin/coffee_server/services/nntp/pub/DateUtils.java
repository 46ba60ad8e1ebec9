package org.lantelin.coffee_server.services.nntp.pub;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.lantelin.coffee_server.framework.CoffeeServiceException;

// Conversions between dates and the date strings used by the news service.
public abstract class DateUtils
{
    // String info for the dates/times
    public static final int DATE_LEN = 14;
    
    public static String now()
    {
	return( DateUtils.dateToString( new Date() ));
    }
    
    // Date formatter, well synchronized date formatter
    public synchronized static String dateToString( Date date)
    {
	// SimpleDateFormat is not thread safe, so access goes through a synchronized static method.
	return( DateUtils.s_format.format( date));
    }
    
    // NNTP standard formatter, again synchronized
    public synchronized static String dateToNntpString( Date date) 
    {
	return( DateUtils.s_nntpFormat.format( date));
    }
    
    // string to date
    public static Date stringToDate( String date_str)
	throws CoffeeServiceException
    {
	Calendar cal;
	
	cal = Calendar.getInstance();
	try
	{
	    // Expects at least 14 digits as yyyyMMddhhmmss; the month is made 0 based for Calendar, so
	    // "20240131235959" gives January 31.
	    cal.set( 
	        Integer.parseInt( date_str.substring( 0, 4)),
		Integer.parseInt( date_str.substring( 4, 6)) - 1,
		Integer.parseInt( date_str.substring( 6, 8)),
		Integer.parseInt( date_str.substring( 8, 10)),
		Integer.parseInt( date_str.substring( 10, 12)),
		Integer.parseInt( date_str.substring( 12, 14)));
	}
	catch( Exception e)
	{
	    // Short or non-numeric input becomes a CoffeeServiceException.
	    throw new CoffeeServiceException( "invalid date: " + date_str + ": " + e.getMessage());
	}
	
	return( cal.getTime());
    }
    
    // Grab the date that was n days ago
    public static Date nDaysAgo( int days)
    {
	Calendar cal;
	
	cal = Calendar.getInstance();
	// A negative argument gives a date in the future.
	cal.add( Calendar.DATE, -days);

	return( cal.getTime());
    }
    
    // grab the date nDays ago in date string form
    public static String nDaysAgoString( int days)
    {
	return( DateUtils.dateToString( DateUtils.nDaysAgo( days) ));
    }
    
    public final static SimpleDateFormat s_format = new SimpleDateFormat( "yyyyMMddHHmmss");
    
    public final static SimpleDateFormat s_nntpFormat = 
	new SimpleDateFormat( "EEE, dd MMM yyyy HH:mm:ss zzz");

    // Some magic dates
    public final static String ZERO_DATE_STRING = "00000000000000";
    /**
     * All-nines sorts after every real 14 digit date string.
     */
    public final static String INFINITE_DATE_STRING =  "99999999999999";
}
