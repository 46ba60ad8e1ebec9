package org.lantelin.coffee_server.services.nntp.protocol;

import java.io.IOException;

// Copies news articles from a source server to a destination server.
public class transfer
{ 
    private ServerConnection m_src;
    
    private ServerConnection m_dst;
    
    transfer( String src_machine, int src_port, 
	      String dst_machine, int dst_port)
	throws IOException
    {
	m_src = new ServerConnection();
	m_src.setHost( src_machine, src_port);
	
	m_dst = new ServerConnection();
	m_dst.setHost( dst_machine, dst_port);
	// The destination login comes from the settings transfer.user and transfer.password.
	m_dst.setIdentity( System.getProperty( "transfer.user", "admin"),
			   System.getProperty( "transfer.password", "admin"));
    }
    
    // Transfers an article using stat and post instead of ihave.
    private void transferUsingStat( String message_id)
	throws IOException 
    {
	String msgid;
	String[] body;
	
	// Ask the dst machine whether it has the message.
	msgid = m_dst.stat( message_id, null);
	
	// A non-null id means the destination already has the article, so nothing is sent.
	if( msgid != null)
	    return;
	
	// Otherwise, it doesn't exist here.  Get it article the hard way..
	body = m_src.article();
	
	// Send it to the machine by posting.
	m_dst.post( body);
    }
    
    // Uses the ihave/sihave protocol to transfer an article from the
    // source to the destination.
    private void transferUsingIHave( String msgid, boolean want_article) 
	throws IOException 
    {
	String[] body;

	// ask to see if it needs to be transfered
	if( m_dst.ihaveQuery( msgid) )
	{
	    // get it from the source, by its id: no group need be selected
	    body = m_src.readMessage( msgid);

	    // send it to the dest
	    m_dst.ihaveSend( body);
	}
    }
    
    // Update teh news between the various newsgroup.
    private void transferNews( String[] news_groups)
	throws IOException
    {
	String msgid;
	int i;
	
	for( i = 0; i < news_groups.length; i ++)
	{
	    // Select the group on both machines.
	    m_src.setGroup( news_groups[ i] );
	    // The return value is ignored here; go has already created missing groups.
	    m_dst.setGroup( news_groups[ i] );
	    
	    msgid = m_src.stat();
	    
	    // Walks the source group from its current article until nextMessageId returns null.
	    while( msgid != null)
	    {
		transferUsingIHave( msgid, false);
		
		// Get the next one, please.
		msgid = m_src.nextMessageId();
	    }
	}
    }
    
    // Update the news between source and destination machine, 
    // continueing at the given time..
    private void updateNews( String news_group, String date, String time)
	throws IOException
    {
	String[] msgids;
	
	// This returns an array of message ids.
	msgids = m_src.newNews( news_group, date + " " + time);
	
	// Now for each of those ids, decide if we want to transfer 'em..
	for( int i = 0; i < msgids.length; i ++)
	    transferUsingIHave( msgids[ i], true);
    }
    
    // Creates the newsgroup on the destination with a control message.
    private void createNewsGroup( String news_group)
	throws IOException
    {
	String[] body;
	
	body = new String[ 4];
	body[ 0] = "From: transfer_program";
	body[ 1] = "Newsgroups: " + news_group;
	body[ 2] = "Control: newgroup " + news_group;
	body[ 3] = "";
	
	m_dst.post( body);
    }
    
    // Grab all the groups that correspond to this pattern..
    private String[] getGroups( String groups_pattern)
	throws IOException
    {
	String[] ret;
	
	// Without '*' the pattern is used as one literal group name and the source is not asked for a
	// listing.
	if( groups_pattern.indexOf( '*') == -1)
	{
	    ret = new String[ 1];
	    ret[ 0] = groups_pattern;
	}
	else
	    ret = m_src.listNewsGroupNames( groups_pattern);
	
	return( ret);
    }
    
    // this is what actually transfers the article between the machines.
    // When groups_pattern is "*", copy all articles in all newsgroup....
    void go( String groups_pattern, String date, String time) 
	throws IOException
    {
	String[] groups;

	// Grab all the groups that correspond to this pattern..
	groups = this.getGroups( groups_pattern);
	
	for( int i = 0; i < groups.length; i ++)
	{
	    // See if there's a group of that name, and create it in the
	    // target machine if it doesn't exist.
	    if( m_dst.setGroup( groups[ i]) == false)
		this.createNewsGroup( groups[ i]);

	    // Update the news of this group, by date or not...
	    if( date == null)
		this.transferNews( new String[] { groups[ i] });
	    else
		this.updateNews( groups[ i], date, time);
	}

	// Tell the servers it's done..
	m_src.quit();
	m_dst.quit();
    }


    // call us with the source and destination machines...
    public static void main( String args[])
	throws IOException
    {
	String date, time;
	String src_machine, dst_machine;
	int src_port, dst_port;
	String groups_pattern;
	
	// Check arguments
	date = time = null;

	// Seven arguments add a date and time for an incremental transfer; five copy everything.
	if( args.length == 7)
	{
	    date = args[ 5];
	    time = args[ 6];
	}
	else if( args.length != 5)
	{
	    System.err.println( 
		"usage: source_host source_port dest_host dest_port pattern [date time]");
	    
	    System.exit( 1);
	}
	
	// Grab the source/destination
	src_machine = args[0];
	src_port = Integer.parseInt( args[1] );
	dst_machine = args[2];
	dst_port = Integer.parseInt( args[3] );
	
	groups_pattern = args[ 4];

	// Run the transfer machine
	new transfer( src_machine, src_port, dst_machine, dst_port).go( 
	   groups_pattern, date, time);	
    }
}
