package de.taldevan.marinenavigator;

import java.util.Hashtable;
import java.util.UUID;

import javax.crypto.spec.SecretKeySpec;

public class KeyCache
{
  private static long keyMask = -2971006932435108970L;

  private static final Hashtable<Long, SecretKeySpec> keys =
      new Hashtable<Long, SecretKeySpec>();

  static
  {
    // The key material is not part of the source: these entries held empty keys, which
    // SecretKeySpec rejects. Without them keyFor finds no key and LicenseReader sets no binding.
//    keys.put( 0xa557e1805e938b84L^keyMask, new SecretKeySpec( new byte[] {}, "AES" ) );

//    keys.put( 0xa36cc231fc92a32dL^keyMask, new SecretKeySpec( new byte[] {}, "AES" ) );

//    keys.put( 0xffffffffffffffffL^keyMask, new SecretKeySpec( new byte[] {}, "AES" ) );


//    keys.put( 0x0L^keyMask, new SecretKeySpec( new byte[] {}, "" ) );

//    keys.put( 0x1L^keyMask, new SecretKeySpec( new byte[] {}, "" ) );

//    keys.put( 0x2L^keyMask, new SecretKeySpec( new byte[] {}, "" ) );

//    keys.put( 0x3L^keyMask, new SecretKeySpec( new byte[] {}, "" ) );


  }

  public static SecretKeySpec keyFor( UUID id )
  {
    long lo = id.getMostSignificantBits() ^ id.getLeastSignificantBits();
    return keys.get( lo^keyMask );
  }

}
