package org.lantelin.coffee_server.services.nntp.protocol;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Vector;

// Compiles a wildmat expression into a list of matches and tests strings against it.
public class WildMat
{
    private String m_expression;
    
    private WildMatMatch[] m_wildmats;
    
    private char[] m_chars;

    private static final boolean DEBUG = false;
    
    public WildMat( String expression)
    {
	this.compile( expression);
    }

    // So here's the basic idea.  While scanning through the searchstr,
    // we'll build up an "matches" array in parallel which contains
    // the matching routines for the characters we process.  It also
    // puts the wildcard bit into the match object in a general way,
    // which is very very nice.
    public synchronized void compile( String expr)
    {
	// Let's put the expression into a character array.
	m_expression = expr;
	this.setChars( expr);

	// Each call to the private compile consumes one element of the expression (or a '*' plus the
	// element after it) and returns the index just past it.
	Vector matches = new Vector();
	int i = 0;
	while ( i < m_chars.length)
	{
	    // The EOS marker appended by setChars is compiled too, so every expression ends with a
	    // literal EOS match.
	    i = this.compile( i, matches, false);
	}
	
	// .. and store them back into the object ..
	m_wildmats = new WildMatMatch[ matches.size() ];
	matches.copyInto( m_wildmats);
	// The characters are no longer needed.
	m_chars = null;
    }

    // Compile a single match.  If we're doing a wildcard match, set that up
    private int compile( int index, Vector matches, boolean wildcard)
    {
	// The parsing needs to be context sensitive.  Fortunatly, we
	// have a nice character array with ready access.
	char ch = m_chars[ index];
	
	switch( ch ) 
	{
	  case '*': 
	    // A '*' emits no match of its own; it marks the next match as a wildcard, so "*a" becomes
	    // one wildcard MatchChar for 'a'.
	    return this.compile(  ++index, matches, true);
	    
	  case '?': 
	  {
	      matches.addElement( WildMatMatch.createMatch( wildcard) );
	      
	      return( index + 1);
	  }
	  case '[':
	  {
	      // Parsing a choice..
	      return( this.compileChoice( ++index, matches, wildcard) );
	  }
	  // A backslash reads the following character literally and consumes two positions.
	  case '\\':
	  {
	      // The escaped character is matched literally.
	      matches.addElement( WildMatMatch.createMatch( m_chars[ index + 1], wildcard));
	      
	      return( index + 2);
	  }    
	  default:
	  {
	      matches.addElement( WildMatMatch.createMatch( ch, wildcard));
	      
	      return( index + 1);
	  }
	}
    }
    
    // Compile a bracketed set of choices.  Make sure to get the
    // wildcard argument just right!
    private int compileChoice( int index, Vector matches, boolean wildcard)
    {
	char ch;
	Vector choices;
	boolean hats = false;
	
	choices = new Vector();

	// Check for special first characters..
	if( m_chars[ index] == '^')
	{ 
	    hats = true;
	    index ++;
	}

	// A ']' right after '[' or '[^' is a member of the set, not its end, so "[]a]" matches ']' or
	// 'a'.
	if( m_chars[ index] == ']')
	{
	    choices.addElement( WildMatMatch.createMatch( ']', false));
	    index ++;
	}

	// A leading hyphen is taken literally.
	if( m_chars[ index] == '-')
	{
	    choices.addElement( WildMatMatch.createMatch( '-', false));
	    index ++;
	}

	// The choice is parsed..
	while( true)
	{
	    ch = m_chars[ index];
	    
	    // A set that is never closed ends at the end marker, which is left to be compiled.
	    if (ch == ']' || index == m_chars.length - 1) 
		break;
	    
	    // A hyphen forms a range only when a character follows it before ']'; "[a-]" is 'a' and a
	    // literal '-'.
	    if (m_chars[ index + 1] == '-' && index + 2 < m_chars.length - 1 && m_chars[ index + 2] != ']')
	    {
		choices.addElement( WildMatMatch.createMatch( ch, m_chars[ index + 2], false));
		index += 3;
	    }
	    else 
	    {
		// Single character.
		choices.addElement( WildMatMatch.createMatch( ch, false));
		index ++;
	    }
	}

	// The wildcard flag goes on the whole set, not on its members, which are all created as
	// non-wildcards.
	matches.addElement( WildMatMatch.createMatch( hats, choices, wildcard));

	// Skip past the closing bracket.
	return( ch == ']' ? index + 1 : index);
    }

    // Set the internal character array.
    private void setChars( String str)
    {
	// One extra slot holds EOS, so expression and string both end in the same marker and can be
	// consumed together.
	m_chars = new char[ str.length() + 1];

	// Grab all the characters..
	str.getChars( 0, str.length(), m_chars, 0);

	// Terminate with the end-of-string marker, which MatchAny
	// never matches.
	m_chars[ m_chars.length - 1] = WildMatMatch.EOS;      
    }
    
    private boolean match_normal( int match_index, int char_index)
    {
	return( (m_wildmats[ match_index] ).match( m_chars[ char_index]));
    }
    
    // Try every position where the wildcard match succeeds and match
    // the rest of the expression from the following character.
    private boolean match_wildcard( int match_index, int char_index)
    {
	WildMatMatch match = m_wildmats[ match_index];
	
	while( char_index < m_chars.length)
	{
	    // A wildcard consumes every character up to and including the first one its own match
	    // accepts, then the rest of the expression is tried from the next position; "*a" on "bba"
	    // skips "bb" and matches 'a'.
	    if( match.match( m_chars[ char_index] ) && this.match( match_index + 1, char_index + 1))
		return( true);

	    ++ char_index;
	}
	
	return( false);
    }

    private void status( String str, int match_index, int char_index)
    {
	System.out.println( str);
	
	System.out.print( "match_index : ");
	
	System.out.print( match_index);

	System.out.print( " of ");

	System.out.println( m_wildmats.length);
	
	System.out.print( "char_index : ");
	
	System.out.print( char_index);

	System.out.print( " of ");
	
	System.out.println( m_chars.length);
	
    }
    
    /**
     * Both index sequences end in EOS, so a full match consumes them in step and ends with both
     * indices at their lengths.
     */
    private boolean match( int match_index, int char_index)
    {
	while( true)
	{
	    // check both indices for termination
	    if( (match_index == m_wildmats.length) || (char_index == m_chars.length) )
		break;

	    if( m_wildmats[ match_index] .isWildcard() )
	    {
		return( this.match_wildcard( match_index, char_index));
	    }
	    else if( !match_normal( match_index, char_index))
		return( false);

	    // Continue from here..
	    match_index ++;
	    char_index ++;
	}

	// Only a match if both the expression and the string are used up.
	return( m_wildmats.length <= match_index && m_chars.length <= char_index);
    }

    // Match with a string.  We set up the characters of the string
    // we'll match, and call off to the index based matches.
    public synchronized boolean match( String str)
    {
	boolean ret;
	try 
	{
	    // setChars reuses m_chars, which compile also uses; both methods are synchronized so a
	    // match cannot run during a compile.
	    this.setChars( str);
	    ret = this.match( 0, 0);
	}
	finally
	{
	    // Cleared even when matching throws, so no subject string stays referenced.
	    m_chars =  null;
	}
	
	return( ret);
    }
    
    public static void main( String args[] )
    {
	WildMat mat;
	String line;
	
	if( args.length != 1)
	{
	    System.err.println( "usage: <class> expression");
	    System.exit( 1);
	}
	
	// Just run ourself on system input.
	try 
	{
	    mat = new WildMat( args[ 0]);
	    
	    BufferedReader reader = new BufferedReader( new InputStreamReader( System.in));

	    line = reader.readLine();
	    
	    while( line != null)
	    {
		if( mat.match( line)) 
		    System.out.println( line);

		line = reader.readLine();
	    }
	}
	catch( Exception e)
	{
	    e.printStackTrace();
	}
    }

    public String getExpression()
    {
	return( m_expression);
    }
}
