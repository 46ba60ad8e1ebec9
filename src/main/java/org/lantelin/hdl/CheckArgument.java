package org.lantelin.hdl;

import java.util.Vector;

/**
 * Declares which tokens an argument of a statement accepts: strings, integers, any
 * identifier, or the identifiers of a table.  An argument that matches a table identifier
 * gets that identifier's index as its integer value.
 */
class CheckArgument
{
   public void acceptString()
   {
      m_string = true;
   }

   public void acceptInteger()
   {
      m_integer = true;
   }

   public void acceptId()
   {
      m_anyId = true;
   }

   /**
    * Entries are tried in the order added. If the same identifier is added twice, the first index
    * wins.
    */
   public void acceptId(Token id, int index)
   {
      m_ids.addElement(id);
      m_indexes.addElement(Integer.valueOf(index));
   }

   /**
    * Checks an argument of a statement.
    *
    * @param arg   The argument.
    *
    * @exception HDLException   Thrown when the argument is not accepted.
    */
   public void checkArgument(Token arg)
      throws HDLException
   {
      // Any other token type, or a kind that was not accepted, falls through to the throw.
      switch (arg.tokenType()) {
         case Token.STRING:
            if (m_string) {
               return;
            }
            break;
         case Token.INTEGER:
            if (m_integer) {
               return;
            }
            break;
         case Token.IDENTIFIER:
            for (int i = 0; i < m_ids.size(); i++) {
               if (arg.equals(m_ids.elementAt(i))) {
                  // This writes into the argument token itself, so the statement later reads the
                  // table index from it.
                  arg.setIntValue(m_indexes.elementAt(i).intValue());
                  return;
               }
            }
            // A table match is tried first, so a listed identifier gets its index even when any
            // identifier is accepted.
            if (m_anyId) {
               return;
            }
            break;
      }
      throw new HDLException(arg, "unexpected " + Token.typeName(arg.tokenType()) + " " +
                             arg.asString());
   }

   private boolean                  m_string;
   private boolean                  m_integer;
   private boolean                  m_anyId;
   private Vector<Token>            m_ids = new Vector<Token>();
   private Vector<Integer>          m_indexes = new Vector<Integer>();
}
