/*
 * Renders the address list through List.toString, or returns null when the list is unset or empty.
 */
package com.garderen.hpd.dao;

public class AddressListDao extends AddressList
{
   @Override
   public String toString()
   {
      if ( !isSetAddress() )
      {
         return null;
      }
      
      return getAddress().toString();
   }

}
