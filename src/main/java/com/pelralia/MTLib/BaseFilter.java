/*
 * Abstract filter holding a name and a source Device; matches rejects every item unless
 * overridden, and reset nulls both fields.
 */
package com.pelralia.MTLib;

public abstract class BaseFilter
{
   protected String name;
   protected Device source;

   public BaseFilter(final Device source)
   {
      this.source = source;
   }

   public void reset()
   {
      this.source = null;
      this.name = null;
   }

   public boolean matches(final Object item)
   {
      return false;
   }
}
