package org.lantelin.coffee_server.services.nntp.pub;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import org.lantelin.coffee_server.framework.CoffeeServiceException;
import org.lantelin.utility.SuperVector;

public abstract class  Message
    implements Serializable
{
    private String m_header[];
    
    private String m_body[];
    
    private long m_number;
    
    // Hashtable of header fields.
    private Hashtable m_fields;
    
    private Date m_date;
    
    //-------------------------------------------------------------------------
    // Field Constants
    // Notice that not all of these fields are actually header fields.
    //-------------------------------------------------------------------------
    public static final String AUTHOR =  "author";
    public static final String CONTROL =  "control";
    public static final String DATE =  "date";
    public static final String FROM =  "from";
    public static final String MESSAGE_ID =  "message-id";
    public static final String NEWSGROUPS =  "newsgroups";
    public static final String REFERENCES =  "references";
    public static final String SENDER =  "sender";
    public static final String SUBJECT =  "subject";
    public static final String BYTES =  "bytes";
    public static final String LINES =  "lines";
    public static final String UNKNOWN =  "author_unknown";
    
    public Message( long number)
    {
	m_number = number;
	m_header = null;
	m_body = null;
	m_fields = new Hashtable();
	// The date is the time this object is created, not the Date header.
	m_date = new Date();
    }
    
    // Get the date of the message
    public Date getDate()
    {
	return( m_date);
    }
    
    // Take the vector header and parse its fields.
    public void setHeader( Vector header)
    {
	m_header = new String[ header.size()];
	header.copyInto( m_header);
	
	this.parseHeader();
    }
    
    //-------------------------------------------------------------------------
    // charsToVector
    // Treat the buffer as one large string with embedded newline
    // characters.  Grab all strings from the buffer and chuck 'em
    // into a vector
    //-------------------------------------------------------------------------
    private SuperVector charsToVector( char[] buffer)
    {
	SuperVector lines = new SuperVector();
	
	int start = 0;
	
	for( int i = 0; i < buffer.length; i ++)
	{
	    if( buffer[ i] == '\n' )
	    {
		// This is a new line..
		lines.addElement( new String( buffer, start, i - start));
		// A newline is dropped and the next line starts after it; a trailing newline adds no empty
		// line.
		start = i + 1;
	    }
	}
	
	// A last line without a newline is still kept.
	if( start < buffer.length)
	    lines.addElement( new String( buffer, start, buffer.length - start));
	
	return( lines);
    }
    
    //-------------------------------------------------------------------------
    // Convert the string to a vector, by first converting to a char array.
    //-------------------------------------------------------------------------
    private Vector stringToVector( String data)
    {
	return( this.charsToVector( data.toCharArray()));
    }
    
    //-------------------------------------------------------------------------
    // Set the header with a string.
    //-------------------------------------------------------------------------
    public void setHeader( String data) 
    {
	this.setHeader( this.stringToVector( data));
    }
    
    // Take the string body and create the internal string array...
    public void setBody( Vector body)
    {
	m_body = new String[ body.size()];
	body.copyInto( m_body);
    }
    
    // set the body with a string
    public void setBody( String data) 
    {
	this.setBody( this.stringToVector( data));
    }
    
    // return true if this message is newer than the given date.
    public boolean isNewerThan( Date date)
    {
	// A null date counts as older than every message.
	return( (date == null) || m_date.after( date));
    }
    
    // return the indicated field for this message.
    public String getField( String name)
    {
	return( (String)m_fields.get( name));
    }
    
    // return the indicated field, or an empty string if it isn't set.
    public String getFieldAlways( String name)
    {
	String ret;
	
	ret = (String)m_fields.get( name);
	if( ret == null)
	    ret = "";
	    
	return( ret);
    }
    
    // Return the count of all the bytes which we contain
    public int getByteCount()
    {
	int ret = 0;
	
	// Counts two bytes per line for CRLF, plus one CRLF each for the blank line after the header
	// and the end of the body; one header line "a" and one body line "bc" give 2+3+4 = 9.
	ret = 2;  // header_cr and body_cr
	
	for( int i = 0; i < m_header.length; i ++)
	    ret += (m_header[ i].length() + 2);
	
	for( int i = 0; i < m_body.length; i ++)
	    ret += (m_body[ i].length() + 2);
	
	return( ret);
    }   
    
    // return the number of lines we have
    public int getLineCount()
    {
	// Counts body lines only.
	return( m_body.length);
    }
    
    public String[] getHeader() 
	throws CoffeeServiceException
    {
	return( m_header);
    }
    
    // return the message number for this message
    public long getNumber()
    {
	return( m_number);
    }
    
    // convert the given string array to a single string with cr in it..
    private String arrayToString( String buffer[])
    {
	StringBuffer tmp = new StringBuffer();
	    
	for( int i = 0; i < buffer.length; i ++)
	{
	    tmp.append( buffer[ i]);
	    tmp.append( "\n");
	}
	
	return( tmp.toString());
    }
    
    // return the header as a String
    public String getHeaderAsString()
	throws CoffeeServiceException
    {
	return( this.arrayToString( this.getHeader()));
    }
    
    public String[] getBody() 
	throws CoffeeServiceException
    {
	return( m_body);
    }
    
    public String getBodyAsString()
	throws CoffeeServiceException
    {
	return( this.arrayToString( this.getBody()));
    }
    
    //-------------------------------------------------------------------------
    // parseField
    // Given a line from the header, break it into it's parts at in the field
    // parts at the ":", and chuck the rest of the string into the string
    // buffer
    //-------------------------------------------------------------------------
    protected String parseField( StringBuffer buffer, String line)
    {
	String field;
	int colon;
	
	// find the colon and break
	colon = line.indexOf( ':');
	
	// Lines with no colon or a leading colon yield no field name.
	if( colon <= 0)
	    return( null);
	
	field = line.substring( 0, colon);
	++colon;
	
	// Skip past any whitespace in rest of string...
	while( colon < line.length() && line.charAt( colon ) == ' ')
	    ++ colon;
	
	buffer.append( line.substring( colon));
	
	return( field);
    }
    
    //-------------------------------------------------------------------------
    // addContinuation
    // Add the line as a continuation on the end of the given string buffer.
    // Leading whitespace is collapsed to the single character before the
    // first word, and the rest of the line is added as is...
    //-------------------------------------------------------------------------
    protected void addContinuation( StringBuffer buffer, String line)
    {
	int i;
	char t;
	
	// Find starting place for the substring operation
	for( i = 0; i < line.length(); i ++)
	{
	    t = line.charAt( i);
	    
	    if( t != ' ' && t != '\t')
	    {
		// i points at a right character -- at a word character
		// count back to a whitespace, and then add the substring
		// from here on out.
		buffer.append( line.substring( i-1));
		
		return;
	    }
	}
    }
    
    //-------------------------------------------------------------------------
    // addField
    // Grab the string that is in the string buffer and add it's trimmed
    // equivalent to the given field name in the m_fields hashtable
    //-------------------------------------------------------------------------
    protected void addField( String field, StringBuffer buffer)
    {
	// Keys are stored in lower case to match the field constants.
	field = field.toLowerCase();
	m_fields.put( field, buffer.toString().trim());
    }
    
    // Chuck an author field into the fields list..
    protected void setAuthor()
    {
	String from;
	
	// From wins over Sender; without either the author is the UNKNOWN marker.
	from = this.getField( FROM);
	if( from != null)
	{
	    m_fields.put( AUTHOR, from);
	    return;
	}
	
	from = this.getField( SENDER);
	if( from != null)
	{
	    m_fields.put( AUTHOR, from);
	    return;
	}
	
	m_fields.put( AUTHOR, UNKNOWN );
    }
    
    // use a static variable to store the local address..
    private static String s_localAddress;
    
    // return the local host name, looking it up once.
    private static synchronized String localAddress()
    {
	InetAddress addr;
	
	if( s_localAddress == null) 
	{
	    try 
	    { 
		addr = InetAddress.getLocalHost();
		
		s_localAddress = addr.getHostName();
		
		// Falls back to the text form of the address when there is no host name.
		if( s_localAddress == null)
		    s_localAddress = addr.toString();
	    }
	    catch( UnknownHostException ex) 
	    { 
		s_localAddress = "host.address.unknown"; 
	    }
	}
	
	return( s_localAddress);
    }
    
    // create a message id if the header didn't have one.
    protected void setMessageID()
    {
	String s;
	
	s = this.getField( MESSAGE_ID);
	
	if( s == null)
	    m_fields.put( MESSAGE_ID, createMessageID());
    }
    
    // always go through this to get a new random number.
    private static int nextRandomNumber()
    {
	// Every random draw is serialized on the shared generator.
	synchronized( s_random)
	{
	    return( s_random.nextInt());
	}
    }
    
    //-------------------------------------------------------------------------
    // createMessageID
    // This creates the message id which I like
    //-------------------------------------------------------------------------
    public static String createMessageID()
    {
	// Time and a random number in hex, then a fixed tag and the local host name inside angle
	// brackets.
	StringBuffer s = new StringBuffer();

	// <time.random.BC!JNews@hostname>

	s.append( "<" );
	s.append( Long.toHexString( System.currentTimeMillis() ));
	s.append( "." );
	s.append( Integer.toHexString( Message.nextRandomNumber() ));
	s.append( ".BC!JNews@" );
	s.append( localAddress());
	s.append(">" );

	return( s.toString() );
    }
    
    //-------------------------------------------------------------------------
    // setMessageID 
    // 
    // Sets the message ID to the given identity.
    //-------------------------------------------------------------------------
    public void setMessageID( String id)
    {
	m_fields.put( MESSAGE_ID, id);
    }
    
    //-------------------------------------------------------------------------
    // parseHeader
    // Given the buffer we contain, grab all the fields from buffer
    //-------------------------------------------------------------------------
    protected void parseHeader()
    {
	String field = null;
	String line;
	char firstChar;
	StringBuffer buffer = null;
	
	// Clear out the hashtable of old values..
	m_fields.clear();
	
	// Iterate through the header lines, and for each bit of information..
	for( int i = 0; i < m_header.length; i ++)
	{
	    line = m_header[ i];
	    
	    // An empty line, such as one after the last field, holds no field.
	    if( line.length() == 0)
		continue;
	    firstChar = line.charAt( 0);
	    
	    // Do a two step process here, we grab the continuation characters
	    // and once a continuation character is not seen, we add our field
	    // to the hashtable.
	    if( firstChar != ' ' && firstChar != '\t')
	    {
		if( field != null)
		    this.addField( field, buffer);
		
		buffer = new StringBuffer();
		field = this.parseField( buffer, line);
	    }
	    else
		this.addContinuation( buffer, line);
	}
	
	// chuck the last field in on the way out..
	if( field != null)
	    this.addField( field, buffer);
	
	// Chuck the author into the fields hashtable.
	this.setAuthor();
	
	// Must run after the fields are parsed, so only a missing Message-ID gets a generated one.
	this.setMessageID();
    }
    
    //-------------------------------------------------------------------------
    // isMessageID
    // returns true if the string starts with '<' and its first '>' is
    // the last character.
    //-------------------------------------------------------------------------
    public static boolean isMessageID( String input) 
    {
	if( input == null || input.length() == 0)
	    return( false);
	    
	if( input.charAt( 0 ) != '<' )
	    return( false);
	
	// True only when the first '>' is the last character, so "<a>b>" is rejected.
	return( input.indexOf( '>' ) == input.length() -1 );
    }
    
    // return the value of the message-id stored in the header.
    public final String messageId()
    {
	return( this.getField( Message.MESSAGE_ID));
    }
    
    // Message overview..
    public String messageOverview()
    {
	StringBuffer b;
	
	b = new StringBuffer();
	
	// Order must follow OVERVIEW_FIELDS_LIST; bytes and lines are appended after these tab
	// separated fields.
	for( int i = 0; i < Message.OVERVIEW_FIELD_KEYS.length; i ++)
	{
	    b.append( this.getFieldAlways( Message.OVERVIEW_FIELD_KEYS[ i]));
	    b.append( '\t');
	}	
	
	b.append( this.getByteCount());
	b.append( '\t');
	
	b.append( this.getLineCount());
	
	return( b.toString());
    }
    
    private static void writeArray( DataOutputStream strm, String[] array)
	throws IOException
    {
	// Writes the count first, then each entry as UTF; readArray expects the same layout.
	strm.writeInt( array.length);
	
	for( int i = 0; i < array.length; i ++)
	    strm.writeUTF( array[ i]);
    }
    
    private static Vector readArray( DataInputStream strm)
	throws IOException
    {
	int count;
	Vector ret;
	
	count = strm.readInt();
	
	ret = new Vector();
	
	for( int i = 0; i < count; i ++)
	    ret.addElement( strm.readUTF());
	    
	return( ret);
    }
    
    public abstract NewsGroup[] getNewsGroups()
	throws CoffeeServiceException;
    
    //-------------------------------------------------------------------------
    // Variables
    //-------------------------------------------------------------------------
    
    // random number generator
    private static Random s_random = new Random( System.currentTimeMillis());
    
    // These are the field names that we extract.
    private static final String[] OVERVIEW_FIELD_KEYS = { 
	    SUBJECT, AUTHOR, DATE, MESSAGE_ID, REFERENCES
    };
    
    // The field names of the overview format.
    public final static String[] OVERVIEW_FIELDS_LIST = {
	"Subject:", "Author:", "Date:", "Message-ID:", 
	"References:", "Bytes:", "Lines:"
    };
}
