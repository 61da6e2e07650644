/*
 * Returns the MD5 digest of a string as a lowercase hexadecimal string, or an empty string if MD5
 * is unavailable.
 */
package com.dorlarel.android.encoder;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

public static final String md5(final String s) 
    {
        try 
        {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII input can hash differently
            // on different platforms.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();
            
            // Create Hex String
            StringBuffer hexString = new StringBuffer();

			for (int i = 0; i < messageDigest.length; i++) 
			{
				// Masking with 0xFF maps a signed byte to 0 through 255, so byte -1 becomes ff;
				// the padding turns 0x0a's "a" into "0a", and the 16 digest bytes give 32
				// characters.
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				while (h.length() < 2)
				{
					h = "0" + h;
				}
				
				hexString.append(h);
			}
			
            return hexString.toString();
            
        } catch (NoSuchAlgorithmException e) 
        {
            e.printStackTrace();
        }
        return "";
    }
    

}
