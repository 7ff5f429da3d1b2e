package de.taldevan.marinenavigator;

import java.util.Hashtable;
import java.util.UUID;

import javax.crypto.spec.SecretKeySpec;

public class KeyCache
{
  private static long keyMask = -2971006932435108970L;

  private static final Hashtable<Long, SecretKeySpec> keys =
      new Hashtable<Long, SecretKeySpec>();

  // The key material is not part of the source: the static block that filled this table held
  // only empty keys, which SecretKeySpec rejects. The table stays empty, so keyFor finds no key
  // and LicenseReader sets no binding.

  public static SecretKeySpec keyFor( UUID id )
  {
    long lo = id.getMostSignificantBits() ^ id.getLeastSignificantBits();
    return keys.get( lo^keyMask );
  }

}
