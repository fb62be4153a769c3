/*
 * Encodes and decodes strings as Base64 with the default flags, which wrap long output with line
 * breaks. Both directions use the platform's default charset.
 */
package com.elnevex.snap.utils;

import android.util.Base64;

public class Cryptic {
	
    //plain Base64 encoding, not a real encryption
    
    public static String encrypt(String keyData) throws Exception
    {
    	 byte[] byteCipherText = Base64.encode(keyData.getBytes(), Base64.DEFAULT);
    	 return new String(byteCipherText);
    }
    
    public static String decrypt(String aBuffer){
        byte[] output = Base64.decode(aBuffer, Base64.DEFAULT);
        return new String(output);
    }
}
