/*
 * Reads the shipped server configuration, writes it to a temporary file and reads that back, then
 * asserts the same values from both copies. It feeds broken texts to the parser and checker and
 * expects an HDLException whose message starts with the line number. It also checks that a parsed
 * statement written back with an indent reproduces the original text, including escaped quotes and
 * backslashes and a negative number.
 */
package org.lantelin.hdl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Test;
import org.lantelin.coffee_server.config.CoffeeServerConfigInfo;
import org.lantelin.coffee_server.config.ServiceConfigInfo;

public class HdlConfigTest {
    @Test
    public void configurationReadWrittenAndReadAgain() throws Exception {
        CoffeeServerConfigInfo config = CoffeeServerConfigInfo.readFromFile("conf/server.hdl");
        File copy = File.createTempFile("server", ".hdl");
        config.writeToFile(copy.getPath());
        CoffeeServerConfigInfo again = CoffeeServerConfigInfo.readFromFile(copy.getPath());
        // The same assertions run on the original and the reread copy, so writeToFile must keep
        // every one of these values.
        for (CoffeeServerConfigInfo c : new CoffeeServerConfigInfo[] { config, again }) {
            assertEquals(20, c.getNumThreads());
            assertEquals("News Server", c.getServerName());
            assertEquals("normal", c.getLogLevel());
            // The first service is the news service; 119 and 1119 are the two ports the test
            // server helper replaces.
            ServiceConfigInfo nntp = c.getServices()[0];
            assertEquals(119, nntp.getPort());
            assertEquals(1119, nntp.getAlternatePort());
            // The service's configuration block is searched by identifier token, and argument 0 of
            // its schema_filename statement is a string.
            assertEquals("conf/schema.hdl",
                    nntp.getConfiguration().child(Token.idToken("schema_filename")).argument(0).strValue());
        }
    }

    @Test
    public void brokenTextRejectedWithItsLine() throws Exception {
        // Parser errors come from parseString and checker errors from readFromHDL, as each
        // trailing note says; both must raise HDLException.
        String[] broken = {
            "begin server;\n  num_threads \"many\";\nend;\n",   // checker: wrong argument type
            "begin server;\n  num_threads 2 3;\nend;\n",        // checker: too many arguments
            "begin server;\n  threads 2;\nend;\n",              // checker: undeclared statement
            "begin server;\n  num_threads 2\nend;\n",           // parser: no ';' before end of input
            "begin server;\n  num_threads 2;\n",                // parser: no end
            "begin server;\nend;\nbegin server;\nend;\n",       // parser: two top-level statements
            "begin server;\n  name \"x\\\";\nend;\n",          // parser: string never closed
        };
        for (String text : broken) {
            try {
                CoffeeServerConfigInfo.readFromHDL(new Parser().parseString(text));
                fail("accepted: " + text);
            } catch (HDLException e) {
                // The expected message shape is digits, a colon, a space, then text, such as "2:
                // ...".
                assertTrue(e.getMessage(), e.getMessage().matches("\\d+: .*"));
            }
        }
        try {
            new SyntaxChecker(CoffeeServerConfigInfo.HDL_SYNTAX).checkSyntax(
                    new Parser().parseString("begin server;\n\n  log_level loud;\nend;\n"));
            fail();
        } catch (HDLException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("3: "));
        }
    }

    @Test
    public void writtenStatementParsesBackToTheSameTree() throws Exception {
        // The Java literal is the text begin a x "q\"uote\\" -7; so argument 0 is x, argument 1 is
        // a string with an escaped quote and backslash, and argument 2 is -7.
        String text = "begin a x \"q\\\"uote\\\\\" -7;\n   b;\n   begin c;\n   end;\nend;\n";
        Statement s = new Parser().parseString(text);
        java.io.StringWriter out = new java.io.StringWriter();
        // The empty string is the starting prefix and three spaces are added per nesting level,
        // matching the indent of b and c in the text.
        s.write(new java.io.PrintWriter(out), "", "   ");
        // Windows line ends are turned into \n so the comparison holds on any platform's line
        // separator.
        assertEquals(text, out.toString().replace("\r\n", "\n"));
        // strValue returns the string unescaped: q"uote\.
        assertEquals("q\"uote\\", s.argument(1).strValue());
        assertEquals(-7, s.argument(2).intValue());
    }
}
