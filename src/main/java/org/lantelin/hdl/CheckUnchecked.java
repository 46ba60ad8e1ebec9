package org.lantelin.hdl;

/**
 * Declares a statement whose arguments and contents are not checked; it may be a block or not.
 */
class CheckUnchecked extends CheckStatement
{
   public CheckUnchecked(String name)
   {
      // The false is never consulted: checkStatement here compares only the name, so blocks pass
      // too.
      super(name, false);
   }

   public void checkStatement(Statement stmt)
      throws HDLException
   {
      if (!stmt.name().strValue().equals(name())) {
         throw new HDLException(stmt.name(), "expected " + name());
      }
   }
}
