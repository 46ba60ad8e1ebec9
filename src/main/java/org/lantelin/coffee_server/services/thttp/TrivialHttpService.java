package org.lantelin.coffee_server.services.thttp;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.lantelin.coffee_server.config.ServiceConfigInfo;
import org.lantelin.coffee_server.framework.BasicCoffeeServiceManager;
import org.lantelin.coffee_server.framework.ClientRequest;
import org.lantelin.coffee_server.framework.CoffeeServer;
import org.lantelin.coffee_server.framework.CoffeeService;
import org.lantelin.coffee_server.framework.CoffeeServiceConfigBean;
import org.lantelin.coffee_server.framework.CoffeeServiceException;
import org.lantelin.utility.Misc;

/**
 * An example service for Coffee Server
 * 
 */                                                                         
public class TrivialHttpService extends BasicCoffeeServiceManager implements CoffeeService {
	private File     root;
	private static final boolean TRACE_ON = true;
	private static final String  DEFAULT_DIRECTORY = "http";
	
	public TrivialHttpService() throws IOException {
		this(DEFAULT_DIRECTORY);
	}
	
	public TrivialHttpService(String directory) throws IOException {
		super();
		
		this.root = new File(directory);
		if (!this.root.exists() || !this.root.isDirectory())
			throw new FileNotFoundException(directory);
		
		// Root is kept in canonical form so isChildOfRoot can compare it with canonical parents
		// using File.equals.
		this.root = new File(this.root.getCanonicalPath());
	}

	public void configure(ServiceConfigInfo sci) throws CoffeeServiceException {
		super.configure(sci);
	}
	
	public void serviceRequest(ClientRequest request) throws IOException, CoffeeServiceException {
		BufferedReader reader = null;
		BufferedWriter writer = null;
		
		try {
			reader = new BufferedReader(
					new InputStreamReader(request.getInputStream()));
			/*
			 * I/O failures while talking to the client are ignored;
			 * the streams and the request are closed regardless.
			 */
			try {
				writer = new BufferedWriter(
						new OutputStreamWriter(request.getOutputStream()));
				try {
					/*
					 * Get the request line.
					 */
					String requestLine = reader.readLine();
			    	// readLine returns null when the client closes before sending a line.
			    	if (requestLine == null)
			    		return;
			    	String requestUpper = requestLine.toUpperCase();
			    	
			    	if (TRACE_ON)
			    		trace("REQUEST: ", requestLine);
			    	
			    	if (!requestUpper.startsWith("GET ")) {
			    		error(writer, "501 Not implemented.");
			    		return;
			    	}

			    	// Any HTTP/1.x version passes: the suffix is rebuilt from the line's own final
			    	// character, so "GET / HTTP/1.0" and "GET / HTTP/1.1" both match while
			    	// "HTTP/2.0" does not.
			    	char last = requestUpper.charAt(requestUpper.length()-1);
			    	if (!requestUpper.endsWith(" HTTP/1."+last)) {
			    		error(writer, "400 Incompatible protocol version.");
			    		return;
			    	}
			    	
			    	/*
			    	 * Read through the headers.  This is nothing more than a
			    	 * stream drain.
			    	 */
			    	String header = reader.readLine();
			    	// Headers end at the first empty line, and their contents are ignored. A
			    	// stream that ends before that blank line makes readLine return null.
			    	while (header != null && header.length() > 0) {
			    		if (TRACE_ON)
				    		trace("HEADER: ", header);
			    		header = reader.readLine();
			    	}
			    	
			    	/*
			    	 * Determine the resource requested.  Leading slash
			    	 * gets stripped, and all slash characters are converted
			    	 * to the platform-specific character that is used to
			    	 * separate path name components.
			    	 */
			    	String uri = requestLine.substring(4, Math.max(4, requestLine.length()-9)).trim();
			    	
					if (TRACE_ON)
						trace("URI: ", uri);
			    	
			    	if (!isValidURI(uri)) {
			    		error(writer, "400 Requested URI not recognized.");
			    		return;
			    	}
			    	
			    	String resourceHandle;
			    	if (uri.length() == 1)
			    		resourceHandle = "index.html";
			    	else
			    		resourceHandle = uri.substring(1).replace('/', File.separatorChar);
			    	
					if (TRACE_ON)
						trace("URI: ", resourceHandle);
			    	
			    	/*
			    	 * Set up an object to represent the resource requested.
			    	 * If a directory was requested with a trailing separator,
			    	 * then tack on index.html.
			    	 */
			    	File resourcePath = new File(this.root, resourceHandle);
			    	// Only a trailing separator adds index.html. A bare directory name fails the
			    	// isFile check below and gets a 404.
			    	if (resourcePath.isDirectory() && resourceHandle.endsWith(File.separator))
			    		resourcePath = new File(resourcePath, "index.html");
			    	
					if (TRACE_ON) {
						trace("FILE: ", resourcePath.getPath());
						trace("PATH: ", resourcePath.getCanonicalPath());
					}
			    	
			    	/*
			    	 * Does the resource exist?
			    	 */
			    	if (!resourcePath.isFile()) {
			    		error(writer, "404 File not found.");
			    		return;
			    	}
			    	if (!resourcePath.canRead()) {
			    		error(writer, "403 File unreadable.");
			    		return;
			    	}

			    	/*
					 * Are we in a valid directory?
					 */
					File file = new File(resourcePath.getCanonicalPath());
					if (TRACE_ON) {
						trace("DEPTH: ", String.valueOf(determineDepth(resourceHandle)));
						trace("CHILD? ", isChildOfRoot(file) ? "yes" : "no");
					}
			    	// Both checks must pass. The depth count rejects relative climbs such as
			    	// "a/../../x", and the canonical ancestor walk rejects anything that resolves
			    	// outside root, including through links.
			    	if (determineDepth(resourceHandle) < 0 || !isChildOfRoot(file)) {
			    		error(writer, "403 Access not permitted.");
			    		return;
			    	}

			    	/*
			    	 * Access ok, return the file.
			    	 */
			    	writer.write("HTTP/1.0 200 OK\r\n");
			    	String type = getMIMEType(resourceHandle);
			    	if (type != null)
			    		writer.write("Content-type: "+type+"\r\n");
			    	// The headers go out through the writer; the file's bytes go to the stream
			    	// unchanged, so the count matches what is sent.
			    	writer.write("Content-length: "+file.length()+"\r\n");
			    	writer.write("\r\n");
			    	writer.flush();
			    	sendFile(request.getOutputStream(), file);
				} catch (IOException ioe) {
				} finally {
					// Flushing here sends a buffered error page or a partial response even after
					// an IOException has been caught.
					writer.flush();
					writer.close();
				}
			} catch (IOException ioe) {
			} finally {
				reader.close();
			}
		} finally {
			request.close();
		}
	}
	
	private String getMIMEType(String resource) {
		int lastDot = resource.lastIndexOf(".");
		// With lastDot > 0, a name that starts with a dot, such as ".html", is not matched. The
		// extension is compared without regard to case.
		if (lastDot > 0) {
			resource = resource.substring(lastDot+1).toLowerCase();
			if (resource.equals("html"))
				return "text/html";
			else if (resource.equals("gif"))
				return "image/gif";
			else if (resource.equals("jpg"))
				return "image/jpeg";
			else if (resource.equals("txt"))
				return "text/plain";
		}
		return null;
	}
	
	private void sendFile(OutputStream out, File file) throws IOException {
    	FileInputStream in = new FileInputStream(file);
		try {
			if (TRACE_ON)
	    		trace("WRITING: ", file.length()+" bytes");
		
			byte[] buffer = new byte[8192];
			int totalBytes = in.read(buffer);
			// FileInputStream.read returns -1 at end of file and never 0 for a non-empty buffer, so
			// this loop stops only at the end.
			while (totalBytes > 0) {
				out.write(buffer, 0, totalBytes);
				totalBytes = in.read(buffer);
			}
			
			if (TRACE_ON)
	    		trace("WRITING: ", "complete");
		} finally {
			in.close();
		}
	}

    private void error(Writer writer, String text) throws IOException {
    	writer.write("HTTP/1.0 "+text+"\r\n");
    	writer.write("Content-Type: text/html\r\n");
    	writer.write("\r\n");
    	writer.write("<HTML><HEAD>\r\n");
    	writer.write("<TITLE>Error Processing HTTP Request</TITLE>\r\n");
    	writer.write("</HEAD><BODY>\r\n");
    	writer.write("<H1>"+text+"</H1>\r\n");
    	writer.write("Your browser sent a request that\r\n");
    	writer.write("this server could not process.<P>\r\n");
    	writer.write("</BODY></HTML>\r\n");
		if (TRACE_ON)
    		trace("ERROR: ", text);
    }
 
	private boolean isValidURI(String uri) {
		char[] array = uri.toCharArray();
		if (array.length == 0 || array[0] != '/') {
			if (TRACE_ON)
	    		trace("REJECT: ", "first character wasn't /");
			return false;
		}
		// Only letters, digits, '/', '.', '_' and '-' are allowed. This excludes '%', '?', spaces
		// and backslashes, so no escapes or queries get through.
		for (int i=0; i<array.length; i++)
			if (!Character.isLetterOrDigit(array[i]) &&
				array[i] != '/' && array[i] != '.' && array[i] != '_' && array[i] != '-') {
				if (TRACE_ON)
		    		trace("REJECT: ", String.valueOf(array[i]));
				return false;
			}
		return true;
	}

    private void trace(String name, String value) {
		// Locking System.out keeps one trace line from interleaving with lines printed by other
		// request threads.
		synchronized (System.out) {
			System.out.print(Thread.currentThread().getName());
			System.out.print(": ");
			System.out.print(name);
			System.out.print(value);
			System.out.println();
		}
	}
   
    /**
     * <p>Determines the depth by which a file path differs from
     * the parent folder.  If the file is in the parent directory
     * the result will be 0, more if it is nested. If the depth is
     * negative, then the file path is outside of the parent
     * directory.</p>
     * @param path path to a resource relative to the parent directory
     * @return integer representing the depth of the resource from parent resource
     */
    private int determineDepth(String path) {
    	int depth = 0;
    	String[] parts = Misc.splitString(path, File.separatorChar);
    	// The last part is the file name, so it is left out of the count. Empty parts from doubled
    	// separators and "." parts are skipped; for "a/../../x" the depth is -1.
    	for (int i=0; i<(parts.length-1); i++) {
    		String part = parts[i];
    		if (part.equals(".") || part.length() == 0)
    			continue;
    		if (part.equals(".."))
    			depth--;
    		else
    			depth++;
    	}
    	return depth;
    }
    
    /**
     * Determines if a child is a part of the root hierarchy.
     * @param child child object
     * @return true if the child is a part of the root hierarchy
     */
    private boolean isChildOfRoot(File child) {
    	// Walks upward through every ancestor, so a file at any depth under root matches, while
    	// root itself never counts as its own child.
    	String parentName = child.getParent();
    	while (parentName != null) {
    		File cf = new File(parentName);
    		if (cf.equals(this.root))
    			return true;
    		parentName = cf.getParent();
    	}
    	return false;
    }
    
    public CoffeeService newServiceInstance() {
    	// The same instance serves every thread. Only root is kept per instance, and it is never
    	// changed after construction.
    	return this;
    }
    
    public CoffeeServiceConfigBean newConfigBeanInstance() {
    	return null;
    }
    
    public boolean hasConfigBean() {
    	return false;
    }
    
    public static void main(String[] argv) {
		try {
			String directory = DEFAULT_DIRECTORY;
			if (argv.length >= 1)
				directory = argv[0];
			
			// The default port is used when no second argument is given. A non-numeric value
			// throws and is printed below.
			int port = 5250;
			if (argv.length >= 2)
				port = Integer.parseInt(argv[1]);
			
			CoffeeServer server = new CoffeeServer();
			server.addMultiThreadedService("", port, port, new TrivialHttpService(directory));
			server.startup();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
