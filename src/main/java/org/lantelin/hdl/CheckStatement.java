package org.lantelin.hdl;

import java.util.Vector;

/**
 * Declares the shape of a statement: its name, whether it is a block, how many arguments
 * it takes and what each accepts, and the statements a block may contain.
 */
class CheckStatement
{
   public CheckStatement(String name, boolean isBlock)
   {
      m_name = name;
      m_isBlock = isBlock;
   }

   /**
    * Both default to 0, so a statement takes no arguments until this is called.
    */
   public void setArgCounts(int min, int max)
   {
      m_minArgs = min;
      m_maxArgs = max;
   }

   public void addArgument(CheckArgument arg)
   {
      m_arguments.addElement(arg);
   }

   public void addChild(CheckStatement child)
   {
      m_children.addElement(child);
   }

   public String name()
   {
      return m_name;
   }

   /**
    * Checks a statement and everything it contains.
    *
    * @param stmt   The statement to check.
    *
    * @exception HDLException   Thrown when the statement breaks this declaration.
    */
   public void checkStatement(Statement stmt)
      throws HDLException
   {
      if (!stmt.name().strValue().equals(m_name)) {
         throw new HDLException(stmt.name(), "expected " + m_name);
      }
      if (stmt.isBlock() != m_isBlock) {
         throw new HDLException(stmt.name(), m_name + (m_isBlock ? " must" : " must not") +
                                " be a block");
      }
      int count = stmt.numArguments();
      if (count < m_minArgs || count > m_maxArgs) {
         throw new HDLException(stmt.name(), m_name + " takes " + m_minArgs + " to " +
                                m_maxArgs + " arguments but has " + count);
      }
      for (int i = 0; i < count; i++) {
         // The last argument check covers every argument past it. With 2 checks and 4 arguments,
         // arguments 2 and 3 both use check 1. This needs at least one addArgument whenever max is
         // above 0.
         int check = Math.min(i, m_arguments.size() - 1);
         m_arguments.elementAt(check).checkArgument(stmt.argument(i));
      }
      // Each child's name picks its declaration, so children may come in any order and may repeat.
      // Only names with no declaration are refused.
      for (int i = 0; i < stmt.numChildren(); i++) {
         Statement child = stmt.child(i);
         findChild(child).checkStatement(child);
      }
   }

   private CheckStatement findChild(Statement child)
      throws HDLException
   {
      for (int i = 0; i < m_children.size(); i++) {
         CheckStatement check = m_children.elementAt(i);
         // With duplicate declarations of a name, the first one added is used.
         if (check.name().equals(child.name().strValue())) {
            return check;
         }
      }
      throw new HDLException(child.name(), "unexpected " + child.name().strValue() +
                             " in " + m_name);
   }

   private String                   m_name;
   private boolean                  m_isBlock;
   private int                      m_minArgs = 0;
   private int                      m_maxArgs = 0;
   private Vector<CheckArgument>    m_arguments = new Vector<CheckArgument>();
   private Vector<CheckStatement>   m_children = new Vector<CheckStatement>();
}
