package org.lantelin.hdl;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

/**
 * This class provides syntax checking for source files used 
 * by <code>Parser</code>.  Parsed statements are passed to
 * <code>checkSyntax</code> to validate them against the
 * syntax declarations.
 *
 * <p>A syntax declaration has the following 
 * structure:</p>
 *
 * <pre>
 * language <b>language-name</b> {
 *    <i>&lt;declarations&gt;</i>
 * }.
 * </pre>
 *
 * <p>Declarations consist of statement, block and unchecked declarations.
 * Statement declarations have the following syntax.</p>
 *
 * <pre>
 * statement <b>statement-name</b> {
 *   args <b>min max flags...</b>;
 *   table {
 *     ...
 *   }
 * }.
 *
 * OR
 *
 * unchecked <b>statement-name</b>;
 * </pre>
 *
 * <p>The statements have the following requirements:</p>
 *
 * <ul>
 * <li>The <code>min</code> and <code>max</code> arguments are integers and
 *     must both be specified.</li>
 * <li><code>min</code> flags follow them, or <code>min + 1</code> flags
 *     when <code>max</code> is greater than <code>min</code>.</li>
 * <li>The <code>args</code> statement must be the first child statement.</li>
 * <li>The <code>flags</code> arguments can be one of the following:</li>
 *     <ul>
 *     <li><code>int</code>
 *     <li><code>string</code>
 *     <li><code>table</code>
 *     <li><code>id</code> followed by name
 *     <li><code>anyid</code></li>
 *     </ul>
 * <li>Each <code>table</code> flag requires a <code>table</code> child
 *     statement following the <code>args</code> statement, in the same
 *     order as the flags.</li>
 * <li>A statement declaration can only contain the <code>args</code> and
 *     <code>table</code> statements.</li>
 * <li><code>unchecked</code> indicates that no checks are performed on
 *     enclosed tokens.</li>
 * </ul>
 *
 * <p>Block declarations specify the structure for defining blocks.
 * They have the following form:</p>
 *
 * <pre>
 * block <b>block-name</b> [recursive] {
 *   <i>&lt;block contents declaration&gt;</i>
 * }.
 * </pre>
 *
 * <p>The &lt;block contents declaration&gt; starts with an
 * <code>args</code> statement and its <code>table</code> statements,
 * followed by <code>statement</code>, <code>block</code> and
 * <code>unchecked</code> declarations.  The <code>recursive</code>
 * flag allows the block to contain itself.</p>
 *
 * <p><code>table</code> statements have the following form:</p>
 *
 * <pre>
 * table {
 *   <b>token list</b>...
 * };
 * </pre>
 *
 * <p>The table statement can include <code>int</code>, <code>string</code>
 * and <code>anyid</code> tokens. However, when an <code>id</code> token is
 * encountered, an identifier name must follow it.</p>
 */
public class SyntaxChecker
{
   /**
    * Constructs a syntax checker from syntax declarations contained in text.
    *
    * @param text   Syntax declarations.
    *
    * @exception HDLException         Thrown when an error occurs in the syntax declaration.
    * @exception IOException          Thrown when the syntax declarations cannot be read.
    */
   public SyntaxChecker(String text)
      throws HDLException, IOException
   {
      initFromSyntaxTree(new Parser().parseString(text));
   }

   /**
    * Constructs a syntax checker from syntax declarations contained in file.
    *
    * @param file   Syntax declarations.
    *
    * @exception HDLException         Thrown when an error occurs in the syntax declaration.
    * @exception IOException          Thrown when a file cannot be read.
    */
   public SyntaxChecker(File file)
      throws HDLException, IOException
   {
      initFromSyntaxTree(new Parser().parse(file.getPath()));
   }

   /**
    * Constructs a syntax checker from syntax declarations contained in reader.
    *
    * @param in         Input containing syntax declarations.
    *
    * @exception HDLException         Thrown when there is an error in the syntax declaration.
    * @exception IOException          Thrown when the reader generates an error.
    */
   public SyntaxChecker(BufferedReader in)
      throws HDLException, IOException
   {
      initFromSyntaxTree(new Parser().parse(in));
   }

   /**
    * Constructs a syntax checker from syntax declaration defined by a syntax tree.
    *
    * @param syntax          The syntax tree.
    *
    * @exception HDLException         Thrown when the syntax tree does not define a syntax.
    */
   public SyntaxChecker(Statement syntax)
      throws HDLException
   {
      initFromSyntaxTree(syntax);
   }
   
   /** 
    * Performs syntax checking for a statement and all contained
    * blocks and statements.
    *
    * @param stmt   The statement to check.
    *
    * @exception HDLException          Thrown when syntax errors are detected.
    */
   public void checkSyntax(Statement stmt)
      throws HDLException
   {
      // m_syntax is null when construction failed, so checking against it would throw a
      // NullPointerException rather than an HDLException.
      m_syntax.checkStatement(stmt);
   }

   /**
    * Determine the number of children and build argument list.
    */
   private int parseArgs(CheckStatement parent, Statement syntax, int index)
      throws HDLException
   {
      // The args statement must be the first child, so a declaration with no children is rejected
      // before child(0) is read.
      if (syntax.numChildren() < 1) {
         throw new HDLException(syntax.name(),
                                "expected args child statement");
      }
      Statement checkArgs = syntax.child(0);

      /* Verify child statement is 'args'. */

      if (!checkArgs.name().equals(TOK_ARGS)) {
         throw new HDLException(checkArgs.name(),
                                "expected args");
      }

      // Checking for min and max here keeps verifyArgType from indexing past the end of the
      // argument list.
      if (checkArgs.numArguments() < 2) {
         throw new HDLException(checkArgs.name(),
                                "expected at least 2 arguments");
      }

      /* Process min, max arguments for statement. */

      verifyArgType(checkArgs, 0, Token.INTEGER);
      verifyArgType(checkArgs, 1, Token.INTEGER);

      int minArgs = checkArgs.argument(0).intValue();
      int maxArgs = checkArgs.argument(1).intValue();
      parent.setArgCounts(minArgs, maxArgs);
 
      /* Process contained args and tables. */

      int requiredArgs = minArgs;
      if (maxArgs > minArgs) {
         requiredArgs += 1;
      }
      // The 2 accounts for min and max at positions 0 and 1. This counts flags only, so an id
      // flag's following name is checked again in the loop below.
      if (checkArgs.numArguments() < (requiredArgs + 2)) {
         throw new HDLException(checkArgs.name(),
                                "not enough arguments to args statement");
      }

      int n = 2;
      Vector<CheckArgument>	vecTables = new Vector<CheckArgument>();

      // n walks the flag list independently of requiredArgs because an id flag consumes two
      // positions, its keyword and its name.
      while (requiredArgs > 0) {

         // An id flag's name takes a position that the count above did not allow for.
         if (n >= checkArgs.numArguments()) {
            throw new HDLException(checkArgs.name(),
                                   "not enough arguments to args statement");
         }
         Token arg = checkArgs.argument(n);
         CheckArgument checkArg = new CheckArgument();

         if (arg.equals(TOK_STRING)) {
            checkArg.acceptString();
         } else if (arg.equals(TOK_INT)) {
            checkArg.acceptInteger();
         } else if (arg.equals(TOK_ANYID)) {
            checkArg.acceptId();
         } else if (arg.equals(TOK_ID)) {
            // The identifier that names an id flag must be present before n is advanced onto it.
            if (checkArgs.numArguments() <= n + 1) {
               throw new HDLException(checkArgs.name(),
                                      "identifier expected after id");
            }
            n += 1;
            verifyArgType(checkArgs, n, Token.IDENTIFIER);
            // A single args id flag always uses id index 0, unlike tables, which number their ids
            // in order.
            checkArg.acceptId(checkArgs.argument(n), 0);
         } else if (arg.equals(TOK_TABLE)) {
            // Table flags get their accepted patterns later from the matching table child, so the
            // CheckArgument is queued in flag order here.
            vecTables.addElement(checkArg);
         } else {
            throw new HDLException(arg,
                                   "expected string, int, id, or table");
         }
         parent.addArgument(checkArg);

         requiredArgs -= 1;
         n += 1;
      }

      /* Ensure at least 1 + num tables children. */

      int total_children = 1 + vecTables.size();
      if (syntax.numChildren() < total_children) {
         throw new HDLException(syntax.name(), 
                                "insufficient children for specified number of tables");
      }
 
      /* Verify the contained table statements. */

      for (int i = 1; i < total_children; i++) {
         CheckArgument tableArg = vecTables.elementAt(i - 1);
         Statement table = syntax.child(i);
         if (!table.name().equals(TOK_TABLE)) {
            throw new HDLException(table.name(), "expected table");   
         }
         parseTable(tableArg, table);
      }

      return total_children;
   }

   /**
    * Parse table arguments.
    */
   private void parseTable(CheckArgument checkArg,
                           Statement syntax)
      throws HDLException
   {
      /* Gather pattern tokens. */

      int idNum = 0;
      int numArgs = syntax.numArguments();

      for (int i = 0; i < numArgs; i++) {
         Token arg = syntax.argument(i);
         if (arg.equals(TOK_STRING)) {
            checkArg.acceptString();
         } else if (arg.equals(TOK_INT)) {
            checkArg.acceptInteger();
         } else if (arg.equals(TOK_ANYID)) {
            checkArg.acceptId();
         } else if (arg.equals(TOK_ID)) {
            // An id keyword in the last position has no name after it.
            if (syntax.numArguments() <= i + 1) {
               throw new HDLException(syntax.name(),
                                      "expected identifier after id");
            }
            i += 1;
            verifyArgType(syntax, i, Token.IDENTIFIER);
            checkArg.acceptId(syntax.argument(i), idNum++);
         } else {
            throw new HDLException(arg,
                                   "expected string, int, or id");
         }
      }
   }

   /**
    * Parse block contents.
    */
   private void parseBlock(CheckStatement parent,
                           Statement syntax)
      throws HDLException
   {
      verifyIsBlock(syntax, true);

      /* Get the block name and add child. */

      if (syntax.numArguments() == 0) {
         throw new HDLException(syntax.name(),
                                "at least one argument required");
      }
      verifyArgType(syntax, 0, Token.IDENTIFIER);
      CheckStatement block = new CheckStatement(syntax.argument(0).strValue(), true);
      parent.addChild(block);

      /* Get optional flags. */

      for (int i = 1; i < syntax.numArguments(); i++) {
         Token flag = syntax.argument(i);
         // Recursive blocks add themselves as a child, so the check tree becomes cyclic here.
         if (flag.equals(TOK_RECURSIVE)) {
            block.addChild(block);
         } else {
            throw new HDLException(flag, "unknown flag for block declaration");
         }
      }

      /* Parse the arguments and tables. */
      
      int n = parseArgs(block, syntax, 0);
      // Nested declarations start right after the args and table children that parseArgs consumed.
      for (int m = n; m < syntax.numChildren(); m++) {
         Statement stmt = syntax.child(m);
         Token stmtType = stmt.name();
         if (stmtType.equals(TOK_STATEMENT)) {
            parseStatement(block, stmt);
         } else if (stmtType.equals(TOK_BLOCK)) {
            parseBlock(block, stmt);
         } else if (stmtType.equals(TOK_UNCHECKED)) {
            parseUnchecked(block, stmt);
         } else {
            throw new HDLException(stmtType, "expected unchecked, block or statement");
         }
      }
   }

   /**
    * Parse statement contents.
    */
   private void parseStatement(CheckStatement parent,
                               Statement syntax)
      throws HDLException
   {
      verifyIsBlock(syntax, true);

      /* Get the statement name and add child. */

      verifyArgCount(syntax, 1);
      verifyArgType(syntax, 0, Token.IDENTIFIER);
      CheckStatement stmt;
      stmt = new CheckStatement(syntax.argument(0).strValue(), false);
      parent.addChild(stmt);

      /* Parse the arguments and tables. */

      int n = parseArgs(stmt, syntax, 0);
      // A statement declaration may hold only args and its tables, so any child beyond those
      // parseArgs consumed is an error.
      if (n != syntax.numChildren()) {
         throw new HDLException(syntax.name(), 
                                "statement declarations can only contain arg and table statements");
      }
   }

   /**
    * Parse unchecked contents.
    */
   private void parseUnchecked(CheckStatement parent,
                               Statement syntax)
      throws HDLException
   {
      // Unchecked declarations take a name and no body.
      verifyIsBlock(syntax, false);

      /* Get the statement name and add child. */

      verifyArgCount(syntax, 1);
      verifyArgType(syntax, 0, Token.IDENTIFIER);
      CheckUnchecked unchecked;
      unchecked = new CheckUnchecked(syntax.argument(0).strValue());
      parent.addChild(unchecked);
   }

   /**
    * Initialize syntax by parsing a parser syntax tree.
    */
   private void initFromSyntaxTree(Statement syntax)
      throws HDLException
   {
      // If anything fails, m_syntax is cleared so a partly built tree is never left behind. The
      // exception is still rethrown to the caller.
      try {
         if (!syntax.name().equals(TOK_LANGUAGE)) {
            throw new HDLException(syntax.name(), "expected 'language'");
         }
         verifyArgCount(syntax, 1);
         verifyArgType(syntax, 0, Token.IDENTIFIER);
         // The root is built as a block named after the language, so top-level declarations are
         // its children.
         m_syntax = new CheckStatement(syntax.argument(0).strValue(), true);
         for (int i = 0; i < syntax.numChildren(); i++) {
            Statement stmt = syntax.child(i);
            Token stmtType = stmt.name();

            if (stmtType.equals(TOK_STATEMENT)) {
               parseStatement(m_syntax, stmt);
            } else if (stmtType.equals(TOK_BLOCK)) {
               parseBlock(m_syntax, stmt);
            } else if (stmtType.equals(TOK_UNCHECKED)) {
               parseUnchecked(m_syntax, stmt);
            } else {
               throw new HDLException(stmtType, "expected unchecked, block or statement");
            }
         }
      } catch (HDLException e) {
         m_syntax = null;
         throw e;
      }
   }

   /**
    * Verify number of arguments in statement.
    */
   private void verifyArgCount(Statement syntax, int count)
      throws HDLException
   {
      if (syntax.numArguments() != count) {
         throw new HDLException(syntax.name(), 
                                "statement requires " + count + " arguments but has " +
                                syntax.numArguments());
      }
   }

   /**
    * Verify argument in statement.
    */
   private void verifyArgEquals(Statement syntax, int argNum, Token tokEquals)
      throws HDLException
   {
      if (!syntax.argument(argNum).equals(tokEquals)) {
         throw new HDLException(syntax.argument(argNum), 
                                "arg " + (argNum + 1) + ": expected '" + 
                                tokEquals.strValue() + "'");
      }
   }

   /**
    * Verify argument type in statement.
    */
   private void verifyArgType(Statement syntax, int argNum, int type)
      throws HDLException
   {
      if (syntax.argument(argNum).tokenType() != type) {
         throw new HDLException(syntax.argument(argNum),
                                "arg " + (argNum + 1) + ": expected " +
                                Token.typeName(type) + " found " +
                                Token.typeName(syntax.argument(argNum).tokenType()));
      }
   }

   /**
    * Verify that a statement is, or is not, a block.
    */
   private void verifyIsBlock(Statement syntax, boolean isBlock) 
      throws HDLException
   {
      if (isBlock) {
         if (!syntax.isBlock()) {
            throw new HDLException(syntax.name(), "statement must be a block");
         }
      } else {
         if (syntax.isBlock()) {
            throw new HDLException(syntax.name(), "statement must not be a block");
         }
      }
   }

   public static void main(String[] args) {
      try {
         // The first argument is treated as syntax declaration text, because the String
         // constructor parses it as text, not as a file path. The remaining arguments are source
         // file paths.
         SyntaxChecker checker = new SyntaxChecker(args[0]);
         Parser parser = new Parser();
         for (int i = 1; i < args.length; i++) {
            System.out.println("Parsing file '" + args[i] + "'");
            Statement stmt = parser.parse(args[i]);
            checker.checkSyntax(stmt);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private CheckStatement           m_syntax;

   /**
    * These keywords are interned identifier tokens, so the equals comparisons against them compare
    * references only.
    */
   private static final Token TOK_LANGUAGE = Token.idToken("language");
   private static final Token TOK_STATEMENT = Token.idToken("statement");
   private static final Token TOK_UNCHECKED = Token.idToken("unchecked");
   private static final Token TOK_BLOCK = Token.idToken("block");
   private static final Token TOK_ARGS = Token.idToken("args");
   private static final Token TOK_TABLE = Token.idToken("table");
   private static final Token TOK_ID = Token.idToken("id");
   private static final Token TOK_ANYID = Token.idToken("anyid");
   private static final Token TOK_INT = Token.idToken("int");
   private static final Token TOK_STRING = Token.idToken("string");
   private static final Token TOK_RECURSIVE = Token.idToken("recursive");
}
