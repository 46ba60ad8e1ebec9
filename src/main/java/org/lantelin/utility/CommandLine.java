/*
 * Parses leading option arguments against keys registered beforehand as int, string or flag
 * options, storing each parsed value on its Option record in a shared table. parse clears earlier
 * values, walks the arguments with either the Unix grouped syntax or one key per argument, and
 * returns where the non-option arguments begin; the getters are read afterwards. A flag counts as
 * set when its value is non-null.
 */
package org.lantelin.utility;

import java.util.Enumeration;
import java.util.Hashtable;

/** Utility class for parsing command lines with the standard forms.
*/  
public class CommandLine {

    // Instance Variables
    private boolean m_unixStyle;
    /**
     * Maps each key text to its Option; a key registered twice keeps only the later type.
     */
    private Hashtable m_options;

    // NOTE:  The values of m_options are created with the control type.

    public CommandLine(boolean unixStyle)
    {
        m_unixStyle = unixStyle;
        m_options = new SuperHashtable();
    }
    
    private class Option {
        String text;
        int type;
        /**
         * Null means the option was not given on the last parse; flags get a placeholder object.
         */
        Object value;
        
        Option(String text, int type)
        {
            this.text = text;
            this.type = type;
            this.value = null;
        }
    }
    
    private static final int INT_OPT = 0;       // -key value
    private static final int STRING_OPT = 1;    // -key value
    private static final int FLAG_OPT = 2;      // -key

    public void addIntOption(String key)
    {
        m_options.put(key, new Option(key, INT_OPT));
    }

    public void addStringOption(String key)
    {
        m_options.put(key, new Option(key, STRING_OPT));
    }

    public void addFlagOption(String key)
    {
        m_options.put(key, new Option(key, FLAG_OPT));
    }
    
    private void clearOptions()
    {
        Enumeration e = m_options.elements();
        while(e.hasMoreElements()) {
            Option opt = (Option)e.nextElement();
            opt.value = null;
        }
    }

    // Parse a Unix style group of options.
    private int parseUnix(String[] args, int index, 
            char[] argChars) throws Failed
    {
        for(int i=1;i<argChars.length;++i) {
            // Each letter of the group is a key, so "-abc" gives keys "a", "b" and "c"; unknown
            // keys fail.
            String option = new String(argChars, i, 1);
            Option opt = (Option)m_options.get(option);
            if(opt == null) {
                throw new Failed(index, option); 
            }
            if(opt.type == FLAG_OPT) {
                opt.value = new Object();
            } else {
                // For a value option the rest of the group is its value, so "-n5" yields "5";
                // setting i to the length ends the group, and an empty remainder, as in "-n 5",
                // takes the next argument instead.
                String value = new String(argChars, i+1, 
                        argChars.length - (i+1));
                i = argChars.length;
                if(value.length() == 0) {
                    ++index;
                    value = args[index];
                }
                if(opt.type == INT_OPT) {
                    // Integer.parseInt throws NumberFormatException on non-numeric text.
                    opt.value = new Integer(Integer.parseInt(value));
                } else {
                    opt.value = value;
                }
            }
        }
        return index;
    }

    // Parse a -key option or a -key value option.
    private int parseNormal(String[] args, int index, 
            char[] argChars) throws Failed
    {
        // The whole text after the dash is the key, so "-name" looks up "name".
        String option = new String(argChars, 1, argChars.length - 1);
        Option opt = (Option)m_options.get(option);
        if(opt == null) {
            throw new Failed(index, option); 
        }
        if(opt.type == FLAG_OPT) {
            opt.value = new Object();
        } else {
            // The value is the following argument; returning its index makes parse's loop skip it.
            ++index;
            String value = args[index];
            if(opt.type == INT_OPT) {
                opt.value = new Integer(Integer.parseInt(value));
            } else {
                opt.value = value;
            }
        }
        return index;
    }

    public int parse(String[] args) throws Failed
    {
        // Values from an earlier parse are reset so the same instance can parse again.
        clearOptions();
        for(int i=0;i<args.length;++i) {
            char[] argChars = args[i].toCharArray();
            // Stops at the first argument not starting with a dash and returns its index;
            // {"-v","file"} returns 1 with flag v set.
            if(argChars[0] != '-') {
                return i;
            }
            // "--" ends the options, and the index after it is the first non-option argument.
            if(argChars.length == 2 && argChars[1] == '-') {
                return i+1;
            }
            if(m_unixStyle) {
                i = parseUnix(args, i, argChars);    
            } else {
                i = parseNormal(args, i, argChars);    
            }
        }
        // Every argument was an option.
        return args.length;
    }
    
    public boolean getFlag(String key, boolean defaultValue)
    {
        Option opt = (Option)m_options.get(key);
        return (opt == null)?defaultValue:(opt.value != null);
    }

    public String getString(String key, String defaultValue)
    {
        Option opt = (Option)m_options.get(key);
        // Returns null, not the default, when the key is registered but was absent from the last
        // parse.
        return (opt == null)?defaultValue:((String)opt.value);
    }

    public int getInt(String key, int defaultValue)
    {
        Option opt = (Option)m_options.get(key);
        // Unlike getString, a registered but absent int option falls back to the default.
        return (opt == null || opt.value == null)?defaultValue:(((Integer)opt.value).intValue());
    }
}
