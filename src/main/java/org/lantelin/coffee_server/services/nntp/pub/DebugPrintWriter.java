package org.lantelin.coffee_server.services.nntp.pub;

import java.io.OutputStream;
import java.io.PrintWriter;

// A PrintWriter that also copies everything printed to a second stream.
public class DebugPrintWriter
    extends PrintWriter
{
    /**
     * Written to alongside the main stream; only the overridden print methods, flush and close
     * reach it.
     */
    PrintWriter m_out;
    
    public DebugPrintWriter( OutputStream out, OutputStream debug_out)
    {
	super( out);
	
	m_out = new PrintWriter( debug_out);
    }
    
    public void flush()
    {
	super.flush();
	
	m_out.flush();
    }
    
    public void close()
    {
	super.close();
	
	m_out.close();
    }
    
    public void print( String line)
    {
	super.print( line);
	m_out.print( line);
    }
    
    public void print( char ch[])
    {
	super.print( ch);
	m_out.print( ch);
    }
    
    public void print( char ch)
    {
	super.print( ch);
	m_out.print( ch);
    }

    public void print( int num)
    {
	super.print( num);
	m_out.print( num);
    }
}
