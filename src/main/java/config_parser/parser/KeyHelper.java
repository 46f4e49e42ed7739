/*
 * Classifies configuration keys as a letter prefix followed by a number. Each public predicate
 * passes its fixed prefix to a shared check. That check lowercases the key, requires it to start
 * with the prefix, strips the prefix letters and parses the rest as an int that must lie in a
 * range. The class holds no state, so every predicate depends only on its argument, and a null,
 * empty or non-numeric key gives false.
 */
package config_parser.parser;

public class KeyHelper {
    private static boolean isKey(String key, String letters) {
        // Every public predicate goes through this overload, so all of them share the range
        // returned by IntRange.getZeroInfRange.
        return isKey(key, letters, IntRange.getZeroInfRange());
    }

    private static boolean isKey(String key, String letters, IntRange range) {
        // Null and empty keys are rejected before any string method is called on them.
        if ((key == null) || key.isEmpty()) {
            return false;
        }
        
        // Lowercasing both sides makes the match case-insensitive, so "UA3" and "ua3" are treated
        // alike.
        key = key.toLowerCase();
        letters = letters.toLowerCase();
        
        boolean startWith = key.startsWith(letters);
        if (startWith) {
            try {
                // Every occurrence of the prefix letters is removed, and the remainder must parse
                // as a decimal int. Integer.parseInt also accepts a leading sign, so "ua+7" gives
                // 7.
                String digits = key.replace(letters, "");
                int number = Integer.parseInt(digits);
                
                // For example, "LM12" becomes "lm12", the digits are "12" and the number is 12.
                // The result is whether the range contains 12.
                return range.contains(number);
            } catch(Exception e) {
                // A bare prefix such as "ua" leaves an empty string, and trailing text as in
                // "ua1a" cannot parse. Both throw NumberFormatException and count as no match.
                return false;
            }
        }
        else{
            return false;
        }
    }
    
    /**
     * The predicates differ only in the prefix they pass. Each tests a single prefix, so a caller
     * checking several decides which one wins.
     */
    public static boolean isUZKey(String key){
        return isKey(key, "uz");
    }
    
    public static boolean isLMKey(String key){
        return isKey(key, "lm");
    }
    
    public static boolean isRMKey(String key){
        return isKey(key, "rm");
    }
    
    public static boolean isGSKey(String key){
        return isKey(key, "gs");
    }
    
    /**
     * IniConverter uses this to choose the user-line format: "UA1" matches, while "ua" alone does
     * not.
     */
    public static boolean isUAKey(String key){
        return isKey(key, "ua");
    }
    
    public static boolean isSUKey(String key){
        return isKey(key, "su");
    }
    
    public static boolean isDNKey(String key){
        return isKey(key, "dn");
    }
    
    public static boolean isSNKey(String key){
        return isKey(key, "sn");
    }
    
    public static boolean isRZKey(String key){
        return isKey(key, "rz");
    }
    
    public static boolean isZNKey(String key){
        return isKey(key, "zn");
    }
    
    public static boolean isLRKey(String key){
        return isKey(key, "lr");
    }
    
    public static boolean isLEKey(String key){
        return isKey(key, "le");
    }
    
    public static boolean isRLKey(String key){
        return isKey(key, "rl");
    }
    
    public static boolean isRAKey(String key){
        return isKey(key, "ra");
    }
    
    public static boolean isZMKey(String key){
        return isKey(key, "zm");
    }
    
    public static boolean isRKKey(String key){
        return isKey(key, "rk");
    }
    
    public static boolean isRBKey(String key){
        return isKey(key, "rb");
    }
    
    public static boolean isYZKey(String key){
        return isKey(key, "yz");
    }
    
    public static boolean isPZKey(String key){
        return isKey(key, "pz");
    }
    
    public static boolean isLDKey(String key){
        return isKey(key, "ld");
    }
    
    public static boolean isXOKey(String key){
        return isKey(key, "xo");
    }

    public static boolean isLAKey(String key){
        return isKey(key, "la");
    }
    
    public static boolean isGAKey(String key){
        return isKey(key, "ga");
    }
    
    public static boolean isGLKey(String key){
        return isKey(key, "gl");
    }
    
    public static boolean isGPKey(String key){
        return isKey(key, "gp");
    }
    
    public static boolean isURKey(String key){
        return isKey(key, "ur");
    }
    
    public static boolean isORKey(String key){
        return isKey(key, "or");
    }
    
    public static boolean isOGKey(String key){
        return isKey(key, "og");
    }
    
    public static boolean isOTKey(String key){
        return isKey(key, "ot");
    }
    
    public static boolean isOFKey(String key){
        return isKey(key, "of");
    }
    
    public static boolean isOBKey(String key){
        return isKey(key, "ob");
    }

    public static boolean isOIKey(String key){
        return isKey(key, "oi");
    }
    
    public static boolean isOOKey(String key){
        return isKey(key, "oo");
    }
    
    public static boolean isOEKey(String key){
        return isKey(key, "oe");
    }
    
    public static boolean isLBKey(String key){
        return isKey(key, "lb");
    }

    public static boolean isOQKey(String key){
        return isKey(key, "oq");
    }
    
    public static boolean isSOKey(String key){
        return isKey(key, "so");
    }
    
    public static boolean isLWKey(String key){
        return isKey(key, "lw");
    }
    
    public static boolean isZRKey(String key){
        return isKey(key, "zr");
    }
    
    /**
     * The xx predicates use four-letter prefixes with the same check. For example, "xxad5"
     * matches, while "xxa5" does not start with "xxad" and fails.
     */
    public static boolean isXXADKey(String key){
        return isKey(key, "xxad");
    }
    
    public static boolean isXXCCKey(String key){
        return isKey(key, "xxcc");
    }
    
    public static boolean isXXNBKey(String key){
        return isKey(key, "xxnb");
    }
    
    public static boolean isXXNRKey(String key){
        return isKey(key, "xxnr");
    }
    
    public static boolean isXXNUKey(String key){
        return isKey(key, "xxnu");
    }
    
    public static boolean isXXLTKey(String key){
        return isKey(key, "xxlt");
    }
    
    public static boolean isXXPGKey(String key){
        return isKey(key, "xxpg");
    }
    
    public static boolean isXXMNKey(String key){
        return isKey(key, "xxmn");
    }
    
    public static boolean isXXDRKey(String key){
        return isKey(key, "xxdr");
    }

    public static boolean isXXDSKey(String key){
        return isKey(key, "xxds");
    }
    
    public static boolean isXXTSKey(String key){
        return isKey(key, "xxts");
    }
    
    public static boolean isXXSSKey(String key){
        return isKey(key, "xxss");
    }
    
    public static boolean isXXHSKey(String key){
        return isKey(key, "xxhs");
    }
}
