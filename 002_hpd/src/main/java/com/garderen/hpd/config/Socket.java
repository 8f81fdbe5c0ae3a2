/*
 * Models one network endpoint as a host name, port and optional JVM id, and converts it to and
 * from the XML-bound Address and Host objects and a delimited text form. Converting an Address to
 * a Socket goes through the Address constructor, while toAddress builds a new Host whose id is the
 * host:port:jvmid string. The list forms convert entry by entry. The text form joins entries with
 * semicolons and splits them back on semicolons, commas or spaces, then on colons. Equality and
 * hashing use only host name and port, so sockets that differ only in JVM id are equal.
 */
package com.garderen.hpd.config;

import com.garderen.hpd.dao.Address;
import com.garderen.hpd.dao.Host;

import java.util.ArrayList;
import java.util.List;

import org.springframework.util.StringUtils;

public class Socket
{
   public static final String HOST = "host";
   public static final String PORT = "port";
   
   public static final String PORT_PROPERTY = "port";
   public static final String JVMID_PROPERTY = "jvmid";

   private String hostName = null;
   
   public String getHostName()
   {
      return hostName;
   }
   
   public void setHostName(String name)
   {
      hostName = name;
   }
   
   private int port;
   public int getPort()
   {
      return port;
   }
   public void setPort(int portNumber)
   {
      port = portNumber;
   }

   private String jvmId = null;
   public String getJvmId()
   {
      return jvmId;
   }
   public void setJvmId(String id)
   {
      jvmId = id;
   }

   public Socket()
   {
   }

   /**
    * The JVM id is left null, so the string forms carry only host and port.
    */
   public Socket(String hostname, int portNumber)
   {
      setHostName(hostname);
      setPort(portNumber);
      setJvmId(null);
   }

   public Socket(String hostname, int portNumber, String id)
   {
      this(hostname, portNumber);
      setJvmId(id);
   }

   /**
    * A null address leaves host null and port 0. Otherwise each field is copied only when Address
    * reports it set, and the host object must be a Host for the cast to succeed.
    */
   public Socket(Address address)
   {
      if (address == null)
      {
         return;
      }

      if (address.isSetHost())
      {
         setHostName(((Host) address.getHost()).getHostName());
      }

      if (address.isSetPort())
      {
         setPort(address.getPort());
      }

      if (address.isSetJvmid())
      {
         setJvmId(address.getJvmid());
      }
   }

   /**
    * For host a, port 80 and JVM id j1 this gives a:80:j1; with no id it gives a:80.
    */
   public String getHostPortJvmIdString()
   {
      String hostPortString = getHostPortString();
      if (getJvmId() != null)
      {
         hostPortString += ":" + getJvmId();
      }
      return hostPortString;
   }

   public String getHostPortString()
   {
      return getHostName() + ":" + getPort();
   }

   /**
    * Returns true if two Socket objects have the same server name and port.
    */
   @Override
   public boolean equals(Object o)
   {
      if (o == null)
      {
         return false;
      }

      if (!(o instanceof Socket))
      {
         return false;
      }

      Socket that = (Socket) o;
      // The JVM id is not compared, which keeps equals consistent with hashCode.
      return (getHostName().equals(that.getHostName()) && getPort() == that.getPort());
   }

   @Override
   public int hashCode()
   {
      String name = getHostName();
      // A null host name counts as 0, so such a socket hashes to its port alone.
      return 31 * (name == null ? 0 : name.hashCode()) + getPort();
   }

   public static Address toAddress(Socket socket)
   {
      if (socket == null)
         return null;

      Address address = new Address();
      
      Host host = new Host();
      // The Host id is the full endpoint string, so endpoints that share a host name but differ in
      // port or JVM id get distinct Host ids.
      host.setId(socket.getHostPortJvmIdString());
      host.setHostName(socket.getHostName());

      address.setHost(host);
      address.setPort(socket.getPort());
      address.setJvmid(socket.getJvmId());
      return address;
   }

   public static Socket toSocket(Address address)
   {
      if (address == null)
         return null;

      return new Socket(address);
   }

   public static List<Socket> toSocketList(List<Address> addresses)
   {
      if (addresses == null)
         return null;

      List<Socket> sockets = new ArrayList<Socket>(addresses.size());
      for (Address address : addresses)
      {
         sockets.add(toSocket(address));
      }
      return sockets;
   }

   public static List<Address> toAddressList(List<Socket> sockets)
   {
      if (sockets == null)
         return null;

      List<Address> addresses = new ArrayList<Address>(sockets.size());
      for (Socket socket : sockets)
      {
         addresses.add(toAddress(socket));
      }
      return addresses;
   }

   public static String toString(List<Socket> sockets)
   {
      if (sockets == null)
         return null;

      StringBuilder pairs = new StringBuilder();
      for (Socket socket : sockets)
      {
         if (pairs.length() > 0)
         {
            pairs.append(';');
         }
         pairs.append(socket.getHostPortJvmIdString());
      }
      return pairs.toString();
   }

   public static List<Socket> toSocketList(String pairs)
   {
      if (pairs == null)
         return null;
      
      // Tokens are trimmed and empty ones are dropped, so "a:80; b:81,c:82" gives three entries.
      String[] pairArray = StringUtils.tokenizeToStringArray(pairs, ";, ", true, true);
      List<Socket> sockets  = new ArrayList<Socket>();

      for ( int i=0; i<pairArray.length; i++ ) {
         String[] socketArray = StringUtils.tokenizeToStringArray(pairArray[i], ":", true, true);
         String hostName = socketArray[0];
         int port = Integer.parseInt(socketArray[1]);
         // A JVM id is taken only when an entry has exactly three colon-separated tokens.
         String jvmId = (socketArray.length == 3) ? socketArray[2] : null;
         Socket socket = new Socket(hostName, port, jvmId);
         sockets.add(socket);
      }
      return sockets;
   }

}
