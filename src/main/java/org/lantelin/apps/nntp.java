/*
 * Command-line entry point: a first argument of server starts the server runtime and configure
 * runs the configuration tool, each given the remaining arguments. Any failure, including a
 * missing argument, prints a stack trace and exits with status 1.
 */
package org.lantelin.apps;

import org.lantelin.apps.clnews.configure.Main;
import org.lantelin.coffee_server.Run;

public class nntp
{
  /**
   * Returns a copy without the first element; needs at least one element.
   */
  private static String [] shift(String [] args)
  {
    String [] new_args = new String[args.length - 1];
    System.arraycopy(args, 1, new_args, 0, new_args.length);
    return new_args;
  }

  public static void main(String args[])
  {
    try
      {
        String cmd = args[0];
        String [] new_args = shift(args);
        if (cmd.equals("server"))
            Run.extended_main("CoffeeLink Open News Server 1.3", new_args);
        else if (cmd.equals("configure"))
            Main.main(new_args);
        else
            throw new Exception("invalid command line argument: " + cmd);
      }
    catch (Throwable T)
      {
        T.printStackTrace();
        System.exit(1);
      }
  }
}
