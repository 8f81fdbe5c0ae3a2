/*
 * Renders an address as host:port:jvmid, leaving out the host name or JVM id when unset. The port
 * always appears because isSetPort always returns true.
 */
package com.garderen.hpd.dao;

public class AddressDao extends Address
{
   @Override
   public String toString()
   {
      StringBuilder sb = new StringBuilder();
      if ( isSetHost() )
      {
         sb.append(((Host) getHost()).getHostName());
      }

      if ( isSetPort() )
      {
         sb.append(":").append(getPort());
      }

      if ( isSetJvmid() )
      {
         sb.append(":").append(getJvmid());
      }

      return sb.toString();
   }

}
