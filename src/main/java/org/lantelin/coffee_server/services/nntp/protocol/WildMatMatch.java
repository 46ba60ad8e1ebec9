package org.lantelin.coffee_server.services.nntp.protocol;

import java.util.Vector;

// Interface for the match.
public abstract class WildMatMatch
{
    /**
     * True when a '*' came before this match in the expression.
     */
    private boolean m_isWildcard;

    // An end-of-string character, instead of a terminating null like the c.
    public static final char EOS = '|';
    
    public static WildMatMatch createMatch( char ch, boolean wildcard)
    {
	return( new MatchChar( ch, wildcard ));
    }
    
    public static WildMatMatch createMatch( char first, char last, boolean wildcard)
    {
	return( new MatchRange( first, last, wildcard));
    }
    
    public static WildMatMatch createMatch( boolean wildcard)
    {
	return( new MatchAny( wildcard));
    }
    
    public static WildMatMatch createMatch( boolean hats, Vector choices, boolean wildcard)
    {
	return( new MatchMulti( hats, choices, wildcard));
    }
    
    protected WildMatMatch( boolean wildcard)
    {
	m_isWildcard =  wildcard;
    }
    
    public abstract boolean match( char ch);
    
    public boolean isWildcard() 
    {
	return( m_isWildcard); 
    }

    private static class MatchRange extends WildMatMatch
    {
	private char m_first;

	private char m_last;

	MatchRange( char first, char last, boolean wildcard)
	{
	    super( wildcard);
	    m_first = first;
	    m_last = last;
	}

	public boolean match( char ch)
	{
	    // Inclusive on both ends, compared by char code.
	    return( ch >= m_first && ch <= m_last);
	}
    }

    private static class MatchChar extends WildMatMatch
    {
	private char m_char;
	
	MatchChar( char ch, boolean wildcard)
	{
	    super( wildcard);
	    m_char = ch;
	}
	
	public boolean match( char ch)
	{
	    return( m_char == ch);
	}
    }

    // In the C, the Match_any had to look for a null character at
    // the end of the string.  This was done to terminate the
    // string.  In the java, I'm marking the end of the string with a
    // special character, so that I can match up the
    // length of the strings nicely.
    private static class MatchAny extends WildMatMatch
    {
	private char m_char;
	
	MatchAny( boolean wildcard)
	{
	    super( wildcard);
	}
	
	/**
	 * Never matches EOS, so '?' cannot stand for the end of the string.
	 */
	public boolean match( char ch)
	{
	    // Test against WildMatMatch.EOS (a one character marker)
	    return( ch != EOS);
	}
    }

    // Matches any of a set of choices, or none of them when negated.
    private static class MatchMulti extends WildMatMatch
    {
	private boolean m_positive;

	private WildMatMatch[] m_choices;
	
	MatchMulti( boolean hats, Vector choices, boolean wildcard)
	{
	    super( wildcard);

	    m_choices = new WildMatMatch[ choices.size() ];
	    choices.copyInto( m_choices);

	    m_positive =  ! hats;
	}

	/**
	 * The first member that matches decides; with a leading '^' a member match rejects the
	 * character and no member match accepts it.
	 */
	public boolean match( char ch)
	{
	    for( int i = 0; i < m_choices.length; i ++)
	    {
		if( (m_choices[ i] ).match( ch))
		    return( m_positive);
	    }

	    return( !m_positive);
	}
    }
}
