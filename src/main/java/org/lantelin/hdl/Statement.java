package org.lantelin.hdl;

import java.io.PrintWriter;
import java.util.Vector;

/**
 * A parsed HDL statement: a name, its arguments and, for a block, the statements it contains.
 */
public class Statement
{
   /**
    * Constructs a statement.
    *
    * @param name      Name of the statement.
    * @param isBlock   True when the statement is a block (begin ... end).
    */
   public Statement(Token name, boolean isBlock)
   {
      m_name = name;
      m_isBlock = isBlock;
   }

   public Token name()
   {
      return m_name;
   }

   public boolean isBlock()
   {
      return m_isBlock;
   }

   public int numArguments()
   {
      return m_arguments.size();
   }

   public Token argument(int index)
   {
      return m_arguments.elementAt(index);
   }

   public void addArgument(Token arg)
   {
      m_arguments.addElement(arg);
   }

   public int numChildren()
   {
      return m_children.size();
   }

   public Statement child(int index)
   {
      return m_children.elementAt(index);
   }

   /**
    * Returns the first child statement with the given name.
    *
    * @param name   Name of the child.
    * @return The child, or null when there is none.
    */
   public Statement child(Token name)
   {
      for (int i = 0; i < m_children.size(); i++) {
         Statement child = m_children.elementAt(i);
         // Only the first child with a matching name is returned, even when the name repeats.
         if (child.name().equals(name)) {
            return child;
         }
      }
      return null;
   }

   public void addChild(Statement child)
   {
      m_children.addElement(child);
   }

   /**
    * Writes this statement and its children as HDL text that <code>Parser</code> reads back.
    *
    * @param out          Where the text is written.
    * @param indent       Indentation of this statement.
    * @param indentStep   Indentation added for each level of children.
    */
   public void write(PrintWriter out, String indent, String indentStep)
   {
      out.print(indent);
      if (m_isBlock) {
         // The text follows Parser's grammar: "begin " before a block's name, arguments separated
         // by single spaces, and ';' after the arguments.
         out.print("begin ");
      }
      m_name.write(out);
      for (int i = 0; i < m_arguments.size(); i++) {
         out.print(' ');
         m_arguments.elementAt(i).write(out);
      }
      out.println(';');
      if (m_isBlock) {
         for (int i = 0; i < m_children.size(); i++) {
            // Each level adds indentStep. With indent "" and step "  ", children start at two
            // spaces and grandchildren at four.
            m_children.elementAt(i).write(out, indent + indentStep, indentStep);
         }
         out.print(indent);
         // A block closes at its own indent with "end;", which matches the grammar's 'end' ';'.
         out.println("end;");
      }
   }

   private Token                    m_name;
   private boolean                  m_isBlock;
   private Vector<Token>            m_arguments = new Vector<Token>();
   private Vector<Statement>        m_children = new Vector<Statement>();
}
