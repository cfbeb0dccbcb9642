/*
 * Holds a parameter name and its type; both are required and set only when the object is built.
 */
package com.telranix.api;

class Parameter
{
   private String name;
   private Type type;
   

   /**
    * A null name or type throws a TelraNixException with no message, so neither getter can return
    * null.
    */
   Parameter(String name, Type type) throws TelraNixException
   {
      if (name == null)
         throw new TelraNixException();
      
      if (type == null)
         throw new TelraNixException();
      
      this.name = name;
      this.type = type;
   }
   
   String getName()
   {
      return name;
   }
   
   Type getType()
   {
      return type;
   }
   
   enum Type
   {
      COLLECTED,
      HTTP_HEADER,
      VIRTUAL
   }
}
