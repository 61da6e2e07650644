/*
 * Builds the pieces of a SOAP security header: a random nonce, a created timestamp, and a SHA-1
 * digest over them and the password. A caller fills a nonce buffer with gen_nonce, takes a
 * timestamp from get_created, and passes both with the password to calc_digest; the class keeps no
 * state between calls.
 */
package com.dorlarel.android.encoder;

import com.dorlarel.android.ap.mobilefocuspluses.utils.log.LogUtils;
import com.dorlarel.android.net.ByteUtils;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

public class soap_security {

	public byte[] calc_digest(String password, byte[] nonce, String created)
    {

        MessageDigest sha = null;
        
        try {
            sha = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            LogUtils.d("myapp","Error initializing SHA1 message digest");
        }
        
        // Bytes are joined as nonce, then password, then created, with both strings in the
        // platform default charset; a 16-byte nonce, an 8-byte password and a 20-byte timestamp
        // give 44 bytes, hashed into a 20-byte SHA-1 digest.
        byte [] combined = new byte[nonce.length + password.getBytes().length + created.getBytes().length];
        
        System.arraycopy(nonce, 0, combined, 0, nonce.length);
        System.arraycopy(password.getBytes(), 0, combined, nonce.length, password.getBytes().length);
        System.arraycopy(created.getBytes(), 0, combined, nonce.length+password.getBytes().length, created.getBytes().length);
        
        sha.update(combined);
        
        return sha.digest();
    }


    // fill the nonce buffer with random ints in big-endian format, 4 bytes at a time
    public void gen_nonce(byte [] nonceByte ,int length)
    {
      // Each 4-byte slot gets one SecureRandom int passed through ByteUtils.little2big and written
      // big-endian by ByteBuffer. The buffer needs room for length rounded up to a multiple of 4,
      // and at least 4 bytes; length 16 fills offsets 0, 4, 8 and 12.
      Random rand = new SecureRandom();
      
      ByteBuffer source = ByteBuffer.allocate(4);
      source.putInt(ByteUtils.little2big(rand.nextInt()));
      byte[] tempos = source.array();
      System.arraycopy(tempos, 0, nonceByte, 0, 4);
      
        for(int i=4;i<length ; i+=4)
        {
  	      ByteBuffer source_i = ByteBuffer.allocate(4);
  	      source_i.putInt(ByteUtils.little2big(rand.nextInt()));
  	      byte[] tempos_i = source_i.array();
  	      System.arraycopy(tempos_i, 0, nonceByte, i, 4);
        }
                
    }
 
    // created timestamp, formatted in GMT
    public String get_created()
    {
        Date now = new Date();
        try{
        // Locale.US keeps the digits ASCII and the GMT zone matches the literal Z suffix, giving a
        // 20-character string.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        String created = simpleDateFormat.format(now);
        LogUtils.d("SOAP" , "soap created="+created);
        return created;
        }
        catch(NullPointerException ex){
            return "";
        }
    }
}
