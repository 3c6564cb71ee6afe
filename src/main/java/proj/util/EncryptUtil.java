/*
 * Hashes a string with MD5 and returns the digest as 32 upper-case hex digits.
 */
package proj.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class EncryptUtil {
    public static String MD5Purity(String psw){
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset.
            md5.update(psw.getBytes());
            byte b[] = md5.digest();
            int i;
            StringBuffer buf = new StringBuffer("");
            for (int offset = 0; offset < b.length; offset++) {
                // Bytes are signed, so -1 becomes 255 and prints as "ff"; values below 16 get a
                // leading zero to keep two digits per byte.
                i = b[offset];
                if (i < 0)
                    i += 256;
                if (i < 16)
                    buf.append("0");
                buf.append(Integer.toHexString(i));
            }
            psw = buf.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // If MD5 is unavailable, psw is left unchanged and the input itself is returned in upper
        // case.
        return psw.toUpperCase();
    }


}
